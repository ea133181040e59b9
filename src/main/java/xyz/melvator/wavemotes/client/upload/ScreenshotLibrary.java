/*
 * Keeps two sets of screenshot paths, favourites and uploads, in a JSON file beside the other
 * WaveChat data. Every public method is synchronized and calls load() first, so the shared static
 * data is read from disk once per process and then served from memory. Each change rewrites the
 * whole file through save(). A missing file triggers a one-time carry-over of favourites from the
 * older file, and read or write errors are only logged, leaving empty sets.
 */
package xyz.melvator.wavemotes.client.upload;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatPaths;

/**
 * User-local state for the screenshot library: favourites and uploaded screenshots.
 * Persisted as {@code screenshot-library.json} in the WaveChat root directory.
 */
@Environment(EnvType.CLIENT)
public final class ScreenshotLibrary {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type SET_TYPE = new TypeToken<Set<String>>() {}.getType();
    private static final Path FILE = WaveChatPaths.root().resolve("screenshot-library.json");
    private static Data data;

    private ScreenshotLibrary() {}

    public static synchronized boolean isFavorite(Path screenshot) {
        load();
        return data.favorites.contains(key(screenshot));
    }

    public static synchronized boolean isUploaded(Path screenshot) {
        load();
        return data.uploads.contains(key(screenshot));
    }

    /** @return the new favourite state. */
    public static synchronized boolean toggleFavorite(Path screenshot) {
        load();
        String key = key(screenshot);
        boolean favorite;
        // Set.remove returns true only if the key was present, so this one call both tests and
        // clears the favourite.
        if (data.favorites.remove(key)) favorite = false;
        else { data.favorites.add(key); favorite = true; }
        save();
        return favorite;
    }

    public static synchronized void markUploaded(Path screenshot) {
        load();
        // add returns false for a key already present, so a repeated mark does not rewrite the
        // file.
        if (data.uploads.add(key(screenshot))) save();
    }

    private static void load() {
        // Once set, data is never reloaded, so edits made to the file while the game runs are not
        // seen.
        if (data != null) return;
        // Assigned before reading, so the migration and any read failure still work on a non-null
        // empty Data.
        data = new Data();
        try {
            if (!Files.isRegularFile(FILE)) {
                migrateOldFavorites();
                return;
            }
            try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                Data loaded = GSON.fromJson(r, Data.class);
                if (loaded != null) data = loaded;
            }
        } catch (Exception e) {
            WaveMotes.LOGGER.warn("[WaveChat] could not read the screenshot library: {}", e.toString());
        }
        // Gson leaves a field null when the JSON holds an explicit null, which would make later
        // contains or add throw.
        if (data.favorites == null) data.favorites = new HashSet<>();
        if (data.uploads == null) data.uploads = new HashSet<>();
    }

    /**
     * When there is no library file yet, carries favourites over from the older
     * {@code screenshot-favorites.json} beside it.
     */
    private static void migrateOldFavorites() {
        Path old = FILE.resolveSibling("screenshot-favorites.json");
        if (!Files.isRegularFile(old)) return;
        try (Reader r = Files.newBufferedReader(old, StandardCharsets.UTF_8)) {
            Set<String> favorites = GSON.fromJson(r, SET_TYPE);
            if (favorites != null) {
                data.favorites.addAll(favorites);
                // Writing the new file means later loads find it and skip this migration.
                save();
            }
        } catch (Exception e) {
            WaveMotes.LOGGER.warn("[WaveChat] could not migrate favourites: {}", e.toString());
        }
    }

    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer w = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) { GSON.toJson(data, w); }
        } catch (Exception e) {
            WaveMotes.LOGGER.warn("[WaveChat] could not save the screenshot library: {}", e.toString());
        }
    }

    private static String key(Path screenshot) {
        // Relative and dotted paths collapse to one key, so shots/../shots/a.png and shots/a.png
        // match.
        return screenshot.toAbsolutePath().normalize().toString();
    }

    @Environment(EnvType.CLIENT)
    private static final class Data {
        Set<String> favorites = new HashSet<>();
        Set<String> uploads = new HashSet<>();
    }
}
