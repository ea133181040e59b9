package xyz.melvator.wavemotes.client.music;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * How long an .ogg is, read from its pages.
 *
 * <p>Reads the sample rate from the Vorbis identification header and the granule position of the
 * last Ogg page. That page's granule is the total sample count.
 */
@Environment(EnvType.CLIENT)
public final class OggDuration {

    private OggDuration() {}

    // The last page is near the end of the file, so only the tail is searched.
    private static final int TAIL = 96 * 1024;
    private static final byte[] MAGIC = {'O', 'g', 'g', 'S'};

    /** Seconds, or 0 when it cannot be told. Never throws — 0 is the honest "unknown" */
    public static double of(Path file) {
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            int rate = sampleRate(raf);

            // Without a Vorbis header the result is 0 before the tail is read.
            if (rate <= 0) return 0;

            long samples = lastGranule(raf);

            // Granule over rate: 2646000 samples at 44100 Hz is 60 s.
            return samples <= 0 ? 0 : (double) samples / rate;

        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * The Vorbis identification header: {@code 0x01 "vorbis"}, a 32-bit version, a one-byte channel
     * count, then the 32-bit little-endian sample rate.
     */
    private static int sampleRate(RandomAccessFile raf) throws IOException {
        byte[] head = new byte[512];

        raf.seek(0);

        int read = raf.read(head);

        // Only the first 512 bytes are searched, so a header further in gives 0.
        for (int i = 0; i + 6 < read; i++) {
            if (head[i] == 0x01
                    && head[i + 1] == 'v'
                    && head[i + 2] == 'o'
                    && head[i + 3] == 'r'
                    && head[i + 4] == 'b'
                    && head[i + 5] == 'i'
                    && head[i + 6] == 's') {
                int at = i + 7 + 4 + 1; // tag, vorbis_version, channels

                if (at + 4 > read) return 0;

                return ByteBuffer.wrap(head, at, 4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getInt();
            }
        }

        return 0;
    }

    /** The granule of the LAST page, read from the tail. */
    private static long lastGranule(RandomAccessFile raf) throws IOException {
        long length = raf.length();

        int size = (int) Math.min(TAIL, length);

        byte[] tail = new byte[size];

        raf.seek(length - size);

        raf.readFully(tail);

        // Find the final page boundary. Backwards, so the first hit IS the last page.
        for (int i = size - 27; i >= 0; i--) {
            if (tail[i] != MAGIC[0]
                    || tail[i + 1] != MAGIC[1]
                    || tail[i + 2] != MAGIC[2]
                    || tail[i + 3] != MAGIC[3]) {
                continue;
            }

            // The granule sits at offset 6 in the page header. A -1 granule becomes 0 in of().
            return ByteBuffer.wrap(tail, i + 6, 8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getLong();
        }

        return 0;
    }
}
