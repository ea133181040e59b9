// Stand-in for Minecraft's DrawContext (intermediary class_332): nothing reaches a window here, so it records each text
// drawn (its string, position after the matrix stack, colour) for the stand-in to print; fills, textures and items
// leave no trace.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class class_332 {
	private final class_310 client;
	private final class_4587 matrices = new class_4587();
	private final List<Drawn> texts = new ArrayList<>();

	public class_332(class_310 client) {
		this.client = client;
	}

	/** One text drawn: what a player would read, where, in which colour. */
	public record Drawn(String text, int x, int y, int color) {
	}

	public class_4587 method_51448() {
		return matrices;
	}

	public int method_51421() {
		return client.method_22683().method_4486();
	}

	public int method_51443() {
		return client.method_22683().method_4502();
	}

	public void method_51452() {
	}

	public void method_44379(int x1, int y1, int x2, int y2) {
	}

	public void method_44380() {
	}

	public void method_25294(int x1, int y1, int x2, int y2, int color) {
	}

	public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
	}

	public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth,
			int regionHeight, int textureWidth, int textureHeight) {
	}

	public void method_51427(class_1799 stack, int x, int y) {
	}

	public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
		return method_51433(textRenderer, text, x, y, color, true);
	}

	public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
		return method_51439(textRenderer, text, x, y, color, true);
	}

	public int method_35720(class_327 textRenderer, class_5481 text, int x, int y, int color) {
		return method_51430(textRenderer, text, x, y, color, true);
	}

	public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
		method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
	}

	public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
		method_51430(textRenderer, text.method_30937(), centerX - textRenderer.method_27525(text) / 2, y, color, true);
	}

	public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
		if (text == null) return 0;
		record(text, x, y, color);
		return x + textRenderer.method_1727(text) + (shadow ? 1 : 0);
	}

	public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
		return method_51430(textRenderer, text.method_30937(), x, y, color, shadow);
	}

	public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
		record(class_327.standinString(text), x, y, color);
		return x + textRenderer.method_30880(text) + (shadow ? 1 : 0);
	}

	/** drawTextWrapped: the text broken into lines of the given width, one font height apart. */
	public void method_51440(class_327 textRenderer, class_5348 text, int x, int y, int width, int color) {
		for (class_5481 line : textRenderer.method_1728(text, width)) {
			method_51430(textRenderer, line, x, y, color, false);
			y += textRenderer.field_2000;
		}
	}

	/** drawTooltip: the tooltip text next to the mouse. */
	public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
		method_51439(textRenderer, text, x + 12, y - 12, 0xFFFFFF, true);
	}

	private void record(String text, int x, int y, int color) {
		if (text.isEmpty()) return;
		Vector3f at = matrices.method_23760().method_23761().transformPosition(new Vector3f(x, y, 0));
		texts.add(new Drawn(text, Math.round(at.x), Math.round(at.y), color));
	}

	/** Stand-in helper: the texts drawn into this context, in drawing order. */
	public List<Drawn> standinTexts() {
		return texts;
	}
}
