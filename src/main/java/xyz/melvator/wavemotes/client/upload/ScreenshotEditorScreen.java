/*
 * Loads an image file on a background thread, shows it with eased zoom and pan, and lets the user
 * paint round brush dabs inside an inclusive crop rectangle and move or resize that rectangle.
 * Paint goes straight into the in-memory image, and only the changed rectangle is sent to the
 * texture; each finished stroke or crop change becomes an EditAction on a bounded undo stack. Save
 * and share copy the cropped region on the calling thread, encode it on a worker thread, and come
 * back through the client's execute. The decoded and closed fields, under a lock on the screen,
 * hand media from the loader to teardown so late or unconsumed media gets closed.
 */
package xyz.melvator.wavemotes.client.upload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_370;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatScreen;
import xyz.melvator.wavemotes.client.media.DecodedMedia;
import xyz.melvator.wavemotes.client.media.MediaDecoder;

/** Small pixel editor for screenshots with crop, brush, undo and Discord sharing. */
@Environment(EnvType.CLIENT)
public class ScreenshotEditorScreen extends class_437 implements WaveChatScreen {

    /**
     * Supplies a fresh numeric suffix for every texture identifier registered by uploadIfReady, so
     * two open editors do not share one name.
     */
    private static final AtomicInteger IDS = new AtomicInteger();
    private static final class_370.class_9037 SAVED_TOAST = new class_370.class_9037(5000L);

    /**
     * Layout throughout subtracts HEADER_H, FOOTER_H and 16 pixels of padding from the screen
     * height to get the area the image may fill.
     */
    private static final int HEADER_H = 30;
    private static final int FOOTER_H = 32;
    /**
     * Caps the number of undo entries; pushAction also trims entries by estimated memory.
     */
    private static final int MAX_HISTORY = 20;
    /**
     * ARGB palette indexed by colorIndex; values pass through argbToAbgr before being written into
     * the image or compared with its pixels.
     */
    private static final int[] COLORS = {
            0xFFE31B23, 0xFFFF8A00, 0xFFFFD21F, 0xFF35C759, 0xFF32ADE6, 0xFF207BFF, 0xFFAF52DE,
            0xFFFFFFFF, 0xFF111111
    };

    private enum Tool { DRAW, CROP }

    private final class_437 parent;
    private final Path path;
    /**
     * Written by the loader thread and taken once by uploadIfReady on the drawing thread; volatile
     * so the reader sees it without locking.
     */
    private volatile DecodedMedia decoded;
    private volatile boolean failed;
    /**
     * Set during teardown under the screen lock, so the loader can tell whether anyone will still
     * consume its media.
     */
    private volatile boolean closed;
    /**
     * Shared by save and share so only one export runs at a time; it also greys out both buttons.
     */
    private volatile boolean saving;

    /**
     * image, texture and textureId stay null until uploadIfReady runs, which is why most handlers
     * test image first.
     */
    private class_1011 image;
    private class_1043 texture;
    private class_2960 textureId;
    /**
     * Screen rectangle of the drawn image, recomputed by layoutImage; viewScale converts image
     * pixels to screen pixels.
     */
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    private float viewScale = 1.0F;
    /**
     * zoom and the pan values ease toward their targets each frame; input usually writes only the
     * targets.
     */
    private double zoom = 1;
    private double zoomTarget = 1;
    private double panX;
    private double panY;
    private double panTargetX;
    private double panTargetY;
    /**
     * nanoTime of the previous frame, or 0 before the first, which makes the first eased step jump
     * straight to the targets.
     */
    private long animationTime;
    private boolean panning;

    private Tool tool = Tool.CROP;
    private int colorIndex;
    private int brushSize = 1;
    private boolean paletteOpen;
    private boolean drawing;
    /**
     * Image coordinate where the last stroke segment ended, so the next drag segment starts from
     * it.
     */
    private int lastImageX;
    private int lastImageY;
    /**
     * For the stroke in progress, maps a flattened index y * width + x to that pixel's colour
     * before the stroke touched it.
     */
    private Map<Integer, Integer> strokeBefore;
    /**
     * Changed-pixel bounds since the last upload; empty while dirtyX1 < dirtyX0, and the sentinels
     * let the first min and max simply take the first painted pixel.
     */
    private int dirtyX0 = Integer.MAX_VALUE;
    private int dirtyY0 = Integer.MAX_VALUE;
    private int dirtyX1 = -1;
    private int dirtyY1 = -1;

    private final Deque<EditAction> undo = new ArrayDeque<>();
    private final Deque<EditAction> redo = new ArrayDeque<>();

    /**
     * Crop bounds in image pixels, both ends inclusive; the whole image is 0..width-1 by
     * 0..height-1.
     */
    private int cropStartX;
    private int cropStartY;
    private int cropEndX;
    private int cropEndY;
    private enum CropDrag { NONE, MOVE, LEFT, RIGHT, TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
    private CropDrag cropDrag = CropDrag.NONE;
    /**
     * Crop bounds captured when a drag starts, used for MOVE and for the undo entry; the anchor is
     * the image point where the drag began.
     */
    private int cropBeforeX0;
    private int cropBeforeY0;
    private int cropBeforeX1;
    private int cropBeforeY1;
    private int cropAnchorX;
    private int cropAnchorY;

    public ScreenshotEditorScreen(class_437 parent, Path path) {
        super(class_2561.method_43471("screen.wavechat.shot_editor"));
        this.parent = parent;
        this.path = path;
        // Decoding starts as soon as the screen is built, before it is first shown.
        load();
    }

