// Stand-in for Minecraft's TextRenderer (intermediary class_327): fixed-width metrics — every character 6 px wide, lines
// 9 px high — for widths, trimming and word wrapping of plain and styled text.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_327 {
	static final int ADVANCE = 6;
	public final int field_2000 = 9;
	private final class_5225 handler = new class_5225();

	public class_5225 method_27527() {
		return handler;
	}

	/** Width of a string; a section sign and the formatting code after it take no room. */
	public int method_1727(String text) {
		if (text == null) return 0;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\u00a7' && i + 1 < text.length()) {
				i++;
			} else if (!Character.isLowSurrogate(c)) {
				width += ADVANCE;
			}
		}
		return width;
	}

	public int method_27525(class_5348 text) {
		return method_1727(text.getString());
	}

	public int method_30880(class_5481 text) {
		int[] count = {0};
		text.accept((index, style, codePoint) -> {
			count[0]++;
			return true;
		});
		return count[0] * ADVANCE;
	}

	/** trimToWidth: the longest start of the string that fits in the width. */
	public String method_27523(String text, int width) {
		int used = 0;
		int i = 0;
		while (i < text.length()) {
			int next = text.offsetByCodePoints(i, 1);
			if (used + ADVANCE > width) break;
			used += ADVANCE;
			i = next;
		}
		return text.substring(0, i);
	}

	/** wrapLines: styled text broken at spaces (or mid-word when a word is too long) and at line breaks. */
	public List<class_5481> method_1728(class_5348 text, int width) {
		List<int[]> chars = new ArrayList<>();
		List<class_2583> styles = new ArrayList<>();
		text.method_27658((style, string) -> {
			string.codePoints().forEach(cp -> {
				chars.add(new int[] {cp});
				styles.add(style);
			});
			return Optional.empty();
		}, class_2583.field_24360);
		int perLine = Math.max(1, width / ADVANCE);
		List<class_5481> lines = new ArrayList<>();
		int start = 0;
		while (start < chars.size()) {
			int end = start;
			int lastSpace = -1;
			while (end < chars.size() && end - start < perLine && chars.get(end)[0] != '\n') {
				if (chars.get(end)[0] == ' ') lastSpace = end;
				end++;
			}
			int next = end;
			if (end < chars.size() && chars.get(end)[0] == '\n') {
				next = end + 1;
			} else if (end < chars.size() && lastSpace > start) {
				end = lastSpace;
				next = lastSpace + 1;
			}
			lines.add(line(chars.subList(start, end), styles.subList(start, end)));
			start = next;
		}
		if (lines.isEmpty()) lines.add(line(List.of(), List.of()));
		return lines;
	}

	private static class_5481 line(List<int[]> chars, List<class_2583> styles) {
		int[] codePoints = chars.stream().mapToInt(c -> c[0]).toArray();
		class_2583[] lineStyles = styles.toArray(new class_2583[0]);
		return visitor -> {
			for (int i = 0; i < codePoints.length; i++) {
				if (!visitor.accept(i, lineStyles[i], codePoints[i])) return false;
			}
			return true;
		};
	}

	/** Stand-in helper: the characters of an ordered text as a string (obfuscated ones, drawn as random glyphs, as ▒). */
	static String standinString(class_5481 text) {
		StringBuilder out = new StringBuilder();
		text.accept((index, style, codePoint) -> {
			out.appendCodePoint(style.method_10987() ? '▒' : codePoint);
			return true;
		});
		return out.toString();
	}
}
