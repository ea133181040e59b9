package xyz.melvator.wavemotes.client.music;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4228;

/**
 * Decodes an Ogg stream and plays it through the default audio output.
 *
 * <p>Decoding runs on its own daemon thread. The first line opened is kept as a shared line and
 * reused by the next stream of the same format; a stream that finds it busy opens its own.
 */
@Environment(EnvType.CLIENT)
public final class MusicStream implements AutoCloseable {

    /** How much audio the line buffers, in seconds. */
    private static final double BUFFER_SECONDS = 0.5;

    /** Samples collected before each write to the line. */
    private static final int WRITE_SAMPLES = 4096;

    private final Thread thread;
    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Read by the decode thread on every sample, written by whoever moves the volume.
     */
    private volatile float volume;

    /** Where playback started, in seconds. */
    private volatile double startedAt;

    private volatile SourceDataLine line;

    /** Why the stream failed, or null while it is fine. */
    private volatile String error;

    /** The decode thread has ended, whether the song played out, failed or was stopped. */
    private volatile boolean finished;

    /**
     * When streaming a live session, drop everything older than this wall-clock moment (milliseconds
     * since epoch). 0 plays from the requested position.
     */
    private final long sessionEpoch;

    /**
     * True once the decoder has dropped everything before the start position and audio starts
     * reaching the line.
     */
    private volatile boolean needleDown;

    /**
     * True after the decoder consumed the whole stream. A stopped stream leaves early and does
     * not set this.
     */
    private volatile boolean completed;

    /**
     * True while playback is paused. The decode thread waits on it and the line is stopped, so
     * nothing more reaches the speaker until resume.
     */
    private volatile boolean paused;

    private final Object playback = new Object();

    /**
     * The line's own microsecond clock when this stream took it. The real position is
     * {@link #startedAt} plus what the line played past this point.
     */
    private volatile long baseMicros;

    private MusicStream(Callable<InputStream> source, double fromSeconds, float volume, long startedAtEpochMs) {
        this(source, fromSeconds, volume, startedAtEpochMs, false);
    }

    /** Born already paused — no audio between the line opening and the line stopping. */
    private MusicStream(
            Callable<InputStream> source,
            double fromSeconds,
            float volume,
            long startedAtEpochMs,
            boolean held) {
        // Set before the thread exists, so a held stream never starts its line.
        this.paused = held;

        this.volume = volume;

        this.startedAt = fromSeconds;

        this.sessionEpoch = startedAtEpochMs;

        // Every field the thread reads is assigned before start(), which makes those fields
        // visible to the thread.
        this.thread = new Thread(() -> run(source, fromSeconds), "WaveChat-Music");

        this.thread.setDaemon(true);

        this.thread.start();
    }

    /** Starts playing on a daemon thread. {@code source} is opened there, on demand. */
    public static MusicStream play(Callable<InputStream> source, double fromSeconds, float volume) {
        // A negative start position becomes 0; volume is clamped to 0..1.
        return new MusicStream(source, Math.max(0, fromSeconds), clampVolume(volume), 0);
    }

    /** Opens its line already paused — no audio escapes the speaker between opening and the hold. */
    public static MusicStream playPaused(Callable<InputStream> source, double position, float volume) {
        return new MusicStream(source, Math.max(0, position), clampVolume(volume), 0, true);
    }

    /**
     * Streams a live session: drops everything before the wall-clock moment
     * {@code startedAtEpochMs} and then plays on until the source ends.
     */
    public static MusicStream playSession(Callable<InputStream> source, long startedAtEpochMs, float volume) {
        // 0 seconds here. A positive startedAtEpochMs is what switches playDecoded to wall-clock
        // dropping.
        return new MusicStream(source, 0, clampVolume(volume), startedAtEpochMs);
    }

    private void run(Callable<InputStream> source, double fromSeconds) {
        try (InputStream input = source.call();
                class_4228 decoder = new class_4228(input)) {
            AudioFormat format = decoder.method_19719();
            playDecoded(decoder, format, fromSeconds);

        } catch (Exception e) {
            // Any failure, including opening source, lands here. error() reports it, and there is
            // no retry.
            this.error = e.getClass().getSimpleName() + ": " + e.getMessage();

        } finally {
            // Runs on every exit path. closeLine hands the line over instead of flushing it when
            // completed is set.
            this.finished = true;

            this.running.set(false);

            closeLine();
        }
    }

