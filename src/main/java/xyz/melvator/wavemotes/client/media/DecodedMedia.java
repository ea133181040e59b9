package xyz.melvator.wavemotes.client.media;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

/**
 * One decoded image: an atlas holding {@code frameCount} frames of
 * {@code frameWidth × frameHeight} laid out in {@code columns} columns, with
 * per-frame delays. Holds a native image, so the caller must close it.
 */
@Environment(EnvType.CLIENT)
public record DecodedMedia(class_1011 atlas, int frameWidth, int frameHeight,
                           int frameCount, int columns, int[] delaysMs) implements AutoCloseable {

    public boolean animated() {
        // A single frame counts as static.
        return frameCount > 1;
    }

    /** Sum of the per-frame delays, in ms. */
    public int totalDurationMs() {
        int total = 0;
        // Plain int sum; the delays themselves are not checked.
        for (int d : delaysMs) total += d;
        return total;
    }

    @Override
    public void close() {
        // Releases the native atlas; the record must not be used afterwards.
        atlas.close();
    }
}
