package xyz.melvator.wavemotes.client.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatPaths;

/**
 * What plays next and what has played.
 *
 * <p>Two lists. {@code UPCOMING} is the queue of tracks still to play. {@code PLAYED} is what was
 * remembered, newest first, so playback can go back one step: song A, then B, then C → playing C,
 * back gives B, back again gives A.
 */
@Environment(EnvType.CLIENT)
public final class MusicQueue {

    private MusicQueue() {}

    // Synchronized: tracks are handed over from more than one thread.
    private static final java.util.List<Track> UPCOMING =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /** Everything that played, newest first. */
    private static final java.util.List<Track> PLAYED =
            java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /**
     * Cap on PLAYED: once it holds more than this, the oldest entries drop off the end.
     */
    private static final int REMEMBER = 20;

    // ----- history -----

    /** A song played. It goes on the back stack, unless it is already on top. */
    public static void remember(Track track) {
        if (track == null) return;
        synchronized (PLAYED) {
            // Only the top entry is compared, and only by id. A then A keeps one entry, but A, B,
            // A keeps both A's.
            if (!PLAYED.isEmpty() && PLAYED.get(0).id().equals(track.id())) return;
            PLAYED.add(0, track);
            while (PLAYED.size() > REMEMBER) PLAYED.remove(PLAYED.size() - 1);
        }
    }

    /**
     * Back one song, or null when there is nothing to go back to.
     *
     * <p>{@code remember} already put the current track on top — take it off and the next entry is
     * the one before.
     */
    public static Track previous() {
        synchronized (PLAYED) {
            // A single entry is just the current song, so there is nothing behind it.
            if (PLAYED.size() < 2) return null;

            PLAYED.remove(0);

            // The returned entry leaves the stack too, so remembering it again puts it back on top
            // without a duplicate. [C, B, A] gives B and leaves [A].
            return PLAYED.remove(0);
        }
    }

    public static boolean hasPrevious() {
        return PLAYED.size() >= 2;
    }

    // ----- upcoming -----

    /** Play this one first. */
    public static void pushFront(Track track) {
        if (track != null) UPCOMING.add(0, track);
    }

    public static void add(Track track) {
        if (track != null) UPCOMING.add(track);
    }

    public static void addAll(java.util.List<Track> tracks) {
        for (Track t : tracks) add(t);
    }

    /** Swap a resolved track into the queue, if it is still there. */
    public static void resolved(Track original, Track ready) {
        synchronized (UPCOMING) {
            // Matched by identity, not id. A different Track with the same id is left alone, and
            // if the original was already polled nothing changes.
            for (int i = 0; i < UPCOMING.size(); i++) if (UPCOMING.get(i) == original) UPCOMING.set(i, ready);
        }
    }

    /** Take the next track and drop it from the queue. Null when empty. */
    public static Track poll() {
        synchronized (UPCOMING) {
            return UPCOMING.isEmpty() ? null : UPCOMING.remove(0);
        }
    }

    /** Current contents in order. Never the live list. */
    public static java.util.List<Track> upcoming() {
        synchronized (UPCOMING) {
            // Copied under the lock so the copy cannot race a writer; later changes do not show in
            // it.
            return java.util.List.copyOf(UPCOMING);
        }
    }

    public static int size() {
        return UPCOMING.size();
    }

    public static void clear() {
        UPCOMING.clear();
    }

    // -------- persisted across restarts --------

    private static Path file() {
        return WaveChatPaths.root().resolve("queue.json");
    }

    /**
     * Save what is left: the song that is playing first (with its position, so re-playing resumes
     * where it stopped), then everything upcoming.
     */
    public static void persist() {
        save(file());
    }

    /**
     * Everything the last session left behind, back into the queue, along with the position the
     * first song stopped at.
     */
    public static void restore() {
        java.util.List<Track> back = load(file());
        // An empty or unreadable file leaves the current queue and resumeSeconds untouched.
        // Otherwise the queue is replaced, not appended to.
        if (back.isEmpty()) return;
        synchronized (UPCOMING) {
            UPCOMING.clear();

            UPCOMING.addAll(back);
        }

        // The file is read a second time; only the first entry's "at" holds the position.
        resumeSeconds = resumeAt(file());
        WaveMotes.LOGGER.info(
                "[WaveChat] the queue from last time is back: {} song(s)", back.size());
    }

