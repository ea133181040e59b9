package xyz.melvator.wavemotes.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.WaveMotes;

/**
 * Every emote the client knows by shortcode: the built-in glyphs of the jar's emotes.json, the
 * server's synced (dynamic) glyphs, Discord's emoji names (those the emoji font draws) and the
 * player's saved external emotes. It expands {@code :name:} and feeds the suggestions and picker.
 */
@Environment(EnvType.CLIENT)
public final class EmoteCatalog {

    private EmoteCatalog() {}

    /**
     * Same name rule as the server's expander. The closing colon is only looked at, so after an
     * unknown name it can still open the next shortcode: in ":x:skull:" the skull is found.
     */
    private static final Pattern SHORTCODE = Pattern.compile(":([A-Za-z0-9_+-]{1,32})(?=:)");
    private static final String SAVED = "[dmo:";

    /** name → glyph, in file order; lookups fall back to the lower-case name. */
    private static volatile Map<String, String> builtin = Map.of();
    private static volatile Map<String, String> dynamic = Map.of();
    /** Lower-case Discord emoji name → emoji. */
    private static volatile Map<String, String> discord = Map.of();
    private static volatile Set<Integer> embedded = Set.of();
    private static volatile List<String> builtinOrder = List.of();
    /**
     * One emote as offered to the player: what is inserted for it, and whether it is a saved
     * external emote (inserted as {@code :name:[dmo:<file>]}, the shortcode naming the image).
     */
    @Environment(EnvType.CLIENT)
    public record Entry(String name, String insert, boolean saved) {
        /** The saved emote's file ({@code <digits>.png|gif}), or null for a glyph. */
        public String savedExternalFile() {
            int at = saved ? insert.indexOf(SAVED) : -1;
            return at < 0 ? null : insert.substring(at + SAVED.length(), insert.length() - 1);
        }
    }

    /**
     * Reads /assets/wavechat/emotes.json: {@code "emotes"} maps a name to a code point (as the
     * server reads it), and the optional {@code "discord"} maps a Discord emoji name to its emoji.
     */
    public static void load() {
        Map<String, String> glyphs = new LinkedHashMap<>();
        Map<String, String> emoji = new LinkedHashMap<>();
        Set<Integer> codepoints = new LinkedHashSet<>();
        try (InputStream in = EmoteCatalog.class.getResourceAsStream("/assets/wavechat/emotes.json")) {
            if (in == null) throw new java.io.FileNotFoundException("no emotes.json in the jar");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject emotes = root.getAsJsonObject("emotes");
            if (emotes != null) for (var e : emotes.entrySet()) {
                int cp = e.getValue().getAsInt();
                glyphs.put(e.getKey(), new String(Character.toChars(cp)));
                codepoints.add(cp);
            }
            JsonObject names = root.getAsJsonObject("discord");
            // Only emoji the bundled font has art for are offered.
            if (names != null) for (var e : names.entrySet()) {
                String value = e.getValue().getAsString();
                if (EmojiArt.covers(value)) emoji.put(e.getKey().toLowerCase(Locale.ROOT), value);
            }
        } catch (Exception bad) {
            // What was read before the error is kept.
            WaveMotes.LOGGER.warn("[WaveChat] could not read the emotes: {}", bad.toString());
        }
        builtin = Collections.unmodifiableMap(glyphs);
        builtinOrder = List.copyOf(glyphs.keySet());
        discord = Collections.unmodifiableMap(emoji);
        embedded = Set.copyOf(codepoints);
        WaveMotes.LOGGER.info("[WaveChat] {} built-in emotes, {} Discord emoji", builtin.size(), discord.size());
    }

    /** Built-in emote names, in file order. */
    public static List<String> builtinNames() {
        return builtinOrder;
    }

    /** The glyph of a built-in emote, or null. */
    public static String builtinInsert(String name) {
        return find(builtin, name);
    }

    /** Code points the jar's font already draws, so a sync never downloads them. */
    public static Set<Integer> embeddedCodepoints() {
        return embedded;
    }

    /** Adds (or re-points) the server's emote names; a later code point for a name wins. */
    public static synchronized void mergeDynamic(Map<String, Integer> names) {
        Map<String, String> merged = new LinkedHashMap<>(dynamic);
        names.forEach((name, cp) -> merged.put(name, new String(Character.toChars(cp))));
        dynamic = Collections.unmodifiableMap(merged);
    }

    /** Whether Discord has an emoji by that name (that the font draws). */
    public static boolean discordHas(String name) {
        return discordInsert(name) != null;
    }

