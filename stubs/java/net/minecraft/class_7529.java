// Stand-in for Minecraft's EditBoxWidget (intermediary class_7529): a multi-line text box — typed characters, Enter for a
// new line, Backspace, Ctrl+V — kept within its max length and drawn word-wrapped, with a placeholder while empty.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_7529 extends class_339 {
	private final class_327 field_39509;
	private final class_2561 field_39501;
	private String text = "";
	private int maxLength = Integer.MAX_VALUE;

	public class_7529(class_327 textRenderer, int x, int y, int width, int height, class_2561 placeholder,
			class_2561 message) {
		super(x, y, width, height, message);
		this.field_39509 = textRenderer;
		this.field_39501 = placeholder;
	}

	public void method_44402(int maxLength) {
		this.maxLength = maxLength;
		if (text.length() > maxLength) text = text.substring(0, maxLength);
	}

	public String method_44405() {
		return text;
	}

	public void method_44400(String text) {
		this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
	}

	/**
	 * Text always goes on the end. Unlike the game's box, this one has no cursor or selection, so
	 * typing and pasting never insert mid-text or replace a selection.
	 */
	private void insert(String typed) {
		int room = maxLength - text.length();
		if (room <= 0) return;
		text += typed.length() > room ? typed.substring(0, room) : typed;
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		if (!field_22763 || !field_22764 || !method_25370() || chr < ' ' || chr == '\u00a7' || chr == 127) return false;
		insert(Character.toString(chr));
		return true;
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (!field_22763 || !field_22764 || !method_25370()) return false;
		if (keyCode == GLFW.GLFW_KEY_V && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
			insert(class_310.method_1551().field_1774.method_1460());
		} else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
			insert("\n");
		} else if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !text.isEmpty()) {
			// Backspace removes only the last code point, never the character before a cursor or a
			// selected range.
			text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(),
				method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
		int x = method_46426() + 4;
		int y = method_46427() + 4;
		if (text.isEmpty()) {
			context.method_51439(field_39509, field_39501, x, y, 0xFF808080, false);
			return;
		}
		for (class_5481 line : field_39509.method_1728(class_2561.method_43470(text), method_25368() - 8)) {
			if (y + field_39509.field_2000 > method_46427() + method_25364()) break;
			context.method_51430(field_39509, line, x, y, 0xFFE0E0E0, false);
			y += field_39509.field_2000;
		}
	}

	@Override
	String standinLine() {
		return super.standinLine() + " text \"" + text + "\"";
	}
}
