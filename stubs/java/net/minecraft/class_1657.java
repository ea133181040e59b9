// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): an entity with a game profile and two hands.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1297 {
	private final GameProfile profile;
	private class_1799 mainHand = class_1799.field_8037;
	private class_1799 offHand = class_1799.field_8037;

	protected class_1657(GameProfile profile) {
		super(profile.getId(), class_2561.method_43470(profile.getName()));
		this.profile = profile;
	}

	/** getGameProfile. */
	public GameProfile method_7334() {
		return profile;
	}

	/** getMainHandStack. */
	public class_1799 method_6047() {
		return mainHand;
	}

	/** getOffHandStack. */
	public class_1799 method_6079() {
		return offHand;
	}

	/** setStackInHand. */
	public void method_6122(class_1268 hand, class_1799 stack) {
		if (hand == class_1268.field_5808) {
			mainHand = stack;
		} else {
			offHand = stack;
		}
	}
}
