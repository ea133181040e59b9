package xyz.melvator.wavemotes.client.music;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3419;

import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * What is playing now, and where in the track it is.
 */
@Environment(EnvType.CLIENT)
public final class MusicPlayer {

    /** How far one nudge moves the track, in seconds. */
    public static final double NUDGE_SECONDS = 10.0;

    private MusicPlayer() {}

    /**
     * Fields are volatile because tick and the HUD read them without the lock; the methods that
     * change them are synchronized.
     */
    private static volatile MusicStream current;
    private static volatile float volume = 0.7f;
    /** Length in seconds, so we know when this track is over. */
    private static volatile double length;
    /** What is sounding now, so we know when it changes. */
    private static volatile Track track;
    /**
     * Where the current track's bytes come from, kept so the stream can be
     * recreated at another point in the track.
     */
    private static volatile java.util.concurrent.Callable<java.io.InputStream> source;

    /**
     * Starts a track from the beginning, keeping the track that is already
     * known.
     */
    public static synchronized void start(java.util.concurrent.Callable<java.io.InputStream> from,
                                          long startedAtEpochMs, double lengthSeconds) {
        // Keeps the current track, so a restart keeps the same identity, queue memory and disc.
        start(from, startedAtEpochMs, lengthSeconds, track);
    }

    /**
     * Starts the given track from the beginning and, the first time, tells the
     * player the card can be moved.
     */
    public static synchronized void start(java.util.concurrent.Callable<java.io.InputStream> from,
                                          long startedAtEpochMs, double lengthSeconds, Track playing) {
        playFrom(from, 0, lengthSeconds, playing);
        sayItCanBeMoved();
    }

    /** The first track ever played tells the player the card can be dragged. */
    private static void sayItCanBeMoved() {
        WaveMotesConfig config =
                WaveMotesConfig.get();
        // A disabled card does not use up the hint, so it shows the first time a track plays with
        // the card on.
        if (config.musicHudHintShown || !config.musicHudEnabled) return;
        config.musicHudHintShown = true;
        // Marked and saved before showing. If the chat is missing when the task runs, the hint is
        // lost and will not come back.
        config.save();
        class_310 mc = class_310.method_1551();
        // The chat message is posted to the game thread, since this may run on another thread.
        mc.execute(() -> {
            if (mc.field_1705 != null) {
                mc.field_1705.method_1743().method_1812(
                        class_2561
                                .method_43471("wavechat.music.hud_hint")
                                .method_27692(class_124.field_1080));
            }
        });
    }

    /**
     * Starts a track from a specific point in it.
     */
    public static synchronized void playFrom(java.util.concurrent.Callable<java.io.InputStream> from,
                                              double fromSeconds, double lengthSeconds, Track playing) {
        playFrom(from, fromSeconds, lengthSeconds, playing, false);
    }

    private static synchronized void playFrom(java.util.concurrent.Callable<java.io.InputStream> from,
                                               double fromSeconds, double lengthSeconds, Track playing, boolean held) {
        // Stopping first means only one stream ever plays.
        stop();
        source = from;
        length = lengthSeconds;
        track = playing;
        // Starting anything releases a queue held after a failure.
        queueHeld = false;
        // A held track starts paused.
        current = held ? MusicStream.playPaused(from, fromSeconds, effectiveVolume())
                : MusicStream.play(from, fromSeconds, effectiveVolume());
        MusicQueue.remember(playing);
        JamPresence.speakNow();
        // Cleared last, once the new stream is in place, so tick sees the hand-off end only when
        // something new plays.
        advancing = false;
    }

    /**
     * Adopts a session another player started, at the moment it has reached
     * since it started.
     */
    public static synchronized void join(java.util.concurrent.Callable<java.io.InputStream> from,
                                         long startedAtEpochMs, double lengthSeconds, Track playing) {
        stop();
        source = from;
        length = lengthSeconds;
        track = playing;
        queueHeld = false;
        advancing = false;
        // The stream works out how far in to start from the session start time.
        current = MusicStream.playSession(from, startedAtEpochMs, effectiveVolume());
        MusicQueue.remember(playing);
    }

    /**
     * Adopts a paused session whose position is already known, starting it
     * paused at that position.
     */
    public static synchronized void joinPaused(java.util.concurrent.Callable<java.io.InputStream> from,
                                               double at, double lengthSeconds, Track playing) {
        stop();
        source = from;
        length = lengthSeconds;
        track = playing;
        queueHeld = false;
        advancing = false;
        // The known position is clamped, so a stale value past the end still lands inside the
        // track.
        current = MusicStream.playPaused(from, clampToTrack(at), effectiveVolume());
        MusicQueue.remember(playing);
    }

