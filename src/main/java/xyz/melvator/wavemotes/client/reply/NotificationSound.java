/*
 * Plays a notification sound in one of two ways: through the game's own playback call, or, when
 * the config asks for an always-audible alert, by decoding the event's sound resource and writing
 * its PCM to a Java Sound line. play reads the config, picks the event id and pitch, and drops the
 * request when the volume is zero. The always-audible path uses a shared timestamp for rate
 * limiting and a single-thread executor, which keeps decoding, resampling and blocking playback
 * off the caller's thread. When no resource is found, or decoding or playback throws, a
 * synthesized burst of noise or chime plays instead.
 */
package xyz.melvator.wavemotes.client.reply;

import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1146;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4228;
import net.minecraft.class_5819;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveMotesConfig;

@Environment(EnvType.CLIENT)
public final class NotificationSound {
    private NotificationSound() {
    }

    private static final class_2960 CREEPER = class_2960.method_60656("entity.creeper.primed");
    private static final class_2960 DEFAULT = class_2960.method_60654("minecraft:block.note_block.pling");

    /** Sample rate of the synthesized fallback: mono signed 16-bit little-endian at 44.1 kHz. */
    private static final int RATE = 44100;
    /** Always-audible requests closer together than this are dropped. */
    private static final long MIN_GAP_MS = 120L;
    /** Upper bound on the decoded and resampled audio length. */
    private static final double MAX_SECONDS = 2.5;
    /**
     * Epoch milliseconds of the latest always-audible request. It starts at 0, so the first
     * request is never throttled.
     */
    private static final AtomicLong LAST = new AtomicLong();

