// Stand-in for Minecraft's SelectionManager (intermediary class_3728): edits a string held elsewhere (through a getter and
// a setter) at a caret/selection, keeping only results its filter accepts.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.lwjgl.glfw.GLFW;

public class class_3728 {
	private final Supplier<String> field_24252;
	private final Consumer<String> field_24253;
	private final Supplier<String> field_24254;
	private final Consumer<String> field_24255;
	private final Predicate<String> field_24256;
	private int field_16454;
	private int field_16453;

	public class_3728(Supplier<String> stringGetter, Consumer<String> stringSetter, Supplier<String> clipboardGetter,
			Consumer<String> clipboardSetter, Predicate<String> stringFilter) {
		this.field_24252 = stringGetter;
		this.field_24253 = stringSetter;
		this.field_24254 = clipboardGetter;
		this.field_24255 = clipboardSetter;
		this.field_24256 = stringFilter;
		method_16204();
	}

	public static Supplier<String> method_27550(class_310 client) {
		return client.field_1774::method_1460;
	}

	public static Consumer<String> method_27553(class_310 client) {
		return client.field_1774::method_1455;
	}

	/** insert(char). */
	public boolean method_16194(char chr) {
		if (chr >= ' ' && chr != '\u00a7' && chr != 127) method_16197(Character.toString(chr));
		return true;
	}

	/** insert(String): replaces the selection; the caret ends after the inserted text. */
	public void method_16197(String string) {
		String text = deleteSelection(field_24252.get());
		field_16454 = Math.max(0, Math.min(text.length(), field_16454));
		String result = new StringBuilder(text).insert(field_16454, string).toString();
		if (field_24256.test(result)) {
			field_24253.accept(result);
			field_16454 = Math.min(result.length(), field_16454 + string.length());
			field_16453 = field_16454;
		}
	}

	private String deleteSelection(String text) {
		if (field_16454 == field_16453) return text;
		int start = Math.min(field_16454, field_16453);
		int end = Math.max(field_16454, field_16453);
		field_16454 = field_16453 = start;
		return text.substring(0, start) + text.substring(end);
	}

	/** handleSpecialKey: Backspace, Delete, arrows, Home/End and Ctrl+A/C/V/X. */
	public boolean method_16202(int keyCode) {
		String text = field_24252.get();
		// Only Ctrl is read here. Shift never extends the selection, and Ctrl+Left/Right still
		// step one char unit. The game's SelectionManager selects with Shift and jumps by word
		// with Ctrl.
		boolean control = class_437.method_25441();
		if (control && keyCode == GLFW.GLFW_KEY_A) {
			field_16453 = 0;
			field_16454 = text.length();
		} else if (control && keyCode == GLFW.GLFW_KEY_C) {
			field_24255.accept(selected(text));
		} else if (control && keyCode == GLFW.GLFW_KEY_X) {
			field_24255.accept(selected(text));
			field_24253.accept(deleteSelection(text));
		} else if (control && keyCode == GLFW.GLFW_KEY_V) {
			method_16197(field_24254.get());
		} else if (keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE) {
			if (field_16454 == field_16453) {
				int other = keyCode == GLFW.GLFW_KEY_BACKSPACE ? field_16454 - 1 : field_16454 + 1;
				if (other < 0 || other > text.length()) return true;
				field_16453 = other;
			}
			String result = deleteSelection(text);
			if (field_24256.test(result)) field_24253.accept(result);
		} else if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT) {
			int moved = field_16454 + (keyCode == GLFW.GLFW_KEY_LEFT ? -1 : 1);
			field_16454 = field_16453 = Math.max(0, Math.min(text.length(), moved));
		} else if (keyCode == GLFW.GLFW_KEY_HOME) {
			field_16454 = field_16453 = 0;
		} else if (keyCode == GLFW.GLFW_KEY_END) {
			method_16204();
		} else {
			return false;
		}
		return true;
	}

	private String selected(String text) {
		return text.substring(Math.min(field_16454, field_16453), Math.max(field_16454, field_16453));
	}

	/** putCursorAtEnd. */
	public void method_16204() {
		field_16454 = field_16453 = field_24252.get().length();
	}

	public int method_16201() {
		return field_16454;
	}
}
