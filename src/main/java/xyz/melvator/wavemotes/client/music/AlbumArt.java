package xyz.melvator.wavemotes.client.music;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.stb.STBImage;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveHttp;

/**
 * Cover art textures, keyed by the URL or file path they came from.
 *
 * <p>Covers arrive as raw bytes on a background thread, but a GPU texture can only be created on the
 * render thread, so each fetch is handed back through a pending map and turned into a texture there.
 * Everything a frame then does is a map lookup and a blit.</p>
 *
 * <p>Covers are cropped to their centre square rather than letter-boxed, and cut to a circle unless
 * they were asked for as square.</p>
 */
@Environment(EnvType.CLIENT)
public final class AlbumArt {

    /** Side of every cover texture, in pixels. */
    public static final int SIZE = 128;

    private AlbumArt() {}

    private static final Map<String, class_2960> READY = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> FAILED = new ConcurrentHashMap<>();
    /** Covers already asked for, so repeated requests do not spawn a fetch each, and a cover that
     * failed once is not retried. */
    private static final Map<String, Boolean> ASKED = new ConcurrentHashMap<>();
    /** Bytes read on a worker thread, waiting to become a texture on the render thread. Keyed the same
     * shape as {@link #READY}. */
    private static final Map<String, byte[]> PENDING = new ConcurrentHashMap<>();

    public static class_2960 get(String url) { return READY.get(url); }

    public static boolean failed(String url) { return FAILED.containsKey(url); }

    public static boolean needs(String url) { return !READY.containsKey(url) && !FAILED.containsKey(url); }

    /** Decode art already in hand; cut to a circle unless it was asked for as square. */
    public static class_2960 upload(String url, byte[] bytes) {
        return upload(url, bytes, !SQUARE.containsKey(url));
    }

    /** Decode art already in hand.
     *  {@code round} cuts it to a circle; pass {@code false} to keep the square's corners. */
    public static class_2960 upload(String url, byte[] bytes, boolean round) {
        class_2960 known = READY.get(url);
        if (known != null) return known;
        try {
            class_1011 image = decode(bytes, round);
            class_1043 texture = new class_1043(image);
            class_2960 id = class_2960.method_60655("wavemotes", "album/" + Integer.toHexString(url.hashCode()));
            class_310.method_1551().method_1531().method_4616(id, texture);
            READY.put(url, id);
            return id;
        } catch (Throwable e) {
            FAILED.put(url, Boolean.TRUE);
            WaveMotes.LOGGER.warn("[WaveChat] could not read the cover {}: {}", url, e.toString());
            return null;
        }
    }

    /**
     * Decode, crop to the centre square and resample straight down to {@link #SIZE} in one pass,
     * optionally cutting the result to a circle.
     */
    private static class_1011 decode(byte[] bytes, boolean circle) throws IOException {
        java.nio.ByteBuffer input = org.lwjgl.system.MemoryUtil.memAlloc(bytes.length);
        java.nio.ByteBuffer pixels = null;
        try {
            input.put(bytes).flip();

            int w, h;
            try (org.lwjgl.system.MemoryStack frame = org.lwjgl.system.MemoryStack.stackPush()) {
                java.nio.IntBuffer x = frame.mallocInt(1);
                java.nio.IntBuffer y = frame.mallocInt(1);
                java.nio.IntBuffer comp = frame.mallocInt(1);
                pixels = STBImage.stbi_load_from_memory(input, x, y, comp, 4);
                if (pixels == null) {
                    throw new IOException("STB could not read it: " + STBImage.stbi_failure_reason());
                }
                w = x.get(0);
                h = y.get(0);
            }

            // Crop the centre square before resampling, so a wide image is cut rather than squashed.
            int side = Math.min(w, h);
            int left = (w - side) / 2;
            int top = (h - side) / 2;

            class_1011 out = new class_1011(class_1011.class_1012.field_4997, SIZE, SIZE, false);
            // Centre of the circle: a pixel's distance from it decides whether it is in, and how much
            // of it survives to antialias the rim.
            final double c = SIZE / 2.0;
            for (int py = 0; py < SIZE; py++) {
                for (int px = 0; px < SIZE; px++) {
                    // Nearest-neighbour from the square crop.
                    int sx = left + px * side / SIZE;
                    int sy = top + py * side / SIZE;
                    // stb hands back R,G,B,A bytes; pack them for NativeImage
                    int o = (sy * w + sx) * 4;
                    int r = pixels.get(o) & 0xFF, gr = pixels.get(o + 1) & 0xFF,
                            b = pixels.get(o + 2) & 0xFF, a = pixels.get(o + 3) & 0xFF;

                    // Cut to a circle with a one-pixel feather, unless the cover keeps its corners.
                    int alpha = a;
                    if (circle) {
                        double dx = px + 0.5 - c;
                        double dy = py + 0.5 - c;
                        double coverage = Math.max(0, Math.min(1, c - Math.sqrt(dx * dx + dy * dy)));
                        alpha = (int) Math.round(a * coverage);
                    }

                    // Packed as ABGR.
                    out.method_4305(px, py, (alpha << 24) | (b << 16) | (gr << 8) | r);
                }
            }
            return out;
        } finally {
            if (pixels != null) STBImage.stbi_image_free(pixels);
            org.lwjgl.system.MemoryUtil.memFree(input);
        }
    }

