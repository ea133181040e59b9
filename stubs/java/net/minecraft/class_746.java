// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the player this client plays, with its connection
// handler.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_1657 {
	public final class_634 field_3944;

	public class_746(class_634 networkHandler, GameProfile profile) {
		super(profile);
		this.field_3944 = networkHandler;
	}
}