    private void load() {
        Thread thread = new Thread(() -> {
            try {
                DecodedMedia media = MediaDecoder.decode(Files.readAllBytes(path), 8192, 1, 64.0);
                // Paired with the lock in method_25432: if teardown already ran, nobody will take
                // the media, so it is closed here instead of being published.
                synchronized (this) {
                    if (closed) media.close();
                    else decoded = media;
                }
            } catch (Throwable t) {
                // Makes drawing show the failure text instead of the loading text forever.
                failed = true;
                WaveMotes.LOGGER.warn("[WaveChat] the editor could not open {}: {}", path, t.toString());
            }
        }, "WaveChat-Shot-Editor");
        // Daemon so a slow decode cannot keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        g.method_25294(0, 0, field_22789, field_22790, 0xFF101010);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Polls for decoded media every frame; the loader thread itself never creates or registers
        // the texture.
        super.method_25394(g, mouseX, mouseY, delta);
        uploadIfReady();
        g.method_25294(0, 0, field_22789, HEADER_H, 0xFF242424);
        g.method_25294(0, field_22790 - FOOTER_H, field_22789, field_22790, 0xFF181818);
        drawButton(g, 8, 7, 54, 16, class_2561.method_43471("gui.back"), inside(mouseX, mouseY, 8, 7, 54, 16), true);
        String title = path.getFileName().toString();
        // Titles wider than the screen minus 145 are cut to the screen width minus 154, but never
        // below 20 pixels, and get an ellipsis.
        if (field_22793.method_1727(title) > field_22789 - 145) {
            title = field_22793.method_27523(title, Math.max(20, field_22789 - 154)) + "…";
        }
        g.method_25300(field_22793, title, field_22789 / 2, 10, 0xFFE8E8E8);
        drawButton(g, field_22789 - 64, 7, 56, 16, class_2561.method_43471("wavechat.editor.share"),
                inside(mouseX, mouseY, field_22789 - 64, 7, 56, 16), image != null && !saving);

        if (failed) {
            g.method_27534(field_22793, class_2561.method_43471("wavechat.compose.failed"),
                    field_22789 / 2, field_22790 / 2, 0xFFFF8080);
            return;
        }
        if (image == null || textureId == null) {
            g.method_27534(field_22793, class_2561.method_43471("wavechat.compose.loading"),
                    field_22789 / 2, field_22790 / 2, 0xFFAAAAAA);
            return;
        }

        // Frame-rate independent easing: at 60 fps dt is about 0.0167, so ease is about 1 -
        // e^-0.3, roughly 0.26 of the remaining distance per frame; dt is capped at 0.1, giving at
        // most about 0.83 per frame after the first.
        long now = System.nanoTime();
        double dt = animationTime == 0L ? 1.0D : Math.min(0.1D, (now - animationTime) / 1_000_000_000.0D);
        animationTime = now;
        double ease = 1.0D - Math.exp(-18.0D * dt);
        zoom += (zoomTarget - zoom) * ease;
        panX += (panTargetX - panX) * ease;
        panY += (panTargetY - panY) * ease;
        // Runs after easing so the pan clamp uses the new zoom.
        layoutImage();
        // The first flag is true only while the image is drawn below full size.
        texture.method_4527(viewScale < 1.0F, false);
        // Image, border and crop overlay are drawn between method_44379 and method_44380 over the
        // area 14 pixels in from the sides and 8 pixels in from each bar.
        g.method_44379(14, HEADER_H + 8, field_22789 - 14, field_22790 - FOOTER_H - 8);
        g.method_25294(viewX - 1, viewY - 1, viewX + viewW + 1, viewY + viewH + 1, 0xFFAAAAAA);
        g.method_25293(textureId, viewX, viewY, viewW, viewH, 0.0F, 0.0F, image.method_4307(), image.method_4323(),
                image.method_4307(), image.method_4323());
        renderCrop(g);
        g.method_44380();
        renderToolbar(g, mouseX, mouseY);
    }


    private void uploadIfReady() {
        DecodedMedia media = decoded;
        // The image check makes this run once; decoded is cleared so the media is not also closed
        // at teardown.
        if (media == null || image != null) return;
        decoded = null;
        image = media.atlas();
        // A new image starts with the crop covering all of it.
        cropStartX = 0;
        cropStartY = 0;
        cropEndX = image.method_4307() - 1;
        cropEndY = image.method_4323() - 1;
        texture = new class_1043(image);
        textureId = class_2960.method_60655("wavechat", "shot-editor/" + IDS.incrementAndGet());
        class_310.method_1551().method_1531().method_4616(textureId, texture);
    }


    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Wheel input over the header or footer, or before loading, goes to the default handling.
        if (image == null || y <= HEADER_H || y >= field_22790 - FOOTER_H) {
            return super.method_25401(x, y, horizontal, vertical);
        }
        // Image coordinate currently under the cursor, taken from the current, possibly still
        // animating, scale.
        double imgX = (x - viewX) / viewScale;
        double imgY = (y - viewY) / viewScale;
        // Each wheel notch multiplies the target by 1.15 within 1 to 16; one notch up from 1 gives
        // 1.15, one notch down from 1 stays at 1.
        zoomTarget = Math.max(1.0D, Math.min(16.0D, zoomTarget * Math.pow(1.15D, vertical)));

