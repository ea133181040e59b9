// Stand-in for Minecraft's KeyBinding (intermediary class_304): a named key (GLFW key code, or a scancode) that counts its
// presses; every binding made is known, so the keyboard can find the ones a key press matches and the options can bind it.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.lwjgl.glfw.GLFW;

public class class_304 {
	private static final List<class_304> ALL = new CopyOnWriteArrayList<>();
	private final String translationKey;
	private class_3675.class_307 type;
	private int code;
	private int field_1661;

	public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
		this.translationKey = translationKey;
		this.type = type;
		this.code = code;
		ALL.add(this);
	}

	/** The bindings named in options.txt ("key_key.wavechat.shots:key.keyboard.g") take those keys (GameOptions.load). */
	static void standinBind(String translationKey, String keyName) {
		String name = keyName.replaceFirst("^key\\.keyboard\\.", "");
		if (name.equals(keyName)) return;
		try {
			int bound = GLFW.class.getField("GLFW_KEY_" + name.toUpperCase(java.util.Locale.ROOT).replace('.', '_')).getInt(null);
			for (class_304 binding : ALL) {
				if (!binding.translationKey.equals(translationKey)) continue;
				binding.type = class_3675.class_307.field_1668;
				binding.code = bound;
			}
		} catch (ReflectiveOperationException unknownKey) {
			// a key name the game doesn't know keeps the default
		}
	}

	/** wasPressed: true once for each press not yet handled. */
	public boolean method_1436() {
		if (field_1661 == 0) return false;
		field_1661--;
		return true;
	}

	/** matchesKey: the key code for a key binding, the scancode for a scancode binding; an unbound key matches nothing. */
	public boolean method_1417(int keyCode, int scanCode) {
		if (code == GLFW.GLFW_KEY_UNKNOWN) return false;
		return keyCode == GLFW.GLFW_KEY_UNKNOWN
				? type == class_3675.class_307.field_1671 && code == scanCode
				: type == class_3675.class_307.field_1668 && code == keyCode;
	}

	/** Counts a press on every binding the key matches (KeyBinding.onKeyPressed). */
	static void standinPressed(int keyCode, int scanCode) {
		for (class_304 binding : ALL) {
			if (binding.method_1417(keyCode, scanCode)) binding.field_1661++;
		}
	}
}
