// Stand-in for Minecraft's Text (intermediary class_2561): a styled text tree (own content plus siblings).
// Literal and translatable texts are built by MutableText (class_5250); translation keys resolve through Language (class_2477).
package net.minecraft;

import java.util.List;
import java.util.Optional;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message, class_5348 {
	/** getStyle. */
	class_2583 method_10866();

	/** getSiblings. */
	List<class_2561> method_10855();

	/** Stand-in hook: visits this node's own content (no siblings) with its already merged style. */
	<T> Optional<T> visitContent(class_5348.class_5246<T> visitor, class_2583 style);

	/** copyContentOnly: the same content, empty style, no siblings. */
	class_5250 method_27662();

	/** literal. */
	static class_5250 method_43470(String string) {
		return class_5250.literal(string);
	}

	/** translatable. */
	static class_5250 method_43471(String key) {
		return class_5250.translatable(key, new Object[0]);
	}

	/** translatable with arguments (Texts keep their styles; other values are shown with String.valueOf). */
	static class_5250 method_43469(String key, Object... args) {
		return class_5250.translatable(key, args);
	}

	/** empty. */
	static class_5250 method_43473() {
		return class_5250.literal("");
	}

	@Override
	default String getString() {
		return class_5348.super.getString();
	}

	@Override
	default <T> Optional<T> method_27657(class_5348.class_5245<T> visitor) {
		return method_27658((style, s) -> visitor.accept(s), class_2583.field_24360);
	}

	@Override
	default <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style) {
		class_2583 merged = method_10866().method_27702(style);
		Optional<T> result = visitContent(visitor, merged);
		if (result.isPresent()) {
			return result;
		}
		for (class_2561 sibling : method_10855()) {
			result = sibling.method_27658(visitor, merged);
			if (result.isPresent()) {
				return result;
			}
		}
		return Optional.empty();
	}

	/** copy: same content and style, a new sibling list holding the same siblings. */
	default class_5250 method_27661() {
		class_5250 copy = method_27662();
		copy.method_10862(method_10866());
		for (class_2561 sibling : method_10855()) {
			copy.method_10852(sibling);
		}
		return copy;
	}

	/** asOrderedText: every code point with its merged style; the index counts chars within each string piece. */
	default class_5481 method_30937() {
		return visitor -> method_27658((style, s) -> class_5481.visitForwards(s, style, visitor)
				? Optional.empty() : Optional.of(Boolean.FALSE), class_2583.field_24360).isEmpty();
	}
}