        // Keep the pixel under the cursor fixed while zooming between 1× and 16×.
        double fit = Math.min(1.0D, Math.min((double) (field_22789 - 32) / image.method_4307(),
                (double) (field_22790 - HEADER_H - FOOTER_H - 16) / image.method_4323()));
        double nextScale = fit * zoomTarget;
        double nextW = image.method_4307() * nextScale;
        double nextH = image.method_4323() * nextScale;
        // layoutImage places the image at (width - nextW) / 2 + pan, so solving for pan puts imgX
        // exactly under the cursor once the target scale is reached; the vertical line does the
        // same with the header offset.
        panTargetX = x - (field_22789 - nextW) / 2.0D - imgX * nextScale;
        panTargetY = y - (HEADER_H + 8.0D + (field_22790 - HEADER_H - FOOTER_H - 16 - nextH) / 2.0D) - imgY * nextScale;

        // Same limits layoutImage applies: the image may slide at most half of its overflow past
        // the available area, and not at all when it fits.
        panTargetX = Math.max(-Math.max(0.0D, (nextW - field_22789 + 32.0D) / 2.0D),
                Math.min(Math.max(0.0D, (nextW - field_22789 + 32.0D) / 2.0D), panTargetX));
        panTargetY = Math.max(-Math.max(0.0D, (nextH - field_22790 + HEADER_H + FOOTER_H + 16.0D) / 2.0D),
                Math.min(Math.max(0.0D, (nextH - field_22790 + HEADER_H + FOOTER_H + 16.0D) / 2.0D), panTargetY));
        return true;
    }

    /**
     * Computes the scale, size and position for the current zoom and pan, clamping pan to the
     * overflow in place.
     */
    private void layoutImage() {
        int availableW = Math.max(1, field_22789 - 32);
        int availableH = Math.max(1, field_22790 - HEADER_H - FOOTER_H - 16);
        // fit never exceeds 1, so zoom 1 shows small images at true size; for example, on a
        // 1000x600 screen a 2000x1000 image gets fit = min(968/2000, 522/1000) = 0.484 and is
        // drawn 968x484.
        float fit = Math.min(1.0F, Math.min((float) availableW / image.method_4307(),
                (float) availableH / image.method_4323()));
        viewScale = (float) (fit * zoom);
        viewW = Math.max(1, Math.round(image.method_4307() * viewScale));
        viewH = Math.max(1, Math.round(image.method_4323() * viewScale));
        double maxPanX = Math.max(0.0D, (viewW - availableW) / 2.0D);
        double maxPanY = Math.max(0.0D, (viewH - availableH) / 2.0D);
        panX = Math.max(-maxPanX, Math.min(maxPanX, panX));
        panY = Math.max(-maxPanY, Math.min(maxPanY, panY));
        // Centred horizontally in the screen and vertically in the area between the bars, then
        // shifted by the rounded pan.
        viewX = (field_22789 - viewW) / 2 + (int) Math.round(panX);
        viewY = HEADER_H + 8 + (availableH - viewH) / 2 + (int) Math.round(panY);
    }

    /**
     * Button positions here must stay in step with the offsets in toolbarClick.
     */
    private void renderToolbar(class_332 g, int mouseX, int mouseY) {
        int y = field_22790 - 24;
        // Crop size counts inclusive ends, so a crop of 0..1919 reads 1920 pixels.
        String crop = (cropEndX - cropStartX + 1) + " × " + (cropEndY - cropStartY + 1) + " px · "
                + Math.round(viewScale * 100.0F) + "%";
        g.method_51433(field_22793, crop, field_22789 - field_22793.method_1727(crop) - 12, HEADER_H + 3, 0xFFAAAAAA, false);

        int x = 10;
        drawToolButton(g, x, y, 24, 18, class_2561.method_43470("✎"), inside(mouseX, mouseY, x, y, 24, 18), tool == Tool.DRAW);
        if (inside(mouseX, mouseY, x, y, 24, 18)) method_47415(class_2561.method_43471("wavechat.editor.brush"));
        x += 28;
        drawToolButton(g, x, y, 24, 18, class_2561.method_43470("⌗"), inside(mouseX, mouseY, x, y, 24, 18), tool == Tool.CROP);
        if (inside(mouseX, mouseY, x, y, 24, 18)) method_47415(class_2561.method_43471("wavechat.editor.crop"));
        x += 30;

        g.method_25294(x, y, x + 18, y + 18, 0xFF080808);
        g.method_25294(x + 3, y + 3, x + 15, y + 15, COLORS[colorIndex]);
        if (inside(mouseX, mouseY, x, y, 18, 18)) method_47415(class_2561.method_43471("wavechat.editor.color"));
        // The palette opens 22 pixels above the swatch, outside the footer.
        if (paletteOpen) renderPalette(g, mouseX, mouseY, x, y - 22);
        x += 26;

        renderBrushSizes(g, mouseX, mouseY, x, y);
        x += 76;
        drawButton(g, x, y, 28, 18, class_2561.method_43470("↶"), inside(mouseX, mouseY, x, y, 28, 18), !undo.isEmpty());
        x += 32;
        drawButton(g, x, y, 28, 18, class_2561.method_43470("↷"), inside(mouseX, mouseY, x, y, 28, 18), !redo.isEmpty());

        drawButton(g, field_22789 - 68, y, 58, 18, class_2561.method_43471("wavechat.editor.save"),
                inside(mouseX, mouseY, field_22789 - 68, y, 58, 18), image != null && !saving);
    }

