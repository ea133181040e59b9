// Stand-in for Minecraft's PlayerListEntry (intermediary class_640): one player in the tab list, by game profile, with the
// default skin the game picks from the profile's UUID (no skin server here).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
	private final GameProfile field_3741;

	public class_640(GameProfile profile) {
		this.field_3741 = profile;
	}

	private static final String[] DEFAULT_SKINS = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

	public GameProfile method_2966() {
		return field_3741;
	}

	/** getSkinTextures. */
	public class_8685 method_52810() {
		String skin = DEFAULT_SKINS[Math.floorMod(field_3741.getId().hashCode(), DEFAULT_SKINS.length)];
		return new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/wide/" + skin + ".png"));
	}
}
