// Stand-in for Fabric API's KeyBindingHelper: adds a mod key binding to the game's (the KeyBinding stand-in keeps the
// registry of bindings itself, so this only hands the binding back).
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
	private KeyBindingHelper() {
	}

	public static class_304 registerKeyBinding(class_304 keyBinding) {
		return keyBinding;
	}
}
