// Stand-in for Minecraft's MutableText (intermediary class_5250): the one Text implementation; content is a literal string
// or a translation key with arguments, plus a style and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Content here is only a literal string or a translation key with its arguments; unlike the game's
 * MutableText, it cannot hold keybind, score, selector or NBT content.
 */
public class class_5250 implements class_2561 {
	private final String literal;
	private final String key;
	private final Object[] args;
	private final List<class_2561> siblings = new ArrayList<>();
	private class_2583 style = class_2583.field_24360;

	private class_5250(String literal, String key, Object[] args) {
		this.literal = literal;
		this.key = key;
		this.args = args;
	}

	static class_5250 literal(String text) {
		return new class_5250(Objects.requireNonNull(text), null, null);
	}

	static class_5250 translatable(String key, Object[] args) {
		return new class_5250(null, Objects.requireNonNull(key), args == null ? new Object[0] : args);
	}

	@Override
	public class_2583 method_10866() {
		return style;
	}

	@Override
	public List<class_2561> method_10855() {
		return siblings;
	}

	/** setStyle. */
	public class_5250 method_10862(class_2583 style) {
		this.style = style;
		return this;
	}

	/** append(Text). */
	public class_5250 method_10852(class_2561 text) {
		siblings.add(text);
		return this;
	}

	/** append(String). */
	public class_5250 method_27693(String text) {
		return method_10852(class_2561.method_43470(text));
	}

	/** styled. */
	public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
		return method_10862(styleUpdater.apply(style));
	}

	/** fillStyle: this text's own attributes win, the rest come from {@code styleOverride}. */
	public class_5250 method_27696(class_2583 styleOverride) {
		return method_10862(style.method_27702(styleOverride));
	}

	/** formatted. */
	public class_5250 method_27692(class_124 formatting) {
		return method_10862(style.method_27706(formatting));
	}

	@Override
	public class_5250 method_27662() {
		return new class_5250(literal, key, args);
	}

	@Override
	public <T> Optional<T> visitContent(class_5348.class_5246<T> visitor, class_2583 style) {
		if (literal != null) {
			return literal.isEmpty() ? Optional.empty() : visitor.accept(style, literal);
		}
		return class_2477.method_10517().visitTranslation(key, args, visitor, style);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof class_5250 t && Objects.equals(literal, t.literal) && Objects.equals(key, t.key)
				&& Arrays.equals(args, t.args) && style.equals(t.style) && siblings.equals(t.siblings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder(literal != null ? "literal{" + literal + "}"
				: "translation{key='" + key + "', args=" + Arrays.toString(args) + "}");
		if (!style.method_10967()) out.append("[style=").append(style).append(']');
		if (!siblings.isEmpty()) out.append("[siblings=").append(siblings).append(']');
		return out.toString();
	}
}
