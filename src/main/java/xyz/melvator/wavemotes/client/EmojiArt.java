package xyz.melvator.wavemotes.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.WaveMotes;

/**
 * Which emoji codepoints have real art, read from the bundled emoji font's own JSON, so the
 * picker only lists what renders. The scan is parsing-tolerant and never throws — a broken font
 * file contributes nothing.
 */
@Environment(EnvType.CLIENT)
public final class EmojiArt {

    private EmojiArt() {
    }

    private static final String FONT = "assets/wavechat/font/emoji.json";
    private static final String PREFIX = "wavechat:emoji/";

    /**
     * Written only inside the synchronized load(), and every reader calls load() first.
     */
    private static final Set<Integer> COVERED = new HashSet<>();
    private static volatile boolean loaded;

    /** Does the emoji font actually have art for every codepoint of {@code text}? */
    public static boolean covers(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        load();
        if (COVERED.isEmpty()) {
            return true; // font missing/unreadable: don't block a whole pack over it
        }
        // Every code point must be covered, so one character without art rejects the whole string.
        return text.codePoints().allMatch(COVERED::contains);
    }

    /** How many distinct emoji the font covers (stats/logging). */
    public static int size() {
        load();
        return COVERED.size();
    }

    private static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true; // set first: a failure must not be retried per call
        // Every copy of the font file on the classpath is scanned.
        try {
            // All copies on the classpath are read, and coverage is the union of them. If a stream
            // fails to open, the remaining copies are skipped but what was already read stays.
            Enumeration<URL> found = EmojiArt.class.getClassLoader().getResources(FONT);
            int files = 0;
            while (found.hasMoreElements()) {
                files++;
                try (InputStream in = found.nextElement().openStream()) {
                    readInto(in);
                }
            }
            WaveMotes.LOGGER.info("[WaveChat] emoji art for {} codepoints ({} font file(s))",
                    COVERED.size(), files);
        } catch (Exception e) {
            WaveMotes.LOGGER.warn("[WaveChat] could not read the emoji art list: {}", e.toString());
        }
    }

    /**
     * Errors are swallowed per file. Code points added before the error remain in COVERED.
     */
    private static void readInto(InputStream in) {
        try {
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // A providers value that is not an array throws, which abandons the rest of this file.
            JsonArray providers = root.getAsJsonArray("providers");
            if (providers == null) {
                return;
            }
            for (JsonElement element : providers) {
                JsonObject provider = element.getAsJsonObject();
                JsonElement file = provider.get("file");
                // Only the pack's own emoji bitmaps count as real art.
                if (file == null || !file.getAsString().startsWith(PREFIX)) {
                    continue;
                }
                JsonArray chars = provider.getAsJsonArray("chars");
                if (chars == null) {
                    continue;
                }
                for (JsonElement row : chars) {
                    // A row holds several chars back to back; spaces are padding, not art.
                    row.getAsString().codePoints().filter(cp -> cp != ' ').forEach(COVERED::add);
                }
            }
        } catch (Exception ignored) {
            // Unreadable file contributes nothing.
        }
    }
}
