package xyz.melvator.wavemotes.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.melvator.wavemotes.WaveMotes;

/**
 * The shortcode expander for the whole server.
 *
 * <p>{@code :skull:} becomes the skull emote's codepoint from emotes.json.
 * Anything that is not a known shortcode is left alone, as plenty of
 * ordinary words end up between colons.
 */
public final class ServerEmotes {

    private ServerEmotes() {
    }

    /**
     * A name is 1 to 32 letters, digits, '_', '+' or '-'. Anything longer or with other characters
     * is never matched and stays as typed.
     */
    private static final Pattern SHORTCODE = Pattern.compile(":([A-Za-z0-9_+-]{1,32}):");

    private static final Map<String, String> BY_NAME = new LinkedHashMap<>();
    /**
     * Fallback for case-insensitive lookup. When two names differ only in case, the first one read
     * wins here, while BY_NAME keeps both for exact matches.
     */
    private static final Map<String, String> BY_LOWER = new LinkedHashMap<>();

    private static boolean loaded;

    /**
     * Read emotes.json from our own jar, once.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // Set before the read, so a missing or broken emotes.json is never retried. The maps stay
        // empty and expand returns its input unchanged.
        loaded = true;

        try (InputStream in = ServerEmotes.class.getResourceAsStream("/assets/wavechat/emotes.json")) {
            if (in == null) {
                WaveMotes.LOGGER.warn("[WaveChat] no emotes.json in the jar");
                return;
            }

            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject emotes = root.getAsJsonObject("emotes");

            for (String name : emotes.keySet()) {
                int codepoint = emotes.get(name).getAsInt();
                // An invalid codepoint throws here and ends the loop through the catch below,
                // keeping the emotes read before it. A codepoint above 0xFFFF becomes two chars.
                String glyph = new String(Character.toChars(codepoint));

                BY_NAME.put(name, glyph);
                BY_LOWER.putIfAbsent(name.toLowerCase(Locale.ROOT), glyph);
            }

            WaveMotes.LOGGER.info("[WaveChat] server side: {} emotes", BY_NAME.size());
        } catch (Exception bad) {
            WaveMotes.LOGGER.warn("[WaveChat] could not read the emotes: {}", bad.toString());
        }
    }

    public static int size() {
        return BY_NAME.size();
    }

    /**
     * Rewrite the shortcodes in the line to the emote's codepoint,
     * replacing at most {@code max} of them (so one long message full of
     * them is bounded while everything after is passed on verbatim).
     *
     * <p>Case-insensitive, so {@code :Skull:} works too, and an unknown one
     * is left alone rather than eaten.
     */
    public static String expand(String text, int max) {
        if (text == null || max <= 0 || BY_NAME.isEmpty() || text.indexOf(':') < 0) {
            return text;
        }

        Matcher matcher = SHORTCODE.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        int last = 0;
        int replaced = 0;

        // Only replacements count toward max; unknown names do not. With max 2 and a, b, c known,
        // ":a: :x: :b: :c:" gives a and b as glyphs and leaves :c: as typed.
        while (matcher.find() && replaced < max) {
            String name = matcher.group(1);

            String glyph = BY_NAME.get(name);
            if (glyph == null) {
                glyph = BY_LOWER.get(name.toLowerCase(Locale.ROOT));
            }
            if (glyph == null) {
                // last is not advanced, so the unknown shortcode is copied with the next gap. Its
                // closing colon is consumed, so in ":x:skull:" the skull is not matched.
                continue;
            }

            out.append(text, last, matcher.start()).append(glyph);
            last = matcher.end();
            replaced++;
        }

        // Every match is at least three chars, so last stays 0 only when nothing was replaced. The
        // caller then gets the same String back.
        if (last == 0) {
            return text;
        }

        return out.append(text, last, text.length()).toString();
    }
}