    /** The emoji of a Discord emoji name, or null. */
    public static String discordInsert(String name) {
        return name == null ? null : discord.get(name.toLowerCase(Locale.ROOT));
    }

    /** Every Discord emoji whose name contains {@code filter}, whether or not it is enabled. */
    public static List<Entry> discordAll(String filter) {
        String f = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        for (var e : discord.entrySet()) {
            if (e.getKey().contains(f)) out.add(new Entry(e.getKey(), e.getValue(), false));
        }
        return out;
    }

    /**
     * The enabled emotes whose name contains {@code prefix} (any case): those starting with it
     * first, each group in catalog order (built-in, server, Discord, saved), one entry per name.
     */
    public static List<Entry> matching(String prefix) {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        Map<String, Entry> all = new LinkedHashMap<>();
        if (cfg.builtinEmotesEnabled) for (String name : builtinOrder) all.putIfAbsent(key(name), new Entry(name, builtin.get(name), false));
        if (cfg.dynamicEmotesEnabled) dynamic.forEach((name, glyph) -> all.putIfAbsent(key(name), new Entry(name, glyph, false)));
        discord.forEach((name, emoji) -> {
            if (cfg.discordNativeEnabled || cfg.enabledNativeEmotes.contains(name)) all.putIfAbsent(name, new Entry(name, emoji, false));
        });
        cfg.savedExternalEmotes.forEach((name, file) -> all.putIfAbsent(key(name), new Entry(name, ":" + name + ":" + SAVED + file + "]", true)));
        List<Entry> first = new ArrayList<>(), rest = new ArrayList<>();
        for (Entry e : all.values()) {
            String name = key(e.name());
            if (name.startsWith(p)) first.add(e);
            else if (name.contains(p)) rest.add(e);
        }
        first.addAll(rest);
        return first;
    }

    /** Shortcodes of the glyph emotes (built-in and server), for text outside the chat (books). */
    public static String expandShortcodes(String text) {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        return expand(text, cfg.builtinEmotesEnabled, cfg.dynamicEmotesEnabled, false, Set.of(), false);
    }

    /**
     * Shortcodes of the glyph emotes (when {@code emotes}) and of Discord emoji (all of them, or
     * only the names in {@code discordAllowed}), whatever the settings say.
     */
    public static String expandShortcodes(String text, boolean emotes, boolean discordAll, Set<String> discordAllowed) {
        return expand(text, emotes, emotes, discordAll, discordAllowed, false);
    }

    /** The shortcodes the settings enable: glyph emotes and Discord emoji (private messages). */
    public static String expandChatShortcodes(String text) {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        return expand(text, cfg.builtinEmotesEnabled, cfg.dynamicEmotesEnabled,
                cfg.discordNativeEnabled, cfg.enabledNativeEmotes, false);
    }

    /**
     * Chat about to be sent: as {@link #expandChatShortcodes}, and a saved external emote's
     * shortcode gains its {@code [dmo:<file>]} token. Running it twice changes nothing more.
     */
    public static String expandOutgoing(String text) {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        return expand(text, cfg.builtinEmotesEnabled, cfg.dynamicEmotesEnabled,
                cfg.discordNativeEnabled, cfg.enabledNativeEmotes, true);
    }

    private static String expand(String text, boolean builtins, boolean dynamics, boolean discordAll,
            Set<String> discordAllowed, boolean saved) {
        if (text == null || text.indexOf(':') < 0) return text;
        Matcher m = SHORTCODE.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        int last = 0;
        int from = 0;
        while (from < text.length() && m.find(from)) {
            String name = m.group(1);
            int after = m.end() + 1;
            from = m.end();
            // A shortcode right before a saved emote's token names that emote: left as it is.
            if (text.startsWith(SAVED, after)) continue;
            String glyph = builtins ? find(builtin, name) : null;
            if (glyph == null && dynamics) glyph = find(dynamic, name);
            if (glyph == null && (discordAll || discordAllowed.contains(key(name)))) glyph = discordInsert(name);
            if (glyph == null && saved) {
                String file = WaveMotesConfig.get().savedExternalEmotes.get(name);
                if (file != null) glyph = ":" + name + ":" + SAVED + file + "]";
            }
            if (glyph == null) continue;
            out.append(text, last, m.start()).append(glyph);
            last = after;
            from = after;
        }
        return last == 0 ? text : out.append(text, last, text.length()).toString();
    }

    private static String find(Map<String, String> glyphs, String name) {
        if (name == null) return null;
        String glyph = glyphs.get(name);
        if (glyph != null) return glyph;
        for (var e : glyphs.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
