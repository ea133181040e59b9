/*
 * Keeps the most recent media ids newest first, loaded once from recent.json and written back only
 * after a change. Every public method except token is synchronized on the class, and together they
 * share the list and the loaded and dirty flags. seen and all call load first. saveIfDirty does
 * not, but it writes nothing until seen has set dirty. token turns an item back into its chat
 * token.
 */
package xyz.melvator.wavemotes.client.media;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatPaths;

/**
 * Recently seen media ids, persisted to {@code recent.json} in the WaveChat folder.
 * Holds the last {@value #MAX} ids, newest first.
 */
@Environment(EnvType.CLIENT)
public final class RecentMedia {

    /**
     * Enforced only when a new id is inserted. A longer list read from disk is kept as it is.
     */
    private static final int MAX = 60;

    private RecentMedia() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** One recorded media id with its size and last-seen time. */
    @Environment(EnvType.CLIENT)
    public record Item(String id, int width, int height, long seen) {}

    /**
     * Index 0 is the most recently seen item.
     */
    private static final List<Item> ITEMS = new ArrayList<>();
    /**
     * Set before reading, so a missing or unreadable file is never retried.
     */
    private static boolean loaded;
    /**
     * Set by every change made in seen and cleared only after a successful write.
     */
    private static boolean dirty;

    /**
     * Any Throwable while resolving the folder becomes null, which load and saveIfDirty treat as
     * nothing to do.
     */
    private static Path file() {
        try {
            return WaveChatPaths.root().resolve("recent.json");
        } catch (Throwable e) {
            return null; // no WaveChat folder available
        }
    }

    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        Path p = file();
        if (p == null || !Files.isRegularFile(p)) {
            return;
        }
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            List<Item> read = GSON.fromJson(r, new TypeToken<List<Item>>() {}.getType());
            if (read != null) {
                for (Item i : read) {
                    // Drops null entries, missing ids and non-positive sizes. Duplicate ids in the
                    // file are kept.
                    if (i != null && i.id() != null && i.width() > 0 && i.height() > 0) ITEMS.add(i);
                }
            }
        } catch (Exception e) {
            // Parsing fails before the loop runs, so the list stays empty while loaded stays true.
            WaveMotes.LOGGER.warn("[WaveChat] unreadable recents: {}", e.toString());
        }
    }

    /** Records an id as just seen/used (bumps it to the top, caps the list). */
    public static synchronized void seen(String id, int width, int height) {
        load();
        long now = System.currentTimeMillis();
        for (int i = 0; i < ITEMS.size(); i++) {
            if (ITEMS.get(i).id().equals(id)) {
                // A known id keeps its stored width and height and ignores the new ones. Only its
                // time is refreshed and it moves to index 0, so the size never changes.
                Item old = ITEMS.remove(i);
                ITEMS.add(0, new Item(old.id(), old.width(), old.height(), now));
                dirty = true;
                return;
            }
        }
        // A new id goes to the front and the oldest items are cut from the tail. Inserting a 61st
        // id drops the last one.
        ITEMS.add(0, new Item(id, width, height, now));
        while (ITEMS.size() > MAX) ITEMS.remove(ITEMS.size() - 1);
        dirty = true;
    }

    /** A snapshot of the recents, newest first. */
    public static synchronized List<Item> all() {
        load();
        // A copy, so later calls to seen never change a snapshot the caller already holds.
        return Collections.unmodifiableList(new ArrayList<>(ITEMS));
    }

    /** Persists if dirty. */
    public static synchronized void saveIfDirty() {
        if (!dirty) return;
        try {
            Path p = file();
            if (p == null) return;
            Files.createDirectories(p.getParent());
            try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
                GSON.toJson(ITEMS, w);
            }
            // Left set if the write throws, so the next call tries again.
            dirty = false;
        } catch (Exception e) {
            WaveMotes.LOGGER.warn("[WaveChat] could not save the recents: {}", e.toString());
        }
    }

    /** Serializes an item back to its chat token. */
    public static String token(Item item) {
        // Example: Item("abc", 320, 240, t) gives "[img:abc:320x240]".
        return "[img:" + item.id() + ":" + item.width() + "x" + item.height() + "]";
    }
}
