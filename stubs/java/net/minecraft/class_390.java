// Stand-in for Minecraft's Font (intermediary class_390): a glyph provider of a font.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntSet;

public interface class_390 extends AutoCloseable {
	/** getGlyph: null when this provider has no glyph for the code point. */
	class_379 method_2040(int codePoint);

	/** getProvidedGlyphs. */
	IntSet method_27442();

	@Override
	default void close() {
	}
}
