package xyz.melvator.wavemotes.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import xyz.melvator.wavemotes.WaveMotes;

/**
 * The server owner's settings, from {@code config/wavechat/wavechat-server.json}. A missing file
 * is written with the defaults; a missing or wrong field keeps its default.
 *
 * @param hub                  legacy hub address announced to clients, "" for none (at most 512
 *                             chars)
 * @param checkReplies         defuse quoted replies of things nobody said
 * @param expandShortcodes     turn {@code :name:} into emote glyphs for everyone
 * @param maxEmotes            most shortcodes expanded per message (0..64)
 * @param nativeRelay          run the shared-channel relay when paired with a hub
 * @param nativeCaptureChannel hub channel game chat is captured into, "" for none
 */
public record ServerConfig(String hub, boolean checkReplies, boolean expandShortcodes, int maxEmotes,
        boolean nativeRelay, String nativeCaptureChannel) {
    private static final String FILE = "wavechat-server.json";

    public static final ServerConfig DEFAULTS = new ServerConfig("", true, true, 16, true, "");

    public static ServerConfig load(Path configDir) {
        Path file = configDir.resolve(FILE);
        if (!Files.exists(file)) {
            write(file, DEFAULTS);
            return DEFAULTS;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException invalid) {
            WaveMotes.LOGGER.warn("[WaveChat] {} is not valid JSON; using the defaults", file);
            return DEFAULTS;
        }
        String hub = text(root, "hub", DEFAULTS.hub);
        // The announcement payload cannot carry a longer address.
        if (hub.length() > HubAnnouncement.MAX) {
            WaveMotes.LOGGER.warn("[WaveChat] hub address is longer than {} characters; not announced", HubAnnouncement.MAX);
            hub = "";
        }
        String channel = text(root, "native_capture_channel", DEFAULTS.nativeCaptureChannel);
        if (!channel.isEmpty() && !channel.matches("[A-Za-z0-9_.:-]{1,128}")) {
            WaveMotes.LOGGER.warn("[WaveChat] native_capture_channel is not a channel id; chat is not captured");
            channel = "";
        }
        int emotes = DEFAULTS.maxEmotes;
        JsonElement max = root.get("max_emotes");
        if (max != null && max.isJsonPrimitive() && max.getAsJsonPrimitive().isNumber()) {
            emotes = Math.clamp(max.getAsLong(), 0, 64);
        }
        return new ServerConfig(hub,
                flag(root, "check_replies", DEFAULTS.checkReplies),
                flag(root, "expand_shortcodes", DEFAULTS.expandShortcodes),
                emotes,
                flag(root, "native_relay", DEFAULTS.nativeRelay),
                channel);
    }

    private static void write(Path file, ServerConfig config) {
        JsonObject root = new JsonObject();
        root.addProperty("hub", config.hub);
        root.addProperty("check_replies", config.checkReplies);
        root.addProperty("expand_shortcodes", config.expandShortcodes);
        root.addProperty("max_emotes", config.maxEmotes);
        root.addProperty("native_relay", config.nativeRelay);
        root.addProperty("native_capture_channel", config.nativeCaptureChannel);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
        } catch (IOException unwritable) {
            WaveMotes.LOGGER.warn("[WaveChat] could not write the default {}", file);
        }
    }

    private static String text(JsonObject root, String name, String fallback) {
        JsonElement item = root.get(name);
        return item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()
                ? item.getAsString().trim() : fallback;
    }

    private static boolean flag(JsonObject root, String name, boolean fallback) {
        JsonElement item = root.get(name);
        return item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isBoolean()
                ? item.getAsBoolean() : fallback;
    }
}
