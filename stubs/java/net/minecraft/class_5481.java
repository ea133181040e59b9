// Stand-in for Minecraft's OrderedText (intermediary class_5481): a sequence of styled code points handed to a visitor.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
	/** EMPTY: visits nothing. */
	class_5481 field_26385 = visitor -> true;

	/** Visits each code point in order; false when the visitor stopped the walk. */
	boolean accept(class_5224 visitor);

	/** styledForwardsVisitedString: every code point of {@code string} in {@code style}. */
	static class_5481 method_30747(String string, class_2583 style) {
		return string.isEmpty() ? field_26385 : visitor -> visitForwards(string, style, visitor);
	}

	/** Walks a string by code point; the index is the char index in that string; lone surrogates become U+FFFD. */
	static boolean visitForwards(String text, class_2583 style, class_5224 visitor) {
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1))) {
				if (!visitor.accept(i, style, Character.toCodePoint(c, text.charAt(i + 1)))) {
					return false;
				}
				i++;
			} else if (!visitor.accept(i, style, Character.isSurrogate(c) ? 0xFFFD : c)) {
				return false;
			}
		}
		return true;
	}
}