    /** The seconds a re-started first song resumes at, or 0. */
    private static volatile double resumeSeconds;

    public static double resumeSeconds() {
        return resumeSeconds;
    }

    public static void clearResume() {
        resumeSeconds = 0;
    }

    /** Write the playing song and the queue to {@code file}, replacing it atomically where possible. */
    public static void save(Path file) {
        try {
            JsonArray out = new JsonArray();

            Track now = MusicPlayer.track();
            // The current track is only written while MusicPlayer.isPlaying(). Otherwise the file
            // starts with the first upcoming track and holds no position.
            if (now != null && MusicPlayer.isPlaying())
                out.add(toJson(now, MusicPlayer.position()));

            for (Track t : upcoming()) out.add(toJson(t, 0));
            Files.createDirectories(file.getParent());
            // Written beside the target first, so a failed write leaves the old file whole.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, out.toString());
            try {
                Files.move(
                        tmp,
                        file,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException e) {
                // Fallback for file systems without atomic rename; the replace may then not be
                // atomic.
                Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            WaveMotes.LOGGER.debug("[WaveChat] could not save the queue: {}", e.toString());
        }
    }

    /** The saved queue, or empty — a bad or missing file is not an error. */
    public static java.util.List<Track> load(Path file) {
        try {
            if (!Files.isRegularFile(file)) return java.util.List.of();
            JsonArray array =
                    com.google.gson.JsonParser.parseString(Files.readString(file)).getAsJsonArray();
            java.util.List<Track> back = new java.util.ArrayList<>();
            for (JsonElement element : array) {
                // One malformed element throws, and the whole file then loads as empty rather than
                // in part.
                JsonObject t = element.getAsJsonObject();

                back.add(new Track(
                        text(t, "id"),
                        text(t, "title"),
                        text(t, "artist"),
                        text(t, "art").isEmpty() ? null : text(t, "art"),
                        t.has("seconds") ? t.get("seconds").getAsDouble() : 0));
            }
            return back;
        } catch (Exception e) {
            WaveMotes.LOGGER.debug("[WaveChat] could not read the queue: {}", e.toString());
            return java.util.List.of();
        }
    }

    /** Where the first (sounding) song was, in seconds. 0 when there is none. */
    public static double resumeAt(Path file) {
        try {
            JsonArray array =
                    com.google.gson.JsonParser.parseString(Files.readString(file)).getAsJsonArray();
            if (array.isEmpty()) return 0;
            JsonObject first = array.get(0).getAsJsonObject();
            double at = first.has("at") ? first.get("at").getAsDouble() : 0;
            // NaN, infinities and negative values all become 0.
            return Double.isFinite(at) ? Math.max(0, at) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static JsonObject toJson(Track t, double at) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id());
        o.addProperty("title", t.title());
        o.addProperty("artist", t.artist());
        o.addProperty("art", t.artUrl() == null ? "" : t.artUrl());
        o.addProperty("seconds", t.seconds());
        // A position of 0 is left out, and resumeAt reads a missing "at" back as 0.
        if (at > 0) o.addProperty("at", at);
        return o;
    }

    private static String text(JsonObject o, String key) {
        // Missing keys, JSON null, objects and arrays all read as "".
        return o.has(key) && o.get(key).isJsonPrimitive()
                ? o.get(key).getAsString()
                : "";
    }

    public static void remove(int index) {
        synchronized (UPCOMING) {
            if (index < 0 || index >= UPCOMING.size()) return;
            UPCOMING.remove(index);
        }
    }

    /** Move one entry; returns its new index. */
    public static int move(int index, int delta) {
        synchronized (UPCOMING) {
            int target = index + delta;
            // When out of range nothing moves and the clamped index is returned: size 5, index 4,
            // delta +1 gives 4. An empty queue gives 0.
            if (index < 0 || index >= UPCOMING.size() || target < 0 || target >= UPCOMING.size()) return Math.max(
                    0, Math.min(UPCOMING.size() - 1, index));
            Track t = UPCOMING.remove(index);
            UPCOMING.add(target, t);
            return target;
        }
    }
}
