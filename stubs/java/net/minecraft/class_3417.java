// Stand-in for Minecraft's SoundEvents (intermediary class_3417): the sound events the mod names.
// UI_BUTTON_CLICK is a plain SoundEvent here (a registry entry in the game): the mod only passes it on.
package net.minecraft;

public final class class_3417 {
	/** UI_BUTTON_CLICK. */
	public static final class_3414 field_15015 = class_3414.method_47908(class_2960.method_60656("ui.button.click"));

	private class_3417() {
	}
}