    /** What this player is hearing. */
    public static Track track() { return track; }

    /**
     * Moves to another point in the current track.
     */
    public static synchronized void seekTo(double seconds) {
        double target = clampToTrack(seconds);
        // A paused track stays paused at the new point.
        boolean wasPaused = paused();
        // Seeking restarts the stream through playFrom, so it also remembers the track and
        // announces the state again. With no source it does nothing.
        if (source != null) playFrom(source, target, length, track, wasPaused);
    }

    /**
     * Moves a paused stream to another point without resuming it.
     */
    public static synchronized void followPaused(double seconds) {
        if (source == null) return;
        double target = clampToTrack(seconds);
        // Unlike seekTo, this keeps track, length and the queue flags, and announces nothing.
        stop();
        current = MusicStream.playPaused(source, target, effectiveVolume());
    }

    /** Moves the track forward or back by the given number of seconds. */
    public static void nudge(double deltaSeconds) {
        // At 42 s, nudge(10) seeks to 52 s, and clampToTrack limits the result.
        seekTo(position() + deltaSeconds);
    }

    /** Rejoins the same track at a new session start. */
    public static synchronized void followSession(long startedAtEpochMs) {
        if (source == null) return;
        // Reuses the current source, length and track.
        join(source, startedAtEpochMs, length, track);
    }

    /**
     * True while this track is making sound.
     */
    public static boolean isSounding() {
        MusicStream s = current;
        return s != null && s.isSounding();
    }

    /** True while the advance has been handed off: nothing new is allowed yet. */
    private static volatile boolean advancing;
    /** True while the queue is held after a track failed. */
    private static volatile boolean queueHeld;

    /** Applies the volume and moves the queue on when a track ends. Call every tick. */
    public static void tick() {
        MusicStream s = current;
        if (s != null) {
            s.setVolume(effectiveVolume());
            // A track that could not be played holds the queue, and goes back
            // to the head so it is not lost.
            if (s.finished() && s.error() != null && !queueHeld) {
                queueHeld = true;
                advancing = false;
                if (track != null) MusicQueue.pushFront(track);
            }
            // When the track is over, the next one is asked for.
            if (s != handedOverFrom && shouldAdvance(s.completed(), advancing,
                    advancingSince, System.currentTimeMillis())) {
                handedOverFrom = s;    // this stream moves the queue on only once
                if (!JamPresence.room().isEmpty() && MusicQueue.size() == 0) {
                    // In a room with nothing queued, the music just stops.
                    stop();
                    return;
                }
                // Stays true until the next track starts, the fetch gives up, or it fails.
                advancing = true;
                advancingSince = System.currentTimeMillis();
                Track next = MusicQueue.poll();
                if (next != null) MusicService.playNext(next);
                else { stop(); advancing = false; }
            }
        }
    }

    /** When the advance began, and the stream that already moved the queue on. */
    private static volatile long advancingSince;
    private static volatile MusicStream handedOverFrom;

    /**
     * How long an unfinished advance may block the next one.
     */
    public static final long ADVANCE_TIMEOUT_MILLIS = 120_000L;

    public static boolean shouldAdvance(boolean completed, boolean advancing,
                                        long advancingSince, long now) {
        if (!completed) return false;
        // If a track is completed and an advance began 100 s ago, this gives false; at 121 s it
        // gives true.
        return !advancing || now - advancingSince > ADVANCE_TIMEOUT_MILLIS;
    }

    /** The hand-off was given up on; the queue may move again. */
    static void advanceGaveUp() { advancing = false; }

    /**
     * A queued track could not be fetched, so the queue is held instead of
     * silently skipping it.
     */
    static void queueFailed() {
        queueHeld = true;
        advancing = false;
    }

    /** True while the queue is held after a failure. */
    public static boolean queueHeld() { return queueHeld; }

    public static float effectiveVolume() {
        // At volume 0.7 and master 0.5, the stream plays at 0.35.
        return volume * masterVolume();
    }

    /**
     * Minecraft's master volume, read live so moving it in the settings
     * screen takes effect at once.
     */
    private static float masterVolume() {
        try {
            class_310 mc = class_310.method_1551();
            return mc == null ? 1.0f : mc.field_1690.method_1630(
                    class_3419.field_15250);
        } catch (Throwable ignored) {
            // Full volume when the option cannot be read.
            return 1.0f;
        }
    }

