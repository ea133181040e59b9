// Stand-in for Minecraft's Keyboard (intermediary class_309): the clipboard (kept in memory: no desktop here) and the key
// and character events, which go to the open screen, or to the key bindings when no screen is open.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_309 {
	private static volatile int held;
	private final class_310 client;
	private String clipboard = "";

	class_309(class_310 client) {
		this.client = client;
	}

	public String method_1460() {
		return clipboard;
	}

	public void method_1455(String text) {
		clipboard = text == null ? "" : text;
	}

	/** The GLFW modifier bits held now (Shift, Control, Alt), as Screen.hasShiftDown and friends read them. */
	static int standinHeld() {
		return held;
	}

	/**
	 * Stand-in helper: a key press (GLFW key code and modifier bits) with the modifiers held during it, as the game's
	 * onKey passes it; true when the open screen handled it.
	 */
	public boolean standinKey(int keyCode, int modifiers) {
		int before = held;
		held = before | modifiers;
		try {
			class_437 screen = client.field_1755;
			// The screenshot key (F2) saves a screenshot whether or not a screen is open, and goes no further (onKey).
			if (client.field_1690.field_1835.method_1417(keyCode, 0)) {
				class_318.method_1659(client.field_1697, client.method_1522(),
						message -> client.execute(() -> client.field_1705.method_1743().method_1812(message)));
				return true;
			}
			if (screen == null) {
				// Escape with no screen open opens the pause menu (openGameMenu); other keys go to the key bindings.
				if (keyCode == GLFW.GLFW_KEY_ESCAPE) client.method_1507(new class_433(true));
				class_304.standinPressed(keyCode, 0);
				return false;
			}
			return screen.method_25404(keyCode, 0, held);
		} finally {
			held = before;
		}
	}

	/** Stand-in helper: types text into the open screen, one character event per char (the game's onChar). */
	public void standinType(String text) {
		for (char c : text.toCharArray()) {
			class_437 screen = client.field_1755;
			if (screen != null) screen.method_25400(c, 0);
		}
	}

	/** Stand-in helper: holds modifier bits (e.g. Shift for a Shift-click) until set back to 0. */
	public void standinHold(int modifiers) {
		held = modifiers;
	}
}