    /** Blit a square cover. One draw call; the whole thing is built to be called every frame. */
    public static void draw(class_332 ctx, class_2960 id, int x, int y, int width, int height) {
        ctx.method_25293(id, x, y, width, height, 0.0F, 0.0F, SIZE, SIZE, SIZE, SIZE);
    }

    // --- Fetching side ---

    /** Covers that keep their corners instead of being cut to a circle. */
    private static final Map<String, Boolean> SQUARE = new ConcurrentHashMap<>();

    /** Fetch and rasterise a cover that is never cut to a circle. */
    public static void requestSquare(String url) {
        SQUARE.put(url, Boolean.TRUE);
        request(url);
    }

    /**
     * Ask for a cover. Idempotent, so a UI can call it every time it shows one. Fetches on a background
     * thread, never on the render thread.
     */
    public static void request(String url) {
        if (url == null || url.isEmpty() || !needs(url)) return;
        if (PENDING.containsKey(url)) return;
        if (ASKED.putIfAbsent(url, Boolean.TRUE) != null) return;

        Thread worker = new Thread(() -> {
            try {
                PENDING.put(url, read(url));
            } catch (Exception e) {
                FAILED.put(url, Boolean.TRUE);
                WaveMotes.LOGGER.warn("[WaveChat] could not fetch the cover {}: {}", url, e.toString());
            }
        }, "WaveChat-Cover");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Turn whatever arrived into textures. Meant to run on the render thread; it is a single empty-map
     * check when there is nothing to do.
     */
    public static void pump() {
        if (PENDING.isEmpty()) return;
        for (Map.Entry<String, byte[]> arrived : Map.copyOf(PENDING).entrySet()) {
            PENDING.remove(arrived.getKey());
            upload(arrived.getKey(), arrived.getValue());
        }
    }

    private static byte[] read(String url) throws Exception {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            java.net.http.HttpRequest req = java.net.http.HttpRequest
                    .newBuilder(java.net.URI.create(url)).timeout(java.time.Duration.ofSeconds(20)).GET().build();
            java.net.http.HttpResponse<byte[]> res = WaveHttp.sendFollowing(
                    req, java.net.http.HttpResponse.BodyHandlers.ofByteArray());
            if (res.statusCode() / 100 != 2) throw new IOException("HTTP " + res.statusCode());
            return res.body();
        }
        // Not a URL at all: a file on this machine.
        return Files.readAllBytes(Path.of(url));
    }

    /** Forget every cover, so the next request fetches it again. */
    public static void clear() {
        READY.clear();
        FAILED.clear();
        ASKED.clear();
        PENDING.clear();
    }
}
