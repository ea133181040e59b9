// Stand-in for Minecraft's Glyph (intermediary class_379): a glyph's advance and how it is baked into an atlas.
package net.minecraft;

import java.util.function.Function;

public interface class_379 {
	/** getAdvance. */
	float method_16798();

	/** bake: hands a renderable form of this glyph to {@code function} (which uploads it) and returns the result. */
	class_382 bake(Function<class_383, class_382> function);
}
