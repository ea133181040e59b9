// Stand-in for Minecraft's StringVisitable (intermediary class_5348): a piece of text that can be walked string by string.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
	/** visit(Visitor): each plain string in order; a present result stops the walk. */
	<T> Optional<T> method_27657(class_5245<T> visitor);

	/** visit(StyledVisitor, Style): each string with its style merged onto {@code style}. */
	<T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);

	default String getString() {
		StringBuilder out = new StringBuilder();
		method_27657(s -> {
			out.append(s);
			return Optional.empty();
		});
		return out.toString();
	}

	/** Visitor. */
	@FunctionalInterface
	interface class_5245<T> {
		Optional<T> accept(String asString);
	}

	/** StyledVisitor. */
	@FunctionalInterface
	interface class_5246<T> {
		Optional<T> accept(class_2583 style, String asString);
	}
}