    private void drawToolButton(class_332 g, int x, int y, int w, int h, class_2561 label,
                                boolean hovered, boolean selected) {
        int fill = selected ? 0xFF426A94 : (hovered ? 0xFF686868 : 0xFF3B3B3B);
        g.method_25294(x, y, x + w, y + h, selected ? 0xFF9BCBFF : 0xFF080808);
        g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        g.method_27534(field_22793, label, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
    }

    private void renderBrushSizes(class_332 g, int mouseX, int mouseY, int x, int y) {
        g.method_25294(x, y, x + 70, y + 18, 0xFF080808);
        g.method_25294(x + 1, y + 1, x + 69, y + 17, 0xFF2E2E2E);
        // Five bars 12 pixels apart, heights 6 to 14; the bar for the current brushSize is drawn
        // white.
        for (int i = 0; i < 5; i++) {
            int cx = x + 7 + i * 12;
            int barH = 6 + i * 2;
            int color = brushSize == i + 1 ? 0xFFFFFFFF : 0xFF595959;
            g.method_25294(cx, y + 9 - barH / 2, cx + 6, y + 9 + (barH + 1) / 2, color);
        }
        if (inside(mouseX, mouseY, x, y, 70, 18)) {
            method_47415(class_2561.method_43469("wavechat.editor.brush_size", brushSize));
        }
    }

    private void renderPalette(class_332 g, int mouseX, int mouseY, int x, int y) {
        // Each swatch takes 16 pixels plus a 4 pixel margin; toolbarClick uses the same width as
        // its hit area.
        int w = COLORS.length * 16 + 4;
        g.method_25294(x, y, x + w, y + 20, 0xFF080808);
        for (int i = 0; i < COLORS.length; i++) {
            int sx = x + 3 + i * 16;
            boolean active = i == colorIndex;
            g.method_25294(sx - 1, y + 2, sx + 13, y + 18, active ? 0xFFFFFFFF : 0xFF444444);
            g.method_25294(sx, y + 3, sx + 12, y + 17, COLORS[i]);
        }
    }

    /**
     * Labels are trimmed to the button width minus 4; disabled buttons get a darker fill and grey
     * text.
     */
    private void drawButton(class_332 g, int x, int y, int w, int h, class_2561 label, boolean hovered, boolean enabled) {
        int fill = !enabled ? 0xFF202020 : (hovered ? 0xFF686868 : 0xFF3B3B3B);
        g.method_25294(x, y, x + w, y + h, 0xFF080808);
        g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        int color = enabled ? 0xFFFFFFFF : 0xFF777777;
        g.method_25300(field_22793, field_22793.method_27523(label.getString(), w - 4), x + w / 2, y + (h - 8) / 2, color);
    }

    /**
     * Draws the crop overlay in screen space from the cropScreen helpers.
     */
    private void renderCrop(class_332 g) {
        int x0 = cropScreenX0();
        int y0 = cropScreenY0();
        int x1 = cropScreenX1();
        int y1 = cropScreenY1();
        int outside = 0x88000000;
        // Four rectangles dim everything outside the crop: above, below, then left and right
        // within the crop's rows.
        g.method_25294(viewX, viewY, viewX + viewW, y0, outside);
        g.method_25294(viewX, y1, viewX + viewW, viewY + viewH, outside);
        g.method_25294(viewX, y0, x0, y1, outside);
        g.method_25294(x1, y0, viewX + viewW, y1, outside);
        int line = 0x88FFFFFF;
        g.method_25294(x0, y0, x1, y0 + 1, line);
        g.method_25294(x0, y1 - 1, x1, y1, line);
        g.method_25294(x0, y0, x0 + 1, y1, line);
        g.method_25294(x1 - 1, y0, x1, y1, line);
        int corner = 8;
        // Two-pixel L marks, 8 pixels long, at each corner show where cropHit gives corner
        // handles.
        g.method_25294(x0, y0, x0 + corner, y0 + 2, 0xFFFFFFFF);
        g.method_25294(x0, y0, x0 + 2, y0 + corner, 0xFFFFFFFF);
        g.method_25294(x1 - corner, y0, x1, y0 + 2, 0xFFFFFFFF);
        g.method_25294(x1 - 2, y0, x1, y0 + corner, 0xFFFFFFFF);
        g.method_25294(x0, y1 - 2, x0 + corner, y1, 0xFFFFFFFF);
        g.method_25294(x0, y1 - corner, x0 + 2, y1, 0xFFFFFFFF);
        g.method_25294(x1 - corner, y1 - 2, x1, y1, 0xFFFFFFFF);
        g.method_25294(x1 - 2, y1 - corner, x1, y1, 0xFFFFFFFF);

        int third = 0x55FFFFFF;
        // Faint guide lines at one and two thirds of the crop width and height.
        int tx1 = x0 + (x1 - x0) / 3;
        int tx2 = x0 + (x1 - x0) * 2 / 3;
        int ty1 = y0 + (y1 - y0) / 3;
        int ty2 = y0 + (y1 - y0) * 2 / 3;
        g.method_25294(tx1, y0, tx1 + 1, y1, third);
        g.method_25294(tx2, y0, tx2 + 1, y1, third);
        g.method_25294(x0, ty1, x1, ty1 + 1, third);
        g.method_25294(x0, ty2, x1, ty2 + 1, third);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A middle-button press inside the canvas area starts panning whatever the tool.
        if (button == 2 && image != null && mouseY > HEADER_H && mouseY < field_22790 - FOOTER_H) {
            panning = true;
            return true;
        }
        if (button != 0) return super.method_25402(mouseX, mouseY, button);

        // Same rectangle as the back button drawn in the header.
        if (inside(mouseX, mouseY, 8, 7, 54, 16)) {
            method_25419();
            return true;
        }
        if (image != null && inside(mouseX, mouseY, field_22789 - 64, 7, 56, 16)) {
            share();
            return true;
        }
        // Toolbar clicks are checked before the canvas so buttons win over the image.
        if (image != null && toolbarClick(mouseX, mouseY)) return true;
        // Any click that reached here closes an open palette.
        if (paletteOpen) paletteOpen = false;

        // The hit area reaches 7 pixels past the image, matching cropHit's edge tolerance so
        // handles on the image border can be grabbed.
        if (image == null || !inside(mouseX, mouseY, viewX - 7, viewY - 7, viewW + 14, viewH + 14)) {
            return super.method_25402(mouseX, mouseY, button);
        }

        int ix = imageX(mouseX);
        int iy = imageY(mouseY);
        if (tool == Tool.CROP) {
            // With the crop tool, a press that hits neither a handle nor the crop interior is
            // consumed and does nothing.
            CropDrag hit = cropHit(mouseX, mouseY);
            if (hit != CropDrag.NONE) beginCrop(hit, ix, iy);
            return true;
        }
        // Painting only starts inside the crop; paintCircle clips to it as well.
        if (ix < cropStartX || ix > cropEndX || iy < cropStartY || iy > cropEndY) return true;
        beginStroke(ix, iy);
        return true;
    }

    /**
     * Mirrors the layout in renderToolbar; the palette is tested before the swatch so a pick
     * inside it selects a colour rather than toggling it.
     */
    private boolean toolbarClick(double mouseX, double mouseY) {
        int y = field_22790 - 24;
        int x = 10;
        if (inside(mouseX, mouseY, x, y, 24, 18)) { tool = Tool.DRAW; paletteOpen = false; return true; }
        x += 28;
        if (inside(mouseX, mouseY, x, y, 24, 18)) { tool = Tool.CROP; paletteOpen = false; return true; }
        x += 30;
        if (paletteOpen && inside(mouseX, mouseY, x, y - 22, COLORS.length * 16 + 4, 20)) {
            // Example: a click 35 pixels right of the swatch's left edge gives (35 - 3) / 16 = 2,
            // the third colour.
            colorIndex = clamp((int) ((mouseX - x - 3.0D) / 16.0D), 0, COLORS.length - 1);
            paletteOpen = false;
            return true;
        }
        if (inside(mouseX, mouseY, x, y, 18, 18)) { paletteOpen = !paletteOpen; return true; }
        x += 26;
        if (inside(mouseX, mouseY, x, y, 70, 18)) {
            // Example: a click 20 pixels into the size strip gives (20 - 2) / 12 + 1 = 2, the
            // second bar.
            brushSize = clamp((int) ((mouseX - x - 2.0D) / 12.0D) + 1, 1, 5);
            return true;
        }
        x += 76;
        if (inside(mouseX, mouseY, x, y, 28, 18)) { undo(); return true; }
        x += 32;
        if (inside(mouseX, mouseY, x, y, 28, 18)) { redo(); return true; }
        if (inside(mouseX, mouseY, field_22789 - 68, y, 58, 18)) { save(); return true; }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 2 && panning) {
            // Writes both current and target pan so easing does not pull the image back;
            // layoutImage then clamps it.
            panTargetX = panX += dragX;
            panTargetY = panY += dragY;
            layoutImage();
            return true;
        }
        // Each drag event paints the segment since the last point and uploads it right away.
        if (button == 0 && drawing) {
            int ix = imageX(mouseX);
            int iy = imageY(mouseY);
            drawLine(lastImageX, lastImageY, ix, iy);
            lastImageX = ix;
            lastImageY = iy;
            uploadDirty();
            return true;
        }
        if (button == 0 && cropDrag != CropDrag.NONE) {
            updateCrop(imageX(mouseX), imageY(mouseY));
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 2 && panning) {
            panning = false;
            return true;
        }
        if (button == 0 && drawing) {
            finishStroke();
            return true;
        }
        if (button == 0 && cropDrag != CropDrag.NONE) {
            finishCrop();
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * A stroke gets a fresh before-map and paints one dab, so a click without movement still
     * marks.
     */
    private void beginStroke(int x, int y) {
        drawing = true;
        strokeBefore = new LinkedHashMap<>();
        lastImageX = x;
        lastImageY = y;
        paintCircle(x, y);
        uploadDirty();
    }

    private void beginCrop(CropDrag drag, int anchorX, int anchorY) {
        cropDrag = drag;
        cropAnchorX = anchorX;
        cropAnchorY = anchorY;
        cropBeforeX0 = cropStartX;
        cropBeforeY0 = cropStartY;
        cropBeforeX1 = cropEndX;
        cropBeforeY1 = cropEndY;
    }

    /**
     * Image-space crop editing during a drag; coordinates are clamped into the image first.
     */
    private void updateCrop(int x, int y) {
        x = clamp(x, 0, image.method_4307() - 1);
        y = clamp(y, 0, image.method_4323() - 1);
        // MOVE keeps the width and height from the drag start; example: width 100 and crop 10..29
        // dragged right by 80 stops at 80..99.
        if (cropDrag == CropDrag.MOVE) {
            int dx = x - cropAnchorX;
            int dy = y - cropAnchorY;
            int cropW = cropBeforeX1 - cropBeforeX0;
            int cropH = cropBeforeY1 - cropBeforeY0;
            cropStartX = clamp(cropBeforeX0 + dx, 0, image.method_4307() - 1 - cropW);
            cropStartY = clamp(cropBeforeY0 + dy, 0, image.method_4323() - 1 - cropH);
            cropEndX = cropStartX + cropW;
            cropEndY = cropStartY + cropH;
            return;
        }
        // Edges are moved with min and max against the opposite edge, so the crop cannot invert
        // and can shrink to one pixel; corner kinds match one case in each switch.
        switch (cropDrag) {
            case LEFT, TOP_LEFT, BOTTOM_LEFT -> cropStartX = Math.min(x, cropEndX);
            case RIGHT, TOP_RIGHT, BOTTOM_RIGHT -> cropEndX = Math.max(x, cropStartX);
            default -> { }
        }
        switch (cropDrag) {
            case TOP, TOP_LEFT, TOP_RIGHT -> cropStartY = Math.min(y, cropEndY);
            case BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT -> cropEndY = Math.max(y, cropStartY);
            default -> { }
        }
    }

    private void finishCrop() {
        cropDrag = CropDrag.NONE;
        // A drag that changed nothing leaves the history, including redo, as it was.
        if (cropBeforeX0 == cropStartX && cropBeforeY0 == cropStartY
                && cropBeforeX1 == cropEndX && cropBeforeY1 == cropEndY) return;
        pushAction(new CropEdit(cropBeforeX0, cropBeforeY0, cropBeforeX1, cropBeforeY1,
                cropStartX, cropStartY, cropEndX, cropEndY));
    }

    /**
     * Maps a screen point to the crop part it grabs; corners are tested before edges and edges
     * before the interior.
     */
    private CropDrag cropHit(double mouseX, double mouseY) {
        int x0 = cropScreenX0();
        int y0 = cropScreenY0();
        int x1 = cropScreenX1();
        int y1 = cropScreenY1();
        // r is the corner reach along an edge; edge is how far from a side line a point still
        // counts as that side.
        int r = 10;
        int edge = 7;
        boolean left = Math.abs(mouseX - x0) <= edge && mouseY >= y0 - edge && mouseY <= y1 + edge;
        boolean right = Math.abs(mouseX - x1) <= edge && mouseY >= y0 - edge && mouseY <= y1 + edge;
        boolean top = Math.abs(mouseY - y0) <= edge && mouseX >= x0 - edge && mouseX <= x1 + edge;
        boolean bottom = Math.abs(mouseY - y1) <= edge && mouseX >= x0 - edge && mouseX <= x1 + edge;
        if (left && Math.abs(mouseY - y0) <= r) return CropDrag.TOP_LEFT;
        if (right && Math.abs(mouseY - y0) <= r) return CropDrag.TOP_RIGHT;
        if (left && Math.abs(mouseY - y1) <= r) return CropDrag.BOTTOM_LEFT;
        if (right && Math.abs(mouseY - y1) <= r) return CropDrag.BOTTOM_RIGHT;
        if (left) return CropDrag.LEFT;
        if (right) return CropDrag.RIGHT;
        if (top) return CropDrag.TOP;
        if (bottom) return CropDrag.BOTTOM;
        // Only strictly interior points start a MOVE; anything else is NONE.
        return mouseX > x0 && mouseX < x1 && mouseY > y0 && mouseY < y1 ? CropDrag.MOVE : CropDrag.NONE;
    }

    @Override
    public boolean method_25404(int key, int scanCode, int modifiers) {
        // With method_25441 held, Z undoes, or redoes when method_25442 also holds; Y redoes.
        if (image != null && method_25441() && key == GLFW.GLFW_KEY_Z) {
            if (method_25442()) redo();
            else undo();
            return true;
        }
        if (image != null && method_25441() && key == GLFW.GLFW_KEY_Y) {
            redo();
            return true;
        }
        // F resets zoom and pan targets, and the easing animates back to the fitted view.
        if (image != null && key == GLFW.GLFW_KEY_F) {
            zoomTarget = 1.0D;
            panTargetX = 0.0D;
            panTargetY = 0.0D;
            return true;
        }
        // GLFW numbers the four arrow keys consecutively from RIGHT to UP, so one range test
        // catches them; a step of 10 when method_25442 holds, otherwise 1.
        if (image != null && tool == Tool.CROP && key >= GLFW.GLFW_KEY_RIGHT && key <= GLFW.GLFW_KEY_UP) {
            int step = method_25442() ? 10 : 1;
            int dx = key == GLFW.GLFW_KEY_RIGHT ? step : key == GLFW.GLFW_KEY_LEFT ? -step : 0;
            int dy = key == GLFW.GLFW_KEY_DOWN ? step : key == GLFW.GLFW_KEY_UP ? -step : 0;
            moveCrop(dx, dy);
            return true;
        }
        return super.method_25404(key, scanCode, modifiers);
    }

    /**
     * Each key press that moves the crop is its own undo entry; a press against the image border
     * moves nothing and records nothing.
     */
    private void moveCrop(int dx, int dy) {
        int beforeX0 = cropStartX;
        int beforeY0 = cropStartY;
        int beforeX1 = cropEndX;
        int beforeY1 = cropEndY;
        int cropW = cropEndX - cropStartX;
        int cropH = cropEndY - cropStartY;
        cropStartX = clamp(cropStartX + dx, 0, image.method_4307() - 1 - cropW);
        cropStartY = clamp(cropStartY + dy, 0, image.method_4323() - 1 - cropH);
        cropEndX = cropStartX + cropW;
        cropEndY = cropStartY + cropH;
        if (beforeX0 != cropStartX || beforeY0 != cropStartY) {
            pushAction(new CropEdit(beforeX0, beforeY0, beforeX1, beforeY1,
                    cropStartX, cropStartY, cropEndX, cropEndY));
        }
    }

    /**
     * Screen edges of the crop; the end helpers add 1 because crop ends are inclusive, so with
     * viewX 100, scale 2 and cropEndX 9 the right edge is 120.
     */
    private int cropScreenX0() { return viewX + Math.round(cropStartX * viewScale); }
    private int cropScreenY0() { return viewY + Math.round(cropStartY * viewScale); }
    private int cropScreenX1() { return viewX + Math.round((cropEndX + 1) * viewScale); }
    private int cropScreenY1() { return viewY + Math.round((cropEndY + 1) * viewScale); }

    /**
     * Paints dabs along a line with integer interpolation; starting at i = 1 skips the start point
     * already painted. Example: (0,0) to (4,2) paints (1,0), (2,1), (3,1), (4,2).
     */
    private void drawLine(int x0, int y0, int x1, int y1) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        if (steps == 0) {
            paintCircle(x0, y0);
            return;
        }
        for (int i = 1; i <= steps; i++) {
            paintCircle(x0 + dx * i / steps, y0 + dy * i / steps);
        }
    }

    private void paintCircle(int cx, int cy) {
        // The radius is given in image pixels and scaled so the brush keeps roughly the same
        // on-screen size: brushSize 3 at scale 0.5 gives radius 6, at scale 2 gives 2.
        int radius = Math.max(1, Math.round(brushSize / Math.max(0.01F, viewScale)));
        int rr = radius * radius;
        // Loops are clipped to the crop, so paint never lands outside it.
        for (int y = Math.max(cropStartY, cy - radius); y <= Math.min(cropEndY, cy + radius); y++) {
            for (int x = Math.max(cropStartX, cx - radius); x <= Math.min(cropEndX, cx + radius); x++) {
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) > rr) continue;
                int index = y * image.method_4307() + x;
                // Pixels already holding the brush colour are skipped, so they are neither
                // recorded nor marked dirty.
                if (image.method_4315(x, y) == argbToAbgr(COLORS[colorIndex])) continue;
                dirtyX0 = Math.min(dirtyX0, x);
                dirtyY0 = Math.min(dirtyY0, y);
                dirtyX1 = Math.max(dirtyX1, x);
                dirtyY1 = Math.max(dirtyY1, y);
                // putIfAbsent keeps the colour from before the stroke even when a later dab passes
                // over the same pixel.
                strokeBefore.putIfAbsent(index, image.method_4315(x, y));
                image.method_4305(x, y, argbToAbgr(COLORS[colorIndex]));
            }
        }
    }

    // Uploads only the changed rectangle of the image to the bound texture.
    private void uploadDirty() {
        // Nothing painted since the last upload.
        if (dirtyX1 < dirtyX0) return;
        texture.method_23207();
        image.method_22619(0, dirtyX0, dirtyY0, dirtyX0, dirtyY0,
                dirtyX1 - dirtyX0 + 1, dirtyY1 - dirtyY0 + 1, viewScale < 1.0F, false, false, false);
        // Back to the empty sentinels for the next batch.
        dirtyX0 = Integer.MAX_VALUE;
        dirtyY0 = Integer.MAX_VALUE;
        dirtyX1 = -1;
        dirtyY1 = -1;
    }

    private void finishStroke() {
        drawing = false;
        // A stroke that changed no pixels adds no undo entry.
        if (strokeBefore == null || strokeBefore.isEmpty()) return;
        int[] indexes = new int[strokeBefore.size()];
        int[] before = new int[indexes.length];
        int[] after = new int[indexes.length];
        int i = 0;
        for (Map.Entry<Integer, Integer> entry : strokeBefore.entrySet()) {
            int index = entry.getKey();
            indexes[i] = index;
            before[i] = entry.getValue();
            // The after-colours are read once at the end of the stroke, after every dab is done.
            after[i] = image.method_4315(index % image.method_4307(), index / image.method_4307());
            i++;
        }
        pushAction(new Stroke(indexes, before, after));
        strokeBefore = null;
    }

    private void pushAction(EditAction action) {
        undo.addLast(action);
        // Drops oldest entries beyond MAX_HISTORY, or while recorded stroke data exceeds 64 MiB,
        // but keeps the newest entry even if it alone is larger.
        while (undo.size() > MAX_HISTORY || (undo.size() > 1 && historyBytes() > 64L * 1024L * 1024L)) {
            undo.removeFirst();
        }
        // Any new edit discards the redo branch.
        redo.clear();
    }

    /**
     * Estimates stroke memory as 12 bytes per recorded pixel, one int in each of the three arrays;
     * crop edits count as nothing. 64 MiB is about 5.6 million stroke pixels.
     */
    private long historyBytes() {
        long n = 0;
        for (EditAction action : undo) {
            if (action instanceof Stroke stroke) n += stroke.indexes().length * 12L;
        }
        return n;
    }

    private void undo() {
        // Undo and redo move entries between the ends of the two deques, so the latest action is
        // reversed first; method_4524 is called after each apply.
        EditAction action = undo.pollLast();
        if (action == null) return;
        action.apply(this, false);
        redo.addLast(action);
        texture.method_4524();
    }

    private void redo() {
        EditAction action = redo.pollLast();
        if (action == null) return;
        action.apply(this, true);
        undo.addLast(action);
        texture.method_4524();
    }

    private void save() {
        // The shared saving flag keeps save and share from overlapping.
        if (saving || image == null) return;
        saving = true;
        // The crop is copied before the thread starts, so edits made while writing do not reach
        // the file.
        class_1011 output = snapshot();
        Path target = editedPath();
        Thread thread = new Thread(() -> {
            // try-with-resources closes the copy whether writing succeeds or fails.
            try (class_1011 closing = output) {
                output.method_4314(target);
                class_310 client = class_310.method_1551();
                client.execute(() -> {
                    ScreenshotShelf.add(target);
                    class_2561 saved = class_2561.method_43469("wavechat.editor.saved",
                            target.getFileName().toString());
                    client.field_1705.method_1743().method_1812(saved);
                    class_370.method_1990(client.method_1566(), SAVED_TOAST,
                            class_2561.method_43471("wavechat.shot.toast"), saved);
                    // Returns to the parent only if this editor is still the current screen.
                    if (client.field_1755 == this) client.method_1507(parent);
                });
            } catch (Throwable t) {
                WaveMotes.LOGGER.warn("[WaveChat] could not save the edited screenshot: {}", t.toString());
                class_310 client = class_310.method_1551();
                client.execute(() -> {
                    // Cleared on the client thread so the user can try again.
                    saving = false;
                    class_370.method_1990(client.method_1566(), SAVED_TOAST,
                            class_2561.method_43471("wavechat.shot.toast"),
                            class_2561.method_43471("wavechat.editor.save_failed"));
                });
            }
        }, "WaveChat-Shot-Save");
        thread.setDaemon(true);
        thread.start();
    }

    private void share() {
        if (saving || image == null) return;
        saving = true;
        // As in save, the pixels are copied on the calling thread and the bytes produced on the
        // worker.
        class_1011 output = snapshot();
        Thread thread = new Thread(() -> {
            try (class_1011 closing = output) {
                byte[] data = output.method_24036();
                class_310 client = class_310.method_1551();
                client.execute(() -> {
                    // Opens the channel picker only if the editor is still shown and not torn
                    // down; the picker returns to this editor's parent.
                    if (client.field_1755 == this && !closed) {
                        client.method_1507(new DiscordChannelPickerScreen(
                                parent, data, "edited-screenshot.png", null));
                    }
                });
            } catch (Throwable t) {
                saving = false;
                WaveMotes.LOGGER.warn("[WaveChat] could not prepare the edited screenshot: {}", t.toString());
            }
        }, "WaveChat-Shot-Share");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Copies the inclusive crop into a new image of exactly that size; crop 10..19 by 0..4 gives
     * 10x5. The clamps keep the copy at least 1x1 and inside the image.
     */
    private class_1011 snapshot() {
        int x0 = cropStartX;
        int y0 = cropStartY;
        int x1 = cropEndX + 1;
        int y1 = cropEndY + 1;
        x0 = clamp(x0, 0, image.method_4307() - 1);
        y0 = clamp(y0, 0, image.method_4323() - 1);
        x1 = clamp(x1, x0 + 1, image.method_4307());
        y1 = clamp(y1, y0 + 1, image.method_4323());
        class_1011 output = new class_1011(x1 - x0, y1 - y0, false);
        image.method_47594(output, x0, y0, 0, 0, x1 - x0, y1 - y0, false, false);
        return output;
    }

    /**
     * Picks a free sibling name: shot.png becomes shot-edited.png, then shot-edited-2.png, -3 and
     * so on; a leading dot is not treated as an extension.
     */
    private Path editedPath() {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        Path candidate = path.resolveSibling(stem + "-edited.png");
        int number = 2;
        while (Files.exists(candidate)) {
            candidate = path.resolveSibling(stem + "-edited-" + number++ + ".png");
        }
        return candidate;
    }

    /**
     * Converts a screen coordinate to an image pixel, truncating and then clamping, so points
     * beyond the image map to its nearest border pixel.
     */
    private int imageX(double mouseX) {
        return clamp((int) ((mouseX - viewX) / viewScale), 0, image.method_4307() - 1);
    }

    private int imageY(double mouseY) {
        return clamp((int) ((mouseY - viewY) / viewScale), 0, image.method_4323() - 1);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Swaps the first and third colour bytes and keeps the other two, matching the byte order used
     * for pixels in the image: 0xAABBCCDD becomes 0xAADDCCBB.
     */
    private static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00) | ((argb & 0x00FF0000) >>> 16) | ((argb & 0x000000FF) << 16);
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are not.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /**
     * Marks the screen closed, releases the texture and its image, and closes media that was
     * decoded but not yet taken.
     */
    @Override
    public void method_25432() {
        synchronized (this) {
            closed = true;
        }
        if (textureId != null) {
            class_310.method_1551().method_1531().method_4615(textureId);
            texture.close();
            texture = null;
            textureId = null;
            image = null;
        }
        // Takes the pending media under the same lock the loader uses, so it is either closed here
        // or by the loader, not left open.
        DecodedMedia stale;
        synchronized (this) {
            stale = decoded;
            decoded = null;
        }
        if (stale != null) stale.close();
    }

    @Override
    public boolean method_25421() { return true; }

    /**
     * forward true replays the edit for redo; false restores the earlier state for undo.
     */
    private interface EditAction {
        void apply(ScreenshotEditorScreen editor, boolean forward);
    }

    /**
     * Pixels are stored as flattened indexes and decoded with the current image width; crop edits
     * never change the image's size, so the indexes stay valid.
     */
    private record Stroke(int[] indexes, int[] before, int[] after) implements EditAction {
        @Override
        public void apply(ScreenshotEditorScreen editor, boolean forward) {
            int width = editor.image.method_4307();
            int[] colors = forward ? after : before;
            for (int i = 0; i < indexes.length; i++) {
                editor.image.method_4305(indexes[i] % width, indexes[i] / width, colors[i]);
            }
        }
    }

    /**
     * Swaps only the four crop bounds; pixels outside the crop are kept, so undoing a crop brings
     * them back.
     */
    private record CropEdit(int beforeX0, int beforeY0, int beforeX1, int beforeY1,
                            int afterX0, int afterY0, int afterX1, int afterY1) implements EditAction {
        @Override
        public void apply(ScreenshotEditorScreen editor, boolean forward) {
            editor.cropStartX = forward ? afterX0 : beforeX0;
            editor.cropStartY = forward ? afterY0 : beforeY0;
            editor.cropEndX = forward ? afterX1 : beforeX1;
            editor.cropEndY = forward ? afterY1 : beforeY1;
        }
    }
}
