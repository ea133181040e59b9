// Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244): the server end of one player's connection.
package net.minecraft;

public class class_3244 {
	/** player: replaced by the new player object on respawn. */
	public class_3222 field_14140;

	public class_3244(class_3222 player) {
		this.field_14140 = player;
	}
}