    private void playDecoded(class_4228 decoder, AudioFormat format, double fromSeconds) throws Exception {
        int channels = format.getChannels();
        float rate = format.getSampleRate();
        double samplesPerSecond = (double) rate * channels;

        // Counted in interleaved samples, not frames: 10 s of 44100 Hz stereo is 882000 samples.
        // Always whole frames, so the first sample played is a left one.
        long[] dropTarget = {
            (long) (fromSeconds * rate) * channels
        };
        // Frames first, then bytes. Half a second of 16-bit stereo at 44100 Hz is 22050 frames × 4
        // = 88200 bytes.
        int bufferBytes = (int) (rate * BUFFER_SECONDS) * format.getFrameSize();
        SourceDataLine out = acquire(format, bufferBytes);
        // Where the line's clock stands before a single note: the needle's origin.
        this.baseMicros = out.getMicrosecondPosition();
        // A reused shared line's clock keeps counting from earlier songs, hence baseMicros. Taken
        // at 12 s with startedAt 30, the position reads 32 two seconds later.
        this.line = out;
        // Pause or stop may have landed while the line was opening.
        synchronized (this.playback) {
            if (!this.paused && this.running.get()) out.start();
        }

        if (sessionEpoch > 0) {
            // A start moment in the future gives a negative target, so nothing is dropped.
            dropTarget[0] = (long) ((System.currentTimeMillis() - sessionEpoch) / 1000.0 * rate) * channels;
        }

        // Accumulate 16-bit PCM here and write big chunks instead of one write per sample.
        byte[] pcm = new byte[WRITE_SAMPLES * 2];
        int[] filled = {0};
        long[] dropped = {0};

        FloatConsumer consumer = sample -> {
            if (!running.get()) return;

            if (dropped[0] < dropTarget[0]) {
                dropped[0]++;
                // dropTarget is wall-clock-derived for live streams; recompute every 4096
                // dropped samples so it keeps up with the session.
                if (sessionEpoch > 0 && (dropped[0] & 0xFFF) == 0) {
                    dropTarget[0] = (long) ((System.currentTimeMillis() - sessionEpoch) / 1000.0 * rate) * channels;
                }
                return;
            }
            if (!needleDown) {
                if (dropped[0] > 0) {
                    // The requested position is replaced by what was actually dropped, which is
                    // the figure a live session needs.
                    startedAt = dropped[0] / samplesPerSecond;
                }
                needleDown = true;
            }
            // Samples outside -1..1 would overflow a short, hence the clamp below.
            int value = Math.round(sample * volume * Short.MAX_VALUE);
            value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
            // Low byte first, two bytes per sample, so pcm holds WRITE_SAMPLES samples.
            pcm[filled[0]++] = (byte) value;
            pcm[filled[0]++] = (byte) (value >>> 8);
            if (filled[0] == pcm.length) {
                writeFully(out, pcm, filled[0]);
                filled[0] = 0;
            }
        };
        while (running.get() && decoder.method_59758(consumer)) {
            // The loop condition is what stops it mid-song.
        }
        // A stopped stream skips the tail write and never sets completed, so its line is flushed
        // rather than handed over.
        if (running.get()) {
            if (filled[0] > 0) writeFully(out, pcm, filled[0]);
            this.completed = true;
        }
    }

    /**
     * Holds playback: the line is stopped and the decode thread waits until {@link #resume()}.
     */
    public void pause() {
        synchronized (playback) {
            // No-op when already paused or when the stream has ended.
            if (paused || !running.get()) return;

            paused = true;

            SourceDataLine open = line;
            if (open != null) open.stop();
        }
    }

    public void resume() {
        synchronized (playback) {
            if (!paused) return;

            paused = false;

            SourceDataLine open = line;
            // An ended stream's line is not restarted, but notifyAll still wakes a waiting writer.
            if (open != null && running.get()) open.start();

            playback.notifyAll();
        }
    }

    public boolean paused() {
        return paused;
    }

