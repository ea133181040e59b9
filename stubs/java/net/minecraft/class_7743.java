// Stand-in for Minecraft's AbstractSignEditScreen (intermediary class_7743): edits the four lines of a sign; on close
// the new text is put on the sign and its rendered lines are printed to stdout as "[SIGN] line | line | line | line"
// (a character drawn in a colour of its own is preceded by "{#rrggbb}").
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public abstract class class_7743 extends class_437 {
	private static final int LINE_HEIGHT = 10;
	private static final int MAX_TEXT_WIDTH = 90;
	private class_8242 text;
	private final String[] messages;
	private final boolean front;
	private int ticksSinceOpened;
	private int currentRow;
	private class_3728 field_40429;

	public class_7743(class_8242 text, boolean front) {
		super(class_2561.method_43471(front ? "sign.edit" : "sign.edit.back"));
		this.text = text;
		this.front = front;
		this.messages = new String[4];
		for (int i = 0; i < 4; i++) messages[i] = text.method_49859(i, false).getString();
	}

	@Override
	protected void method_25426() {
		method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> finishEditing())
				.method_46434(field_22789 / 2 - 100, field_22790 / 4 + 144, 200, 20).method_46431());
		field_40429 = new class_3728(() -> messages[currentRow], this::setCurrentRowMessage, class_3728.method_27550(field_22787),
				class_3728.method_27553(field_22787), line -> field_22793.method_1727(line) <= MAX_TEXT_WIDTH);
	}

	@Override
	public void method_25393() {
		ticksSinceOpened++;
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (keyCode == GLFW.GLFW_KEY_UP) {
			currentRow = currentRow - 1 & 3;
			field_40429.method_16204();
			return true;
		}
		if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
			currentRow = currentRow + 1 & 3;
			field_40429.method_16204();
			return true;
		}
		return field_40429.method_16202(keyCode) || super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		field_40429.method_16194(chr);
		return true;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFF);
		context.method_51448().method_22903();
		context.method_51448().method_46416(field_22789 / 2.0F, 90.0F, 50.0F);
		context.method_25294(-48, -4, 48, 4 * LINE_HEIGHT + 4, 0xFF9C7B4B);
		method_45655(context);
		context.method_51448().method_22909();
	}

	@Override
	public void method_25419() {
		finishEditing();
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	/**
	 * The game sends the four lines to the server here in a sign-update packet; this stub sends
	 * nothing.
	 */
	@Override
	public void method_25432() {
		for (int i = 0; i < 4; i++) text = text.method_49857(i, class_2561.method_43470(messages[i]));
		List<String> shown = new ArrayList<>();
		for (class_5481 line : text.method_49868(false, class_2561::method_30937)) {
			StringBuilder out = new StringBuilder();
			line.accept((index, style, codePoint) -> {
				// A character drawn in a colour of its own (not the sign's text colour) is shown after "{#rrggbb}".
				if (style.method_10973() != null) out.append(String.format("{#%06x}", style.method_10973().method_27716()));
				out.appendCodePoint(codePoint);
				return true;
			});
			shown.add(out.toString());
		}
		System.out.println("[SIGN] " + String.join(" | ", shown));
	}

	private void method_45655(class_332 context) {
		boolean caretShown = ticksSinceOpened / 6 % 2 == 0;
		int caret = field_40429.method_16201();
		int y0 = 4 * LINE_HEIGHT / 2 - LINE_HEIGHT * 2;
		for (int row = 0; row < messages.length; row++) {
			String line = messages[row];
			if (line == null) continue;
			int x = -field_22793.method_1727(line) / 2;
			context.method_51433(field_22793, line, x, row * LINE_HEIGHT + y0, 0xFF000000, false);
			// The caret is always drawn as "_" here. The game draws "_" only at a line's end,
			// draws a thin bar elsewhere and highlights a selection.
			if (row == currentRow && caretShown && caret >= 0 && caret <= line.length()) {
				int caretX = x + field_22793.method_1727(line.substring(0, caret));
				context.method_51433(field_22793, "_", caretX, row * LINE_HEIGHT + y0, 0xFF000000, false);
			}
		}
	}

	/**
	 * The game also puts the edited row on the sign's text and block entity at once; here it
	 * reaches the text only when the screen closes.
	 */
	private void setCurrentRowMessage(String message) {
		messages[currentRow] = message;
	}

	private void finishEditing() {
		field_22787.method_1507(null);
	}
}
