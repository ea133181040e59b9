/*
 * Holds the client's preferences as public fields that Gson reads from and writes to one
 * pretty-printed UTF-8 JSON file at WaveChatPaths.config(). get() loads lazily into one static
 * instance, and load() replaces that instance and then repairs it: null collections are recreated,
 * maps are rebuilt with case-insensitive ordering, blank URLs and out-of-range numbers fall back
 * to defaults, and mode strings are checked against fixed sets. A missing file is created with
 * defaults on first load. save() writes the current instance back, and failures to read or write
 * are logged, not thrown.
 */
package xyz.melvator.wavemotes.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.WaveMotes;

/** Saved preferences with their defaults, cleaned up after loading. */
@Environment(EnvType.CLIENT)
public final class WaveMotesConfig {

	public boolean ownChatEnabled = true;
	public String musicSearchEngine = "AUTO";

	private static final String DEFAULT_MANIFEST_URL = "https://api.chatmod.example/v1/emotes/manifest.json";
	private static final String DEFAULT_MEDIA_URL = "https://api.chatmod.example/v1/media/";
	public static final String DEFAULT_MUSIC_URL = "https://api.chatmod.example/v1/music/";
	private static final String DEFAULT_UPLOAD_URL = "https://api.chatmod.example/v1/upload";
	private static final String DEFAULT_UPDATE_URL = "https://dl.chatmod.example/dl/client-latest.json";
	public static final String DEFAULT_NOTIFICATION_SOUND = "minecraft:block.note_block.pling";
	public static final int DEFAULT_NOTIFICATION_SEMITONE = 3;
	public static final int DEFAULT_NOTIFICATION_VOLUME = 80;

	public static String defaultMediaUrl() {
		return DEFAULT_MEDIA_URL;
	}

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = WaveChatPaths.config();

	public String serverScope = "listed";

	/**
	 * load() adds the default servers back on every load, so removing one from this set lasts only
	 * until the next load.
	 */
	public java.util.Set<String> enabledServers = WaveChatScope.defaultServers();

	public java.util.Set<String> promptedServers = new java.util.TreeSet<>();
	public boolean builtinEmotesEnabled = true;
	public boolean discordNativeEnabled = false;

	public java.util.Set<String> enabledNativeEmotes = new java.util.TreeSet<>();

	/**
	 * The case-insensitive comparator is not stored in the JSON, so load() copies any map that
	 * Gson returns as a non-TreeMap into a fresh case-insensitive one.
	 */
	public java.util.Map<String, String> savedExternalEmotes = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	public boolean dynamicEmotesEnabled = true;
	public String manifestUrl = DEFAULT_MANIFEST_URL;

	public java.util.Map<String, String> hubs = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	public boolean uploadEnabled = true;
	public String uploadUrl = DEFAULT_UPLOAD_URL;

	public boolean updateCheckEnabled = true;
	public String updateUrl = DEFAULT_UPDATE_URL;
	public boolean updateBlockOutdated = false;

	public boolean animatedEmotesEnabled = true;
	public boolean chatMediaEnabled = true;
	public boolean richTagsEnabled = true;
	public String chatLinksMode = "all";

	public boolean notificationSoundAlwaysAudible = false;
	public String notificationSoundId = DEFAULT_NOTIFICATION_SOUND;
	public int notificationSoundSemitone = DEFAULT_NOTIFICATION_SEMITONE;
	public int notificationSoundVolume = DEFAULT_NOTIFICATION_VOLUME;

	public boolean chatFromInventory = false;

	public boolean signEmotesEnabled = true;

	/**
	 * Read only by load(), and only when screenshotUiMode is null, to pick "auto" or "off".
	 */
	@Deprecated
	public boolean shotPromptEnabled = true;

	/**
	 * Null means no mode has been chosen yet; load() always replaces it with one of "auto",
	 * "wavechat" or "off".
	 */
	public String screenshotUiMode = null;

	public String shelfMode = null;
	public String mediaBaseUrl = DEFAULT_MEDIA_URL;
	public String musicBaseUrl = DEFAULT_MUSIC_URL;
	public String ytdlpPath = "";

