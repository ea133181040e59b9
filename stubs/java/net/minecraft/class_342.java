// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): a one-line text box — text, max length, caret and
// selection, changed listener, placeholder, suggestion; typing, Backspace/Delete, arrows, Home/End and Ctrl+A/C/V/X edit it.
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
	private final class_327 field_2105;
	private String field_2092 = "";
	private int field_2108 = 32;
	private boolean field_2095 = true;
	private boolean field_2094 = true;
	private int field_2103;
	private int field_2102;
	private int field_2101;
	private int field_2100 = 0xE0E0E0;
	private int field_2098 = 0x707070;
	private String field_2106;
	private class_2561 field_41796;
	private Consumer<String> field_2088;
	private BiFunction<String, Integer, class_5481> field_2099 = (text, first) -> class_5481.method_30747(text, class_2583.field_24360);

	public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
		super(x, y, width, height, message);
		this.field_2105 = textRenderer;
	}

	public void method_1863(Consumer<String> changedListener) {
		this.field_2088 = changedListener;
	}

	public void method_1854(BiFunction<String, Integer, class_5481> renderTextProvider) {
		this.field_2099 = renderTextProvider;
	}

	public void method_1852(String text) {
		// The stub has no text predicate, so every text is taken after truncation; the game keeps
		// the old text when its predicate refuses the new one. The same holds for method_1867.
		this.field_2092 = text.length() > field_2108 ? text.substring(0, field_2108) : text;
		method_1872(false);
		method_1884(field_2103);
		onChanged(field_2092);
	}

	public String method_1882() {
		return field_2092;
	}

	public String method_1866() {
		return field_2092.substring(Math.min(field_2103, field_2102), Math.max(field_2103, field_2102));
	}

	/** write: replaces the selection with the text, within the max length. */
	public void method_1867(String text) {
		int start = Math.min(field_2103, field_2102);
		int end = Math.max(field_2103, field_2102);
		int room = field_2108 - field_2092.length() + (end - start);
		if (room <= 0) return;
		String insert = stripInvalid(text);
		if (insert.length() > room) {
			if (Character.isHighSurrogate(insert.charAt(room - 1))) room--;
			insert = insert.substring(0, room);
		}
		this.field_2092 = new StringBuilder(field_2092).replace(start, end, insert).toString();
		method_1875(start + insert.length());
		method_1884(field_2103);
		onChanged(field_2092);
	}

	private static String stripInvalid(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c != '\u00a7' && c >= ' ' && c != 127) out.append(c);
		}
		return out.toString();
	}

	private void onChanged(String text) {
		if (field_2088 != null) field_2088.accept(text);
	}

	/** eraseCharacters: deletes the selection, else the characters between the caret and caret + offset. */
	public void method_1878(int offset) {
		if (field_2092.isEmpty()) return;
		if (field_2102 != field_2103) {
			method_1867("");
			return;
		}
		// The offset counts chars, so one step can split a surrogate pair; the game steps over
		// whole code points. The arrow keys use the same char steps.
		int target = Math.max(0, Math.min(field_2092.length(), field_2103 + offset));
		int start = Math.min(target, field_2103);
		int end = Math.max(target, field_2103);
		if (start == end) return;
		this.field_2092 = new StringBuilder(field_2092).delete(start, end).toString();
		method_1883(start, false);
		onChanged(field_2092);
	}

	public int method_1881() {
		return field_2103;
	}

	public void method_1883(int cursor, boolean shiftKeyPressed) {
		method_1875(cursor);
		if (!shiftKeyPressed) method_1884(field_2103);
	}

	public void method_1872(boolean shiftKeyPressed) {
		method_1883(field_2092.length(), shiftKeyPressed);
	}

	public void method_1870(boolean shiftKeyPressed) {
		method_1883(0, shiftKeyPressed);
	}

	public void method_1875(int cursor) {
		this.field_2103 = Math.max(0, Math.min(field_2092.length(), cursor));
		updateFirstCharacterIndex();
	}

	public void method_1884(int index) {
		this.field_2102 = Math.max(0, Math.min(field_2092.length(), index));
	}

	private void updateFirstCharacterIndex() {
		if (field_2101 > field_2092.length()) field_2101 = field_2092.length();
		if (field_2103 < field_2101) field_2101 = field_2103;
		while (field_2101 < field_2103
				&& field_2105.method_1727(field_2092.substring(field_2101, field_2103)) > method_1859()) {
			field_2101++;
		}
	}

	public void method_1880(int maxLength) {
		this.field_2108 = maxLength;
		if (field_2092.length() > maxLength) {
			field_2092 = field_2092.substring(0, maxLength);
			onChanged(field_2092);
		}
	}

	public void method_1888(boolean editable) {
		this.field_2094 = editable;
	}

	public void method_1858(boolean drawsBackground) {
		this.field_2095 = drawsBackground;
	}

	public void method_1868(int color) {
		this.field_2100 = color;
	}

	public void method_1887(String suggestion) {
		this.field_2106 = suggestion;
	}

	public void method_47404(class_2561 placeholder) {
		this.field_41796 = placeholder;
	}

	public int method_1859() {
		return field_2095 ? method_25368() - 8 : method_25368();
	}

	public boolean method_20315() {
		return field_22764 && method_25370() && field_2094;
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		if (!method_20315()) return false;
		if (chr < ' ' || chr == '\u00a7' || chr == 127) return false;
		method_1867(Character.toString(chr));
		return true;
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (!method_20315()) return false;
		boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
		if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && !shift) {
			class_309 keyboard = class_310.method_1551().field_1774;
			switch (keyCode) {
				case GLFW.GLFW_KEY_A -> {
					method_1872(false);
					method_1884(0);
					return true;
				}
				case GLFW.GLFW_KEY_C -> {
					keyboard.method_1455(method_1866());
					return true;
				}
				case GLFW.GLFW_KEY_V -> {
					method_1867(keyboard.method_1460());
					return true;
				}
				case GLFW.GLFW_KEY_X -> {
					keyboard.method_1455(method_1866());
					method_1867("");
					return true;
				}
				default -> {
				}
			}
		}
		switch (keyCode) {
			// With Ctrl held, Backspace, Delete and the arrows still move by one character here;
			// the game erases or moves by whole words.
			case GLFW.GLFW_KEY_BACKSPACE -> method_1878(-1);
			case GLFW.GLFW_KEY_DELETE -> method_1878(1);
			case GLFW.GLFW_KEY_LEFT -> method_1883(field_2103 - 1, shift);
			case GLFW.GLFW_KEY_RIGHT -> method_1883(field_2103 + 1, shift);
			case GLFW.GLFW_KEY_HOME -> method_1870(shift);
			case GLFW.GLFW_KEY_END -> method_1872(shift);
			default -> {
				return false;
			}
		}
		return true;
	}

	/** onClick: the caret goes to the character under the mouse. */
	@Override
	public void method_25348(double mouseX, double mouseY) {
		int offset = (int) Math.floor(mouseX) - method_46426() - (field_2095 ? 4 : 0);
		String shown = field_2105.method_27523(field_2092.substring(field_2101), method_1859());
		method_1883(field_2105.method_27523(shown, offset).length() + field_2101, class_437.method_25442());
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		if (field_2095) {
			context.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(),
					method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
		}
		int color = field_2094 ? field_2100 : field_2098;
		int x = field_2095 ? method_46426() + 4 : method_46426();
		int y = field_2095 ? method_46427() + (method_25364() - 8) / 2 : method_46427();
		String shown = field_2105.method_27523(field_2092.substring(field_2101), method_1859());
		// No caret and no selection highlight are drawn; the game draws a blinking caret and
		// highlights the selected range.
		int end = x;
		if (!shown.isEmpty()) end = context.method_35720(field_2105, field_2099.apply(shown, field_2101), x, y, color);
		if (field_41796 != null && field_2092.isEmpty() && !method_25370()) {
			context.method_27535(field_2105, field_41796, end, y, color);
		}
		if (field_2106 != null && field_2103 == field_2092.length()) {
			context.method_25303(field_2105, field_2106, end - 1, y, 0xFF808080);
		}
	}

	@Override
	String standinLine() {
		return super.standinLine() + " text \"" + field_2092 + "\"";
	}
}