    /** Blocks until every byte is on the line — or the stream is stopped. */
    private void writeFully(SourceDataLine out, byte[] pcm, int count) {
        int offset = 0;
        // Also returns early on stop, leaving the rest of pcm unwritten.
        while (offset < count && running.get()) {
            // On pause the thread waits here instead of spinning on a full buffer.
            synchronized (playback) {
                while (paused && running.get()) {
                    try {
                        playback.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // The interrupt flag is restored and the remaining bytes are dropped.
                        return;
                    }
                }
            }

            if (!running.get()) return;

            int written = out.write(pcm, offset, count - offset);

            if (written > 0) {
                offset += written;
            } else {
                try {
                    // A zero-byte write means the line buffer is full; the short sleep avoids
                    // spinning.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Where playback is, in seconds from the start of this source. */
    public double positionSeconds() {
        SourceDataLine current = line;

        if (needleDown && current != null) {
            return startedAt + (current.getMicrosecondPosition() - baseMicros) / 1_000_000.0;
        }

        // Before the needle falls the wall clock is the ticking part for a live session;
        // afterwards the line is the clock.
        return sessionEpoch > 0 ? (System.currentTimeMillis() - sessionEpoch) / 1000.0 : startedAt;
    }

    public void setVolume(float value) {
        this.volume = clampVolume(value);
    }

    public float volume() {
        return volume;
    }

    /**
     * The needle has fallen, the stream is running and not paused — audio is sounding.
     *
     * <p>Separate from {@link #isPlaying()}: the decode phase while earlier audio is dropped is not
     * audio.
     */
    public boolean isSounding() {
        // False while a seek or session drops earlier audio, even though isPlaying is already
        // true.
        return needleDown && running.get() && !paused;
    }

    /** Still playing — false once the stream finished or {@link #stop()} was called. */
    public boolean isPlaying() {
        // finished is set only in run's finally; stop() clears running at once.
        return running.get() && !finished;
    }

    /** Why the stream failed, or null. */
    public String error() {
        return error;
    }

    public void stop() {
        running.set(false);
        synchronized (playback) {
            // A paused thread waits on this monitor; without the wake it never sees running=false.
            playback.notifyAll();
        }

        // completed is set only by the decode thread after the last write, so a stop mid-song
        // takes the closing path below.
        if (this.completed) {
            // The song played to its end; its tail may still be sounding on the line, so the line
            // is released without being stopped.
            handOver();
            return;
        }

        SourceDataLine open = line;

        if (open != null && paused) {
            // Restart a paused line so a write blocked on it can return.
            paused = false;

            open.start();
        }

        closeLine();
    }

    @Override
    public void close() {
        stop();
    }

    /** Waits up to {@code millis} for the decode thread to end. */
    public void await(long millis) throws InterruptedException {
        thread.join(millis);
    }

    /*
     * The shared line. Streams of the same format reuse it instead of opening a new one; a stream
     * that finds it busy opens (and closes) its own.
     */
    private static SourceDataLine shared;
    private static AudioFormat sharedFormat;

    /** The shared line is held by a stream. */
    private static boolean sharedBusy;

    /**
     * The shared line was released by a stream that played to its end. The next claim skips the
     * flush so that song's tail is not cut.
     */
    private static boolean handedOver;

    private static final Object LINES = new Object();

    private volatile boolean usingShared;

    private SourceDataLine acquire(AudioFormat format, int bufferBytes) throws Exception {
        synchronized (LINES) {
            // Reuse needs a free shared line of a matching format. Otherwise a private line is
            // opened and the shared one stays as it is.
            if (shared != null && !sharedBusy && format.matches(sharedFormat)) {
                sharedBusy = true;

                usingShared = true;

                // A handed-over line still holds the previous song's tail, and flushing it would
                // cut that tail.
                if (!handedOver) shared.flush();
                handedOver = false;

                return shared;
            }

            SourceDataLine out = AudioSystem.getSourceDataLine(format);

            out.open(format, bufferBytes);

            // The first line ever opened becomes the shared one. Later streams that cannot reuse
            // it own theirs.
            if (shared == null) {
                shared = out;

                sharedFormat = format;

                sharedBusy = true;

                usingShared = true;
            } else {
                usingShared = false; // a second simultaneous stream owns this one outright
            }

            return out;
        }
    }

    /** Audio has started reaching the line. */
    public boolean needleDown() {
        return needleDown;
    }

    /** The stream is over: played to its end, failed, or stopped. */
    public boolean finished() {
        return finished;
    }

    // Releases the line of a stream that ended cleanly without stopping or flushing it, so its tail
    // keeps sounding. The shared line is only marked free and handed over; a private one plays its
    // tail out and is closed.
    private void handOver() {
        SourceDataLine current = this.line;
        if (current == null) return; // nothing open

        this.line = null;
        synchronized (LINES) {
            if (this.usingShared) {
                // Marked free without stop or flush, so queued audio keeps playing.
                sharedBusy = false;
                handedOver = true; // the next claim keeps what is queued
                return;
            }
        }
        current.drain();
        current.close();
    }

    private void closeLine() {
        if (this.completed) {
            // A song ended normally; its tail is still sounding (see stop()).
            handOver();
            return;
        }

        SourceDataLine current = this.line;

        if (current == null) return;

        this.line = null;

        synchronized (LINES) {
            // Only the shared line is parked here; any other line falls through and is closed.
            if (this.usingShared && current == shared) {
                // Park it for the next song; flush discards whatever was queued so the next song
                // does not start behind this one's tail.
                try {
                    current.stop();

                    current.flush();
                } catch (Exception ignored) {
                    // The shared line broke; forget it so the next stream opens a new one.
                    shared = null;

                    sharedFormat = null;
                }

                sharedBusy = false;
                return;
            }
        }
        try {
            current.stop();
            current.close();
        } catch (Exception ignored) {
        }
    }

    /** The stream decoded to its end. */
    public boolean completed() {
        return completed;
    }

    private static float clampVolume(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