	public boolean musicHudEnabled = true;
	public double musicHudX = 0.005;
	public double musicHudY = 0.012;
	public int musicHudOpacity = 100;
	public boolean musicHudHintShown = false;

	public int mediaScalePercent = 100;
	public int mediaMaxLines = 10;

	public java.util.Map<String, String> mediaImageOverrides = new java.util.TreeMap<>();
	public int mediaCacheSize = 60;
	public int mediaCacheMb = 192;
	public double mediaMaxMegapixels = 4.0;
	public int mediaMaxKb = 8192;
	public int mediaMaxPixels = 1280;
	public int mediaMaxFrames = 120;

	/**
	 * Static, so Gson neither writes nor reads it. Each load() replaces it wholesale.
	 */
	private static WaveMotesConfig instance;

	public static String defaultUpdateUrl() {
		return DEFAULT_UPDATE_URL;
	}

	public static WaveMotesConfig get() {
		if (instance == null)
			load();
		return instance;
	}

	/**
	 * Builds a new instance on every call, so unsaved changes made through get() are lost if this
	 * runs again.
	 */
	public static void load() {
		try {
			if (Files.exists(PATH)) {
				try (Reader r = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
					// Gson fills the fields that appear in the JSON and leaves the rest at their
					// initial values. A JSON null still overwrites a field, which is why the
					// repairs below are needed.
					WaveMotesConfig c = GSON.fromJson(r, WaveMotesConfig.class);
					// fromJson yields null for an empty file, which is then treated as a missing
					// config.
					instance = c != null ? c : new WaveMotesConfig();
				}
			} else {
				instance = new WaveMotesConfig();
				// Writes the defaults at once, so the file exists for later loads.
				instance.save();
			}
		} catch (Exception e) {
			WaveMotes.LOGGER.error("[WaveChat] could not read the config, using defaults", e);
			// The unreadable file is left on disk until the next save() overwrites it.
			instance = new WaveMotesConfig();
		}

		if (instance.enabledNativeEmotes == null) {
			instance.enabledNativeEmotes = new java.util.TreeSet<>();
		}
		if (instance.savedExternalEmotes == null) {
			instance.savedExternalEmotes = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		} else if (!(instance.savedExternalEmotes instanceof java.util.TreeMap)) {
			java.util.Map<String, String> saved = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			saved.putAll(instance.savedExternalEmotes);
			instance.savedExternalEmotes = saved;
		}
		if (instance.hubs != null && !(instance.hubs instanceof java.util.TreeMap)) {
			java.util.Map<String, String> hubs = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			hubs.putAll(instance.hubs);
			instance.hubs = hubs;
		}
		if (instance.manifestUrl == null || instance.manifestUrl.isBlank()) {
			instance.manifestUrl = DEFAULT_MANIFEST_URL;
		}
		if (instance.musicBaseUrl == null || instance.musicBaseUrl.isBlank()) {
			instance.musicBaseUrl = DEFAULT_MUSIC_URL;
		}
		if (instance.mediaBaseUrl == null || instance.mediaBaseUrl.isBlank()) {
			instance.mediaBaseUrl = DEFAULT_MEDIA_URL;
		}
		// Anything outside 50 to 200 resets to 100; 250 becomes 100, while 50 and 200 are kept.
		if (instance.mediaScalePercent < 50 || instance.mediaScalePercent > 200) {
			instance.mediaScalePercent = 100;
		}
		if (instance.mediaMaxLines < 1) {
			instance.mediaMaxLines = 10;
		}
		if (instance.mediaImageOverrides == null) {
			instance.mediaImageOverrides = new java.util.TreeMap<>();
		} else if (!(instance.mediaImageOverrides instanceof java.util.TreeMap)) {

			// A naturally ordered TreeMap cannot take a null key, so entries with a null key or a
			// null value are dropped while copying.
			java.util.Map<String, String> overrides = new java.util.TreeMap<>();
			instance.mediaImageOverrides.forEach((id, value) -> {
				if (id != null && value != null) {
					overrides.put(id, value);
				}
			});
			instance.mediaImageOverrides = overrides;
		}
		// These limits set only a floor. A value below it resets to its default, so a mediaMaxKb
		// of 32 becomes 8192, but large values pass unchanged.
		if (instance.mediaCacheSize < 4) {
			instance.mediaCacheSize = 60;
		}
		if (instance.mediaMaxKb < 64) {
			instance.mediaMaxKb = 8192;
		}
		if (instance.mediaMaxPixels < 16) {
			instance.mediaMaxPixels = 1280;
		}
		if (instance.mediaMaxFrames < 1) {
			instance.mediaMaxFrames = 120;
		}
		if (instance.mediaCacheMb < 16) {
			instance.mediaCacheMb = 192;
		}
		if (instance.mediaMaxMegapixels < 0.25) {
			instance.mediaMaxMegapixels = 4.0;
		}
		if (instance.notificationSoundId == null
				|| net.minecraft.class_2960.method_12829(instance.notificationSoundId) == null) {
			instance.notificationSoundId = DEFAULT_NOTIFICATION_SOUND;
		}
		// Clamps the semitone to -12 through 12 and the volume to 0 through 100; 15 becomes 12 and
		// 150 becomes 100.
		instance.notificationSoundSemitone = Math.max(-12, Math.min(12, instance.notificationSoundSemitone));
		instance.notificationSoundVolume = Math.max(0, Math.min(100, instance.notificationSoundVolume));

		if (instance.screenshotUiMode == null) {
			// Derives the mode from the deprecated flag, so a file where the flag is false and the
			// mode is missing gets "off".
			instance.screenshotUiMode = instance.shotPromptEnabled ? "auto" : "off";
		}
		// The mode cannot be null here, which matters because Set.of rejects contains(null). An
		// unknown mode such as "manual" becomes "auto".
		if (!java.util.Set.of("auto", "wavechat", "off").contains(instance.screenshotUiMode)) {
			instance.screenshotUiMode = "auto";
		}
		// The null test must come first, since Set.of throws on contains(null).
		if (instance.chatLinksMode == null || !java.util.Set.of("all", "minewave", "off")
				.contains(instance.chatLinksMode)) {
			instance.chatLinksMode = "all";
		}

		if (instance.serverScope == null
				|| !java.util.Set.of("listed", "everywhere").contains(instance.serverScope)) {
			instance.serverScope = "listed";
		}
		if (instance.promptedServers == null) {
			instance.promptedServers = new java.util.TreeSet<>();
		}

		if (instance.enabledServers == null) {
			instance.enabledServers = WaveChatScope.defaultServers();
		} else {
			// Requires a mutable set, since it merges the defaults into whatever the file held.
			instance.enabledServers.addAll(WaveChatScope.defaultServers());
		}

		if (instance.shelfMode == null
				|| !java.util.Set.of("always", "pause", "off").contains(instance.shelfMode)) {
			instance.shelfMode = "always";
		}
	}

	/**
	 * Returns false when uploads are off, the mode is "off" or WaveChatScope is inactive.
	 * "wavechat" then forces it on, and "auto" turns it on only when neither mod id checked by
	 * essentialLoaded() is present.
	 */
	public boolean screenshotUiEnabled() {
		if (!uploadEnabled || "off".equals(screenshotUiMode) || !WaveChatScope.active())
			return false;
		if ("wavechat".equals(screenshotUiMode))
			return true;
		return !essentialLoaded();
	}

	public static boolean essentialLoaded() {
		try {
			var loader = net.fabricmc.loader.api.FabricLoader.getInstance();
			return loader.isModLoaded("essential") || loader.isModLoaded("essential-container");
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Writes every non-static field, including the deprecated one. It creates the parent folders
	 * first so the first save works on a fresh install.
	 */
	public void save() {
		try {
			Files.createDirectories(PATH.getParent());
			try (Writer w = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
				GSON.toJson(this, w);
			}
		} catch (Exception e) {
			WaveMotes.LOGGER.error("[WaveChat] could not save the config", e);
		}
	}

}
