// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a player on the server, with its connection.
// Messages sent to it are printed and handed to the in-process client when it is the one connected (standin.Net).
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
	/** server. */
	public final MinecraftServer field_13995;
	/** networkHandler: kept across a respawn, pointing at the current player object. */
	public class_3244 field_13987;

	public class_3222(MinecraftServer server, GameProfile profile) {
		super(profile);
		this.field_13995 = server;
		this.field_13987 = new class_3244(this);
	}

	/** sendMessage: a system message to this player's chat. */
	public void method_43496(class_2561 message) {
		System.out.println("[to " + method_7334().getName() + "] " + message.getString());
		standin.Net.toClient(field_13987, message);
	}

	/** getCommandSource. */
	public class_2168 method_5671() {
		return new class_2168(field_13995, this);
	}
}
