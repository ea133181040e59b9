/*
 * Builds chat messages for failures. An expected failure, meaning a MusicService.NotOnServer or a
 * message containing one of a fixed set of phrases, becomes a translated failure line that shows
 * its reason. Any other failure gets a code of the form TAG-XXXX, is logged with its stack trace,
 * and is stored in two volatile fields that last() reads back.
 */
package xyz.melvator.wavemotes.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.music.MusicService;

/** Turns unexpected problems into a short code, and expected ones into a plain message. */
@Environment(EnvType.CLIENT)
public final class WaveOops {

	private WaveOops() {
	}

	public static boolean expected(Throwable why) {
		if (why == null)
			return false;
		if (why instanceof MusicService.NotOnServer)
			return true;
		String message = why.getMessage();
		if (message == null)
			return false;
		String lower = message.toLowerCase(java.util.Locale.ROOT);
		// The match is case-insensitive and on substrings, so any message containing one of these
		// English or Spanish phrases counts as expected.
		return lower.contains("youtube is not answering")
				|| lower.contains("not available")
				|| lower.contains("could not find")
				|| lower.contains("nobody has added")
				|| lower.contains("no encontre")
				|| lower.contains("yt-dlp is not installed")
				|| lower.contains("audio tool is missing")
				|| lower.contains("no estas en esa jam")
				|| lower.contains("ya no existe");
	}

	public static class_2561 about(String where, Throwable why) {
		if (expected(why)) {
			return class_2561.method_43469("wavechat.music.failed", reason(why));
		}
		return of(where, why);
	}

	/**
	 * An empty value means no unexpected failure has been recorded yet, and last() then returns
	 * "".
	 */
	private static volatile String lastCode = "";

	private static volatile String lastDetail = "";

	/**
	 * For example, "music.play" with an IOException becomes "MUSICPLAY-" followed by four hex
	 * digits hashed from the tag and the class name. The same place and exception class always
	 * give the same code, whatever the message says.
	 */
	public static String code(String where, Throwable why) {
		String tag = tag(where);
		return tag + "-" + fingerprint(tag, why);
	}

	public static class_2561 of(String where, Throwable why) {
		String reason = reason(why);
		String code = code(where, why);
		lastCode = code;
		lastDetail = reason;
		WaveMotes.LOGGER.warn("[WaveChat] [{}] unexpected: {}", code, reason, why);
		return class_2561.method_43469("wavechat.oops", code).method_27694(s -> s
				.method_10977(class_124.field_1061)
				.method_10958(new class_2558(class_2558.class_2559.field_21462, code + "  (" + reason + ")"))
				.method_10949(new class_2568(class_2568.class_5247.field_24342,
						class_2561.method_43469("wavechat.oops.hover", reason))));
	}

	public static class_2561 flat(String where, Throwable why) {
		// Still records and logs through of(), then keeps only the plain string of the styled
		// result.
		class_2561 full = of(where, why);
		return class_2561.method_43470(full.getString());
	}

	public static String last() {
		return lastCode.isEmpty() ? "" : lastCode + "  (" + lastDetail + ")";
	}

	private static String fingerprint(String tag, Throwable why) {
		String kind = why == null ? "none" : why.getClass().getName();
		int hash = (tag + "|" + kind).hashCode();
		// Masking to the low 16 bits makes %04X print exactly four digits, even when the hash is
		// negative.
		return String.format("%04X", hash & 0xFFFF);
	}

	private static String tag(String where) {
		String clean = where == null ? "" : where.trim().toUpperCase(java.util.Locale.ROOT);
		// A null or blank place becomes "WC". Otherwise every non-alphanumeric character is
		// removed, so a place made only of punctuation gives an empty tag.
		return clean.isEmpty() ? "WC" : clean.replaceAll("[^A-Z0-9]", "");
	}

	private static String reason(Throwable why) {
		if (why == null)
			return "no reason given";
		String message = why.getMessage();
		String text = message != null && !message.isBlank() ? message : why.getClass().getSimpleName();
		// Caps the reason at 120 characters, so a 200-character message keeps its first 117
		// characters plus "...".
		return text.length() > 120 ? text.substring(0, 117) + "..." : text;
	}

}