    /**
     * Audio work runs off the render thread on a single daemon thread, so playbacks never
     * run in parallel.
     */
    private static final ExecutorService AUDIO =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "WaveChat-Notification");
                t.setDaemon(true);
                return t;
            });

    /** Plays the configured sound (the Creeper sound on 1 April). */
    public static void playConfigured() {
        play(isAprilFools(LocalDate.now()));
    }

    /** Preview from the settings. */
    public static void playTest(boolean creeper) {
        play(creeper);
    }

    private static void play(boolean creeper) {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        class_310 mc = class_310.method_1551();
        /* Creeper keeps its vanilla pitch; otherwise the configured id, falling back to the default. */
        class_2960 eventId = resolveEvent(mc, creeper ? CREEPER : configuredId(cfg));
        float pitch = creeper ? 1.0F : pitchForSemitone(cfg.notificationSoundSemitone);
        // The config stores volume as a percentage, so 50 becomes 0.5, and values outside 0 to 100
        // are clamped.
        float volume = class_3532.method_15363(cfg.notificationSoundVolume / 100.0F, 0.0F, 1.0F);
        // Because this returns first, a muted request never updates the rate-limit timestamp.
        if (volume <= 0.0F) {
            return; // volume 0 means no sound
        }
        if (cfg.notificationSoundAlwaysAudible) {
            playAlways(mc, eventId, pitch, volume, creeper);
        } else {
            mc.method_1483().method_4873(new class_1109(
                    eventId, class_3419.field_15250,
                    volume,
                    pitch,
                    class_1113.method_43221(),
                    false, 0,
                    class_1113.class_1114.field_5478, // no distance attenuation
                    0.0D, 0.0D, 0.0D,
                    true));
        }
    }

    private static class_2960 configuredId(WaveMotesConfig cfg) {
        // An id string that does not parse falls back to DEFAULT. A parsed id that names no event
        // is caught later by resolveEvent.
        class_2960 parsed = class_2960.method_12829(cfg.notificationSoundId);
        return parsed == null ? DEFAULT : parsed;
    }

    /** Pitch factor for a semitone offset, clamped to one octave either way. */
    public static float pitchForSemitone(int semitone) {
        // Examples: 7 gives 2^(7/12), about 1.498; -12 gives 0.5; 20 is clamped to 12 and gives
        // 2.0.
        int clamped = class_3532.method_15340(semitone, -12, 12);
        return (float) Math.pow(2.0D, clamped / 12.0D);
    }

    private static class_2960 resolveEvent(class_310 mc, class_2960 requested) {
        // An id for which the lookup returns null is replaced by DEFAULT; DEFAULT itself is not
        // checked.
        return mc.method_1483().method_4869(requested) == null ? DEFAULT : requested;
    }

    /** Takes the date as a parameter so it can be tested. */
    public static boolean isAprilFools(LocalDate date) {
        return date != null && date.getMonthValue() == 4 && date.getDayOfMonth() == 1;
    }

    /**
     * Always-audible path: resolves the selected sound event through Minecraft's sound manager,
     * decodes its resource and plays it on a Java Sound line, outside the game mixer. When the
     * resource is missing or cannot be played, a synthesized fallback is used instead.
     */
    private static void playAlways(class_310 mc, class_2960 eventId, float chosenPitch, float chosenVolume,
                                   boolean creeper) {
        long now = System.currentTimeMillis();
        // The timestamp is stored even when this request is then dropped. With calls every 100 ms,
        // every call after the first is dropped until a gap of at least 120 ms.
        long previous = LAST.getAndSet(now);
        if (now - previous < MIN_GAP_MS) {
            return;
        }

        class_5819 random = class_5819.method_43047();
        class_1146 event = mc.method_1483().method_4869(eventId);
        // A missing event maps to the class_1144.field_5592 constant. That constant, whether it
        // comes from here or is picked by the event, leads to the synthesized fallback.
        class_1111 sound = event == null ? class_1144.field_5592 : event.method_4887(random);
        class_3298 resource = sound == class_1144.field_5592 ? null
                : mc.method_1478().method_14486(sound.method_4766()).orElse(null);
        if (resource == null) {
            AUDIO.execute(() -> playFallbackNow(creeper, chosenVolume));
            return;
        }
        // The picked sound adds its own random pitch and volume factors. The 0.25 lower bound
        // keeps resample from dividing by zero.
        float pitch = class_3532.method_15363(chosenPitch * sound.method_4772().method_33920(random), 0.25F, 4.0F);
        float volume = class_3532.method_15363(chosenVolume * sound.method_4771().method_33920(random), 0.0F, 1.0F);
        // Resource, pitch and volume are computed on the caller's thread. Decoding and playback
        // queue on AUDIO behind any sound that is still draining.
        AUDIO.execute(() -> {
            try {
                playResourceNow(resource, pitch, volume);
            } catch (Exception e) {
                // Any exception from decoding, the format check or the line falls back to the
                // synthesized sound at the chosen volume, without the random volume factor.
                WaveMotes.LOGGER.debug("[WaveChat] could not take the alert out of the mixer: {}", e.toString());
                playFallbackNow(creeper, chosenVolume);
            }
        });
    }

    private static void playResourceNow(class_3298 resource, float pitch, float volume) throws Exception {
        try (class_4228 stream = new class_4228(resource.method_14482())) {
            AudioFormat format = stream.method_19719();
            /* Decode at most MAX_SECONDS of audio. */
            int maxBytes = Math.max(format.getFrameSize(), (int) (format.getFrameRate() * format.getFrameSize() * MAX_SECONDS));
            ByteBuffer decoded = stream.method_19720(maxBytes);
            byte[] source = new byte[decoded.remaining()];
            decoded.get(source);
            // resample throws for anything other than little-endian 16-bit interleaved PCM, which
            // sends playAlways to the fallback.
            byte[] pcm = resample(source, format, pitch, volume);
            if (pcm.length == 0) {
                return;
            }
            /* The line is closed by try-with-resources even if playback fails. */
            try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
                // The buffer never exceeds maxBytes, even when a low pitch makes the PCM longer;
                // write then blocks until space frees up.
                line.open(format, Math.min(pcm.length, maxBytes));
                line.start();
                line.write(pcm, 0, pcm.length);
                // drain blocks until the audio has played, so the executor thread is busy for the
                // whole sound.
                line.drain();
            }
        }
    }

    private static byte[] resample(byte[] source, AudioFormat format, float pitch, float volume) {
        int frameSize = format.getFrameSize();
        int channels = format.getChannels();
        if (source.length < frameSize || format.getSampleSizeInBits() != 16 || format.isBigEndian()
                || frameSize != channels * 2) {
            throw new IllegalArgumentException("formato PCM inesperado: " + format);
        }
        int sourceFrames = source.length / frameSize;
        int maxFrames = (int) (format.getFrameRate() * MAX_SECONDS);
        // Output length is the source length divided by pitch, at least one frame and at most
        // MAX_SECONDS. Example: 1000 frames give 500 at pitch 2.0 and 2000 at pitch 0.5.
        int outputFrames = Math.min(maxFrames, Math.max(1, (int) Math.ceil(sourceFrames / (double) pitch)));
        byte[] output = new byte[outputFrames * frameSize];
        for (int frame = 0; frame < outputFrames; frame++) {
            double position = frame * (double) pitch;
            // Both indices are clamped to the last source frame, so positions near the end repeat
            // it instead of reading out of bounds.
            int first = Math.min(sourceFrames - 1, (int) position);
            int second = Math.min(sourceFrames - 1, first + 1);
            // At pitch 0.75, output frame 3 sits at position 2.25, so it blends 75% of frame 2
            // with 25% of frame 3.
            double fraction = position - first;
            for (int channel = 0; channel < channels; channel++) {
                short a = sample(source, first * frameSize + channel * 2);
                short b = sample(source, second * frameSize + channel * 2);
                int value = (int) Math.round((a + (b - a) * fraction) * volume);
                // Clamping to the 16-bit range before splitting into low and high bytes keeps loud
                // samples from wrapping.
                value = class_3532.method_15340(value, Short.MIN_VALUE, Short.MAX_VALUE);
                int at = frame * frameSize + channel * 2;
                output[at] = (byte) value;
                output[at + 1] = (byte) (value >>> 8);
            }
        }
        return output;
    }

    private static short sample(byte[] pcm, int at) {
        // The low byte is masked to stay unsigned, while the high byte keeps its sign. Bytes 0x34,
        // 0x12 give 0x1234.
        return (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8));
    }

    /** Synthesized short PCM fallback: filtered noise for the Creeper, a two-tone chime otherwise. */
    private static void playFallbackNow(boolean creeper, float volume) {
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        // 650 ms gives 44100 × 650 / 1000 = 28665 samples for the hiss, and 160 ms gives 7056 for
        // the chime.
        int samples = RATE * (creeper ? 650 : 160) / 1000;
        byte[] pcm = new byte[samples * 2];
        double filteredNoise = 0.0D;
        for (int i = 0; i < samples; i++) {
            double progress = i / (double) samples;
            double signal;
            // Noise is a one-pole low-pass (72% previous value, 28% new uniform sample), so its
            // magnitude stays at or below 1.
            if (creeper) {
                /* low-passed noise swelling in, like a hiss */
                filteredNoise = filteredNoise * 0.72D
                        + ThreadLocalRandom.current().nextDouble(-1.0D, 1.0D) * 0.28D;
                double swell = Math.sin(progress * Math.PI / 2.0D);
                signal = filteredNoise * swell * 10_000.0D;
            } else {
                // The envelope rises over the first 6% and falls over the last 28%.
                double envelope = Math.min(1.0D, progress / 0.06D)
                        * Math.min(1.0D, (1.0D - progress) / 0.28D);
                double seconds = i / (double) RATE;
                double tone = Math.sin(2.0D * Math.PI * 880.0D * seconds)
                        + 0.35D * Math.sin(2.0D * Math.PI * 1_320.0D * seconds);
                signal = tone * envelope * 4_800.0D;
            }
            // With volume at most 1, peaks of 10000 for the hiss and 1.35 × 4800 = 6480 for the
            // chime fit in a short.
            short value = (short) (signal * volume);
            pcm[i * 2] = (byte) value;
            pcm[i * 2 + 1] = (byte) (value >>> 8);
        }
        /* The line is closed by try-with-resources; failures are only logged. */
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            // The buffer holds the whole clip, at most 57330 bytes for the hiss.
            line.open(format, pcm.length);
            line.start();
            line.write(pcm, 0, pcm.length);
            line.drain();
        } catch (Exception e) {
            WaveMotes.LOGGER.debug("[WaveChat] always-audible alert unavailable: {}", e.toString());
        }
    }
}
