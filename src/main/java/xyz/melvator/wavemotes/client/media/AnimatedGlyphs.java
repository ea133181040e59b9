package xyz.melvator.wavemotes.client.media;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1044;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * Animates emote glyphs the font has already baked into its sheets, by overwriting the baked rect
 * inside the sheet texture each time the next frame is due.
 */
@Environment(EnvType.CLIENT)
public final class AnimatedGlyphs {
    private AnimatedGlyphs() {}

    /**
     * The codepoint each single-glyph emote image renders. Weak keys let the images be collected.
     */
    private static final Map<class_1011, Integer> IMAGES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The emote glyph being baked on this thread, and the rect it takes from its image.
     */
    @Environment(EnvType.CLIENT)
    private record Baking(int codepoint, int imageWidth, int imageHeight,
                          int offsetX, int offsetY, int width, int height) {}

    /**
     * Per thread, so bakes running on different threads do not mix; null while the glyph being
     * baked is not a noted emote.
     */
    private static final ThreadLocal<Baking> BAKING = new ThreadLocal<>();

    /**
     * The font sheet texture being written on this thread.
     */
    private static final ThreadLocal<class_1044> SHEET = new ThreadLocal<>();

    /**
     * Where a baked emote glyph lives in a font sheet.
     * {@code shown} is the frame last written into it, -1 for the original image.
     */
    @Environment(EnvType.CLIENT)
    private static final class Slot {
        final int codepoint;
        final class_1044 sheet;
        final int x, y, width, height, imageWidth, imageHeight, offsetX, offsetY;
        int shown = -1;

        Slot(int codepoint, class_1044 sheet, int x, int y, Baking b) {
            this.codepoint = codepoint;
            this.sheet = sheet;
            this.x = x;
            this.y = y;
            this.width = b.width();
            this.height = b.height();
            this.imageWidth = b.imageWidth();
            this.imageHeight = b.imageHeight();
            this.offsetX = b.offsetX();
            this.offsetY = b.offsetY();
        }
    }

    /**
     * Baked emote glyphs.
     */
    private static final List<Slot> SLOTS = new CopyOnWriteArrayList<>();

    /**
     * One emote flattened onto an atlas: frame n at column n % columns, row n / columns.
     */
    @Environment(EnvType.CLIENT)
    private static final class Frames {
        volatile class_1011 atlas;              // null until decoded, or when it will never be
        int columns;
        int[] ends;
        int loopMs;
        volatile boolean failed;

        int current(long now) {
            // One frame or none always shows frame 0 and never reads loopMs.
            if (ends.length <= 1) return 0;
            int t = (int) (now % loopMs);
            // With ends {100, 200, 300} and now % 300 = 250, this returns frame 2.
            for (int i = 0; i < ends.length; i++) { if (t < ends[i]) return i; }
            return ends.length - 1;
        }
    }

    /**
     * Keyed by file and glyph image size, which the frames are scaled to.
     */
    private static final Map<String, Frames> FRAMES = new ConcurrentHashMap<>();

