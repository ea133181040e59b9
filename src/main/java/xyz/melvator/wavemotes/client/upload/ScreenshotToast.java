/*
 * Toast that shows a screenshot thumbnail with a title and share label for up to six seconds. The
 * constructor starts a daemon thread that reads and decodes the file. Each call to method_1986
 * checks the hide conditions, uploads the decoded result to an asset on the first frame it is
 * available, and draws the frame, thumbnail or a pulsing placeholder. release() frees the asset
 * and any pending decode and marks the toast closed, so a decode that finishes afterwards frees
 * itself.
 */
package xyz.melvator.wavemotes.client.upload;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_368;
import net.minecraft.class_374;
import net.minecraft.class_408;
import net.minecraft.class_433;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.media.ChatMediaRenderer;
import xyz.melvator.wavemotes.client.media.DecodedMedia;
import xyz.melvator.wavemotes.client.media.MediaAsset;
import xyz.melvator.wavemotes.client.media.MediaDecoder;

/**
 * Toast with a thumbnail of a fresh capture and a share hint. The thumbnail
 * goes through the normal media decode path. The decode happens on a worker
 * thread and the upload on the render thread.
 */
@Environment(EnvType.CLIENT)
public class ScreenshotToast implements class_368 {
    private static final int WIDTH = 160;
    private static final int HEIGHT = 108;
    private static final int IMAGE_X = 3;
    private static final int IMAGE_Y = 3;
    /**
     * 160 - 2 * 3 = 154 px wide; with IMAGE_Y 3 and IMAGE_H 87 the image box ends at y 90, inside
     * the frame drawn below.
     */
    private static final int IMAGE_W = WIDTH - IMAGE_X * 2;
    private static final int IMAGE_H = 87;
    private static final long SHOWN_MS = 6000L;

    private final Path path;
    private final class_2561 title = class_2561.method_43471("wavechat.shot.toast");
    private final class_2561 share = class_2561.method_43471("wavechat.shot.share");

    /**
     * Volatile because the load thread writes these while the render thread reads them.
     */
    private volatile DecodedMedia decoded;
    private volatile boolean failed;
    private volatile boolean closed;
    private MediaAsset asset;

    public ScreenshotToast(Path path) {
        this.path = path;
        // Decoding starts as soon as the toast is constructed, before it is first drawn.
        load();
    }

    private void load() {
        Thread t = new Thread(() -> {
            try {
                byte[] data = Files.readAllBytes(path);
                DecodedMedia result = MediaDecoder.decode(data, 256, 1, 1.0);
                // The lock pairs with release(), so the check and the store cannot straddle it.
                synchronized (this) {
                    if (closed) result.close();
                    else decoded = result;
                }
            } catch (Throwable e) {
                // After release() has run, a failure is only logged, since the toast has already
                // ended.
                if (!closed) failed = true;
                WaveMotes.LOGGER.warn("[WaveChat] screenshot thumbnail: {}", e.toString());
            }
        }, "WaveChat-Shot-Thumb");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public int method_29049() {
        return WIDTH;
    }

    @Override
    public int method_29050() {
        return HEIGHT;
    }

    @Override
    public class_368.class_369 method_1986(class_332 graphics, class_374 toasts, long since) {
        // Ends at once without drawing; this also covers a failed decode or upload.
        if (closed || failed) return class_368.class_369.field_2209;
        // Hidden while the pause or chat screen is open. A hidden toast is taken off the screen, so
        // it is released first, as after 6 s.
        if (class_310.method_1551().field_1755 instanceof class_433) { release(); return class_368.class_369.field_2209; }
        if (class_310.method_1551().field_1755 instanceof class_408) { release(); return class_368.class_369.field_2209; }
        // since is compared in milliseconds against SHOWN_MS, so the toast ends after 6000.
        if (since >= SHOWN_MS) {
            release();
            return class_368.class_369.field_2209;
        }

        graphics.method_25294(0, 0, WIDTH, HEIGHT, 0xFF080808);
        graphics.method_25294(1, 1, WIDTH - 1, HEIGHT - 1, 0xFF292929);
        // Light border from y 2 to 91 with a dark inner box from 3 to 90, matching IMAGE_Y to
        // IMAGE_Y + IMAGE_H.
        graphics.method_25294(2, 2, WIDTH - 2, HEIGHT - 17, 0xFFB8B8B8);
        graphics.method_25294(3, 3, WIDTH - 3, HEIGHT - 18, 0xFF101010);

        DecodedMedia pending = decoded;
        // Upload runs here on the render thread; decoded is cleared first so the result is never
        // uploaded twice.
        if (pending != null && asset == null) {
            decoded = null;
            try {
                asset = MediaAsset.upload(pending);
            } catch (Throwable e) {
                pending.close();
                failed = true;
                // A failed upload ends the toast instead of showing the placeholder forever.
                return class_368.class_369.field_2209;
            }
        }
        if (asset != null) {
            // Fit the thumbnail inside the image box, keeping its aspect ratio.
            float scale = Math.min((float) IMAGE_W / asset.frameWidth(),
                (float) IMAGE_H / asset.frameHeight());
            // A 256x144 frame gives min(154/256, 87/144) = 0.60, so w = 154 and h = 87, filling
            // the box with no offset.
            int w = Math.max(1, Math.round(asset.frameWidth() * scale));
            int h = Math.max(1, Math.round(asset.frameHeight() * scale));
            // Always draw the thumbnail smoothed.
            asset.setBlur(true);
            ChatMediaRenderer.drawWhole(graphics, asset,
                IMAGE_X + (IMAGE_W - w) / 2, IMAGE_Y + (IMAGE_H - h) / 2, w, h, 1f);
        } else if (!failed) {
            // Placeholder pulse while the thumbnail is still being decoded.
            int shade = (since / 250L & 1L) == 0L ? 0xFF242424 : 0xFF303030;
            graphics.method_25294(4, 4, WIDTH - 4, HEIGHT - 19, shade);
        }

        class_327 font = class_310.method_1551().field_1772;
        // Share box is text width plus 12 px, right-aligned 4 px from the edge; a 40 px label
        // gives width 52 and shareX 104.
        int shareWidth = font.method_27525(share) + 12;
        int shareX = WIDTH - shareWidth - 4;
        graphics.method_51439(font, title, 6, 96, 0xFFE6E6E6, false);
        graphics.method_25294(shareX, 93, WIDTH - 4, HEIGHT - 3, 0xFF080808);
        graphics.method_25294(shareX + 1, 94, WIDTH - 5, HEIGHT - 4, 0xFF4A4A4A);
        graphics.method_51439(font, share, shareX + 6, 95, 0xFFFFFFFF, false);

        return class_368.class_369.field_2210;
    }

    /**
     * Shares the toast's lock with the load thread's store, so a decode either lands before this
     * frees it or sees closed and frees itself.
     */
    private synchronized void release() {
        closed = true;
        if (asset != null) {
            asset.close();
            asset = null;
        }
        DecodedMedia pending = decoded;
        if (pending != null) {
            pending.close();
            decoded = null;
        }
    }
}
