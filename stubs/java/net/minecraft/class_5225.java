// Stand-in for Minecraft's TextHandler (intermediary class_5225): finds which styled character lies at an x offset, with
// the fixed-width metrics of the stand-in TextRenderer.
package net.minecraft;

public class class_5225 {
	/** getStyleAt: the style of the character under x, or null past the end. */
	public class_2583 method_30876(class_5481 text, int x) {
		class_2583[] found = {null};
		int[] left = {0};
		text.accept((index, style, codePoint) -> {
			left[0] += class_327.ADVANCE;
			if (x < left[0]) {
				found[0] = style;
				return false;
			}
			return true;
		});
		return found[0];
	}
}