    /** Where the track is now, in seconds. */
    public static double position() {
        MusicStream s = current;
        if (s == null) return 0;
        double p = s.positionSeconds();
        // Position never reads past a known length.
        return length > 0 ? Math.min(p, length) : p;
    }

    /** 0.0 to 1.0. */
    public static float progress() {
        double len = length;
        // Unknown or zero length gives 0; otherwise the result is clamped to 0..1.
        return len <= 0 ? 0 : (float) Math.max(0, Math.min(1, position() / len));
    }

    public static double length() { return length; }

    /**
     * The session, named by when it started instead of where it is now.
     */
    public static long sessionEpoch() {
        // At 30 s into the track, this is now minus 30000 ms.
        return System.currentTimeMillis() - (long) (position() * 1000);
    }

    /**
     * Goes to whatever is next in the queue.
     *
     * @return {@code false} when there is nothing left to play
     */
    public static synchronized boolean skip() {
        // An empty queue stops the music and reports false.
        Track next = MusicQueue.poll();
        if (next == null) { stop(); return false; }
        // The advance is marked before stopping, so tick does not start its own advance in
        // between.
        advancing = true;
        advancingSince = System.currentTimeMillis();
        stop();
        MusicService.playNext(next);
        return true;
    }

    /**
     * Restarts the track or, near its start, goes to the previous one.
     */
    public static synchronized void back() {
        // Past the first five seconds, Back restarts this track.
        if (position() > 5) { seekTo(0); return; }
        Track previous = MusicQueue.previous();
        // With no earlier track, Back restarts this one.
        if (previous == null) { seekTo(0); return; }

        Track leaving = track;
        advancing = true;
        advancingSince = System.currentTimeMillis();
        stop();
        // The track we leave goes to the head: jumping back should not erase
        // the song queued next, and Next returns here.
        if (leaving != null) MusicQueue.pushFront(leaving);
        MusicService.playNext(previous);
    }

    /** Whether Back means going back. False at the start of a first track. */
    public static boolean canGoBack() {
        // Mirrors back(): false only with no earlier track and within the first five seconds.
        return MusicQueue.hasPrevious() || position() > 5;
    }

    /**
     * Pauses or resumes the track and lets the others know.
     */
    public static synchronized void togglePause() {
        setPaused(!paused());
        JamPresence.speakNow();
    }

    /**
     * Idempotent: sets the pause state without flipping it.
     */
    public static synchronized void setPaused(boolean paused) {
        MusicStream s = current;
        if (s == null) return;
        // No-op when already in the requested state, so repeated calls never toggle.
        if (s.paused() == paused) return;
        if (!paused) s.resume(); else s.pause();
    }

    public static boolean paused() { MusicStream s = current; return s != null && s.paused(); }

    public static boolean isPlaying() { MusicStream s = current; return s != null && s.isPlaying(); }

    public static String error() { MusicStream s = current; return s == null ? null : s.error(); }

    public static void setVolume(float v) {
        // Clamped to 0..1, so 1.5 becomes 1.
        volume = Math.max(0, Math.min(1, v));
        MusicStream s = current;
        if (s != null) s.setVolume(effectiveVolume());
    }

    public static float volume() { return volume; }

    /**
     * The player stopping the music: cancels any pending download, stops the
     * stream and tells the others.
     */
    public static synchronized void stopByUser() {
        // A pending download is cancelled too, so it cannot start the music again.
        String id = track == null ? "" : MusicService.safeName(track.id());
        // Cancelled before stopping, so a finishing download cannot start the music again.
        MusicService.cancel();
        stop();
        advancing = false;
        advancingSince = 0;
        queueHeld = false;
        // Everyone learns that the music was stopped here.
        JamPresence.stoppedLocally(id);
    }

    /** Stops the current stream. */
    public static synchronized void stop() {
        MusicStream s = current;
        // Only the stream is cleared. Track, length and source stay set, so a later seekTo can
        // restart it.
        if (s != null) { s.stop(); current = null; }
    }

    /** Keeps us inside the track being played. */
    private static double clampToTrack(double seconds) {
        // A seek to the end lands half a second short: 179.5 on a 180 s track. With unknown length
        // there is no upper limit.
        double max = length > 0 ? Math.max(0, length - 0.5) : Double.MAX_VALUE;
        return Math.max(0, Math.min(max, seconds));
    }
}
