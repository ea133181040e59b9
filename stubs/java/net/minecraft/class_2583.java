// Stand-in for Minecraft's Style (intermediary class_2583): an immutable set of text style attributes; null means "inherit".
package net.minecraft;

import java.util.Objects;

/**
 * Minecraft's Style also has a varargs withFormatting and withExclusiveFormatting, which this stub
 * lacks.
 */
public final class class_2583 {
	/** DEFAULT_FONT_ID. */
	public static final class_2960 field_24359 = class_2960.method_60656("default");
	/** EMPTY. */
	public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null, null, null);

	private final class_5251 color;
	private final Boolean bold;
	private final Boolean italic;
	private final Boolean underlined;
	private final Boolean strikethrough;
	private final Boolean obfuscated;
	private final class_2558 clickEvent;
	private final class_2568 hoverEvent;
	private final String insertion;
	private final class_2960 font;

	private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
			Boolean obfuscated, class_2558 clickEvent, class_2568 hoverEvent, String insertion, class_2960 font) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.strikethrough = strikethrough;
		this.obfuscated = obfuscated;
		this.clickEvent = clickEvent;
		this.hoverEvent = hoverEvent;
		this.insertion = insertion;
		this.font = font;
	}

	private static class_2583 of(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
			Boolean obfuscated, class_2558 clickEvent, class_2568 hoverEvent, String insertion, class_2960 font) {
		class_2583 style = new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent,
				insertion, font);
		return style.equals(field_24360) ? field_24360 : style;
	}

	/** getColor. */
	public class_5251 method_10973() {
		return color;
	}

	/** isBold. */
	public boolean method_10984() {
		return bold == Boolean.TRUE;
	}

	/** isItalic. */
	public boolean method_10966() {
		return italic == Boolean.TRUE;
	}

	/** isStrikethrough. */
	public boolean method_10986() {
		return strikethrough == Boolean.TRUE;
	}

	/** isUnderlined. */
	public boolean method_10965() {
		return underlined == Boolean.TRUE;
	}

	/** isObfuscated. */
	public boolean method_10987() {
		return obfuscated == Boolean.TRUE;
	}

	/** isEmpty. */
	public boolean method_10967() {
		return this == field_24360;
	}

	/** getClickEvent. */
	public class_2558 method_10970() {
		return clickEvent;
	}

	/** getHoverEvent. */
	public class_2568 method_10969() {
		return hoverEvent;
	}

	/** getInsertion. */
	public String method_10955() {
		return insertion;
	}

	/** getFont: the default font when none is set. */
	public class_2960 method_27708() {
		return font != null ? font : field_24359;
	}

	/** withColor(TextColor). */
	public class_2583 method_27703(class_5251 color) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	/** withColor(Formatting). */
	public class_2583 method_10977(class_124 color) {
		return method_27703(color != null ? class_5251.method_27718(color) : null);
	}

	/** withColor(int rgb). */
	public class_2583 method_36139(int rgb) {
		return method_27703(class_5251.method_27717(rgb));
	}

	/** withBold. */
	public class_2583 method_10982(Boolean bold) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	/** withItalic. */
	public class_2583 method_10978(Boolean italic) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	/** withUnderline. */
	public class_2583 method_30938(Boolean underlined) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	/** withStrikethrough. */
	public class_2583 method_36140(Boolean strikethrough) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	/** withObfuscated. */
	public class_2583 method_36141(Boolean obfuscated) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	/** withClickEvent. */
	public class_2583 method_10958(class_2558 clickEvent) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	/** withHoverEvent. */
	public class_2583 method_10949(class_2568 hoverEvent) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	/** withInsertion. */
	public class_2583 method_10975(String insertion) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	/** withFont. */
	public class_2583 method_27704(class_2960 font) {
		return of(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	/** withFormatting: this stand-in's Formatting holds colours only, so it sets the colour. */
	public class_2583 method_27706(class_124 formatting) {
		return method_10977(formatting);
	}

	/** withParent: every attribute not set here is taken from {@code parent}. */
	public class_2583 method_27702(class_2583 parent) {
		if (this == field_24360) {
			return parent;
		}
		if (parent == field_24360) {
			return this;
		}
		return of(color != null ? color : parent.color, bold != null ? bold : parent.bold,
				italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
				strikethrough != null ? strikethrough : parent.strikethrough,
				obfuscated != null ? obfuscated : parent.obfuscated,
				clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
				insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
				&& Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
				&& Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
				&& Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent)
				&& Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font);
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("{");
		if (color != null) out.append("color=").append(color).append(',');
		if (bold != null) out.append("bold=").append(bold).append(',');
		if (italic != null) out.append("italic=").append(italic).append(',');
		if (underlined != null) out.append("underlined=").append(underlined).append(',');
		if (strikethrough != null) out.append("strikethrough=").append(strikethrough).append(',');
		if (obfuscated != null) out.append("obfuscated=").append(obfuscated).append(',');
		if (clickEvent != null) out.append("clickEvent=").append(clickEvent).append(',');
		if (hoverEvent != null) out.append("hoverEvent=").append(hoverEvent).append(',');
		if (insertion != null) out.append("insertion=").append(insertion).append(',');
		if (font != null) out.append("font=").append(font).append(',');
		if (out.length() > 1) out.setLength(out.length() - 1);
		return out.append('}').toString();
	}
}