    /**
     * One daemon thread decodes emotes one at a time and does not keep the JVM running.
     */
    private static final ExecutorService DECODER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "WaveChat-glyph-frames");
                t.setDaemon(true);
                return t;
            });

    /**
     * {@code WaveChatScope.active()} is checked at most twice a second rather than every tick.
     */
    private static long scopeCheckedAt;
    private static boolean scopeActive;

    private static boolean warned;

    /**
     * Whether a font bitmap file is one of the emote atlases.
     */
    public static boolean isEmoteFile(String file) {
        return file != null && (file.startsWith("minecraft:font/emote/")
                || file.startsWith("minecraft:font/emote_dyn/"));
    }

    /**
     * Remembers which codepoint a just-registered image renders, when it is a single private-use
     * glyph from an emote file.
     */
    public static void noteImage(class_1011 image, int[][] grid, String file) {
        // Only an image holding exactly one glyph (a 1x1 grid) maps to a codepoint.
        if (image == null || grid == null || grid.length != 1 || grid[0].length != 1) return;
        if (!isEmoteFile(file)) return;
        int cp = grid[0][0];
        if (Character.getType(cp) == Character.PRIVATE_USE) IMAGES.put(image, cp);
    }

    /**
     * Called at the top of a glyph's bake, with the rect it takes from its image.
     */
    public static void beginBake(class_1011 image, int offsetX, int offsetY, int width, int height) {
        Integer cp = image == null ? null : IMAGES.get(image);
        // Set to null for other images, so an earlier emote's Baking cannot attach to this glyph.
        BAKING.set(cp == null ? null
                : new Baking(cp, image.method_4307(), image.method_4323(), offsetX, offsetY, width, height));
    }

    public static void endBake() {
        BAKING.remove();
    }

    public static void enterSheet(class_1044 sheet) {
        SHEET.set(sheet);
    }

    public static void exitSheet() {
        SHEET.remove();
    }

    /**
     * Called when a glyph's pixels have been painted into the sheet at (x, y).
     */
    public static void uploaded(int x, int y) {
        Baking b = BAKING.get();
        class_1044 sheet = SHEET.get();
        if (b == null || sheet == null) return;
        // A slot is recorded only when both a bake and a sheet are active on this thread.
        SLOTS.add(new Slot(b.codepoint(), sheet, x, y, b));
    }

    public static void tick() {
        if (SLOTS.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (now - scopeCheckedAt > 500L) {
            scopeCheckedAt = now;
            boolean active;
            try {
                active = WaveChatScope.active();
            } catch (Throwable t) {
                active = false;
            }
            scopeActive = active && WaveMotesConfig.get().animatedEmotesEnabled;
        }
        boolean on = scopeActive;
        // When off, slots that show an animation frame are put back to frame 0 once.
        for (Slot slot : SLOTS) {
            // Removing while looping is allowed because this list's iterator walks a snapshot.
            if (!GlyphTextureWriter.alive(slot.sheet)) { SLOTS.remove(slot); continue; }
            // While off, slots already back on the original image are skipped.
            if (!on && slot.shown < 0) continue;
            String gif = AnimatedEmotes.gifOf(slot.codepoint);
            if (gif == null) continue;
            // Decoding is started only while animation is on.
            Frames frames = framesFor(gif, slot, on);
            // Null until the frames have been decoded.
            class_1011 atlas = frames == null ? null : frames.atlas;
            if (atlas == null) continue;
            int frame = on ? frames.current(now) : 0;
            // A frame already in the sheet is not written again.
            if (frame == slot.shown) continue;

            // Where this frame's copy of the glyph rect sits in the atlas.
            int srcX = (frame % frames.columns) * slot.imageWidth + slot.offsetX;
            // With 3 columns, frame 4 and a 16x16 image offset (2, 1), the source is (18, 17).
            int srcY = (frame / frames.columns) * slot.imageHeight + slot.offsetY;
            try {
                GlyphTextureWriter.write(slot.sheet, atlas, srcX, srcY, slot.x, slot.y, slot.width, slot.height);
                // -1 once frame 0 is back, so an idle slot is skipped while animation is off.
                slot.shown = on ? frame : -1;
            } catch (Throwable t) {
                // A slot that cannot be written is dropped.
                SLOTS.remove(slot);
                if (!warned) {
                    warned = true;
                    WaveMotes.LOGGER.warn("[WaveChat] could not animate an emote glyph: {}", t.toString());
                }
            }
        }
    }

    /**
     * The flattened frames of this emote at the size its glyph image has. Decoding starts on the
     * decoder thread the first time; null until it is done, or when it failed.
     */
    private static Frames framesFor(String gif, Slot slot, boolean load) {
        // The size is part of the key because frames are scaled to the glyph image, so one gif at
        // two sizes is decoded twice.
        String key = gif + "@" + slot.imageWidth + "x" + slot.imageHeight;
        Frames f = FRAMES.get(key);
        if (f == null && load) {
            Frames fresh = new Frames();
            // Only the caller whose entry is stored submits a decode; a second caller returns
            // null.
            if (FRAMES.putIfAbsent(key, fresh) != null) return null;
            MediaStore.Source source = AnimatedEmotes.emoteSource();
            int w = slot.imageWidth;
            int h = slot.imageHeight;
            DECODER.submit(() -> decode(fresh, gif, source, w, h));
            return null;
        }
        // A failed entry stays in the map, so it is never decoded again.
        return f != null && !f.failed ? f : null;
    }

    private static void decode(Frames into, String gif, MediaStore.Source source, int w, int h) {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        try (DecodedMedia media = MediaDecoder.decode(
                MediaStore.bytes(gif, source), Math.max(w, h),
                cfg.mediaMaxFrames, cfg.mediaMaxMegapixels)) {
            int count = media.frameCount();
            // Makes a near-square grid; 10 frames give 4 columns and 3 rows.
            int columns = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
            int rows = (count + columns - 1) / columns;
            class_1011 atlas = new class_1011(columns * w, rows * h, true);
            class_1011 src = media.atlas();
            int fw = media.frameWidth();
            int fh = media.frameHeight();
            for (int i = 0; i < count; i++) {
                int sx0 = (i % media.columns()) * fw;
                int sy0 = (i / media.columns()) * fh;
                int dx0 = (i % columns) * w;
                int dy0 = (i / columns) * h;
                for (int y = 0; y < h; y++) {
                    // Nearest-neighbour sampling; the min keeps the source row inside the frame.
                    int sy = sy0 + Math.min(fh - 1, y * fh / h);
                    for (int x = 0; x < w; x++) {
                        int sx = sx0 + Math.min(fw - 1, x * fw / w);
                        atlas.method_4305(dx0 + x, dy0 + y, src.method_4315(sx, sy));
                    }
                }
            }
            int[] ends = new int[count];
            int acc = 0;
            for (int i = 0; i < count; i++) {
                // Every delay is at least 20 ms; delays 0 and 100 give ends 20 and 120.
                acc += Math.max(20, media.delaysMs()[i]);
                ends[i] = acc;
            }
            into.columns = columns;
            into.ends = ends;
            into.loopMs = Math.max(1, acc);
            // Written last: the atlas field is volatile, so a reader that sees it non-null also
            // sees columns, ends and loopMs.
            into.atlas = atlas;
        } catch (Throwable t) {
            // Runs on the decoder thread, so a failure is only logged and the emote stays still.
            into.failed = true;
            WaveMotes.LOGGER.warn("[WaveChat] emote {} will not move on signs: {}", gif, t.toString());
        }
    }

    public static int slots() {
        return SLOTS.size();
    }
}
