package xyz.melvator.wavemotes.client.music;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.WaveMotes;

/**
 * Gets the next tracks onto disk while the current one is still playing.
 */
@Environment(EnvType.CLIENT)
public final class MusicPrefetch {

    /** How many tracks ahead stay ready. */
    private static final int AHEAD = 2;

    private MusicPrefetch() {}

    /**
     * WORKING allows one download at a time; CHECKING allows one cache check at a time.
     */
    private static final AtomicBoolean WORKING = new AtomicBoolean();
    private static final AtomicBoolean CHECKING = new AtomicBoolean();
    private static volatile Set<String> ready = Set.of();
    private static volatile String working = "";
    /** When a track that just failed may be tried again. */
    private static final Map<String, Long> retryAfter = new ConcurrentHashMap<>();
    private static volatile long checkedAt;

    private static final long CHECK_MILLIS = 1000;

    /**
     * What a track is remembered by. The id alone may be empty, so artist and
     * title are part of it.
     */
    private static String key(Track track) {
        return track.id() + "|" + track.artist() + "|" + track.title();
    }

    /** Whether this upcoming track is already cached. */
    public static boolean ready(String id) { return ready.contains(MusicService.safeName(id)); }

    /** Whatever is being fetched for the queue right now, for the music screen. */
    public static String working() { return working; }

    /** Keeps the cache of the upcoming tracks warm. Call from the music tick. */
    public static void tick() {
        long now = System.currentTimeMillis();
        // Runs at most once per CHECK_MILLIS.
        if (now - checkedAt < CHECK_MILLIS) return;
        checkedAt = now;

        List<Track> upcoming = MusicQueue.upcoming();
        // An empty queue clears the ready set without touching the disk.
        if (upcoming.isEmpty()) { ready = Set.of(); return; }
        // Skipped while the previous check is still running.
        if (!CHECKING.compareAndSet(false, true)) return;

        // Checking the cache touches the disk, so it runs off the game thread.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                Set<String> here = new java.util.HashSet<>();
                for (Track item : upcoming) {
                    if (MusicService.cached(item.id()) != null) {
                        here.add(MusicService.safeName(item.id()));
                    }
                }
                // The set is swapped whole, so readers see either the old one or the new one.
                ready = Set.copyOf(here);

                // Also stays out of the way while MusicService is busy.
                if (WORKING.get() || MusicService.busy()) return; // one download at a time
                // Read again, because the queue may have changed during the disk check.
                List<Track> current = MusicQueue.upcoming();
                for (int i = 0; i < Math.min(AHEAD, current.size()); i++) {
                    Track next = current.get(i);
                    if (ready.contains(MusicService.safeName(next.id()))) continue;
                    // Keyed by id, artist and title, so tracks with empty ids keep separate retry
                    // times.
                    long hold = retryAfter.getOrDefault(key(next), 0L);
                    if (System.currentTimeMillis() < hold) continue;
                    fetch(next);
                    // One fetch per pass; later tracks wait for another tick.
                    return;
                }
            } finally {
                CHECKING.set(false);
            }
        });
    }

    private static void fetch(Track track) {
        // Checked again here, since another pass may have started a fetch in the meantime.
        if (!WORKING.compareAndSet(false, true)) return;
        working = track.title();
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                MusicService.prepare(track);
                // Success clears any earlier wait for this track.
                retryAfter.remove(key(track));
                WaveMotes.LOGGER.debug("[WaveChat] ready ahead of time: {}", track.title());
            } catch (Exception e) {
                // Wait a minute before trying this track again; noted at debug only.
                retryAfter.put(key(track), System.currentTimeMillis() + 60_000);
                WaveMotes.LOGGER.debug("[WaveChat] could not get {} ready: {}", track.id(), e.toString());
            } finally {
                // Reset in finally, so a failed fetch never blocks later ones.
                working = "";
                WORKING.set(false);
            }
        });
    }
}
