package xyz.melvator.wavemotes.client.media;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_757;

import org.joml.Matrix4f;

/**
 * Draws {@code wc:img:} markers. Each chat line draws its row band of the
 * current frame; the slice height is {@code min(lineHeight, media remainder)}
 * so the final line shows only the remainder. Media that is not ready draws a
 * placeholder frame instead.
 */
@Environment(EnvType.CLIENT)
public final class ChatMediaRenderer {

    private ChatMediaRenderer() {}

    /**
     * Draws one line's slice of a marker's image at {@code (x, sliceTop)}.
     *
     * @param alpha opacity of the slice
     */
    public static void draw(class_332 context, ChatMedia.Marker marker,
                            int x, int sliceTop, int lineHeight, float alpha) {
        var entry = MediaStore.get(marker.id());
        int sliceH = Math.min(lineHeight, marker.height() - marker.line() * lineHeight);
        if (sliceH <= 0) return;

        if (entry.state() != MediaStore.Entry.State.READY || entry.asset() == null) {
            drawPlaceholder(context, marker, x, sliceTop, sliceH, entry.state() == MediaStore.Entry.State.ERROR, alpha);
            return;
        }

        var asset = entry.asset();
        // Blur is on only when the frame is shown narrower than its source width.
        asset.setBlur(marker.width() < asset.frameWidth());
        // This line's row band in display pixels, mapped to frame rows below.
        int y0 = marker.line() * lineHeight;
        int y1 = y0 + sliceH;
        float insetX = asset.uvInsetX();
        // Only U is inset. V follows the exact row band, so one line's v1 equals the next line's
        // v0 and the slices meet without overlap.
        float texU0 = (float) asset.currentU() / asset.atlasWidth() + insetX;
        float texU1 = (float) (asset.currentU() + asset.frameWidth()) / asset.atlasWidth() - insetX;
        float scaleY = (float) asset.frameHeight() / marker.height();
        float v0 = (asset.currentV() + y0 * scaleY) / asset.atlasHeight();
        float v1 = (asset.currentV() + y1 * scaleY) / asset.atlasHeight();
        quad(context, asset.textureId(), x, sliceTop, marker.width(), sliceH, texU0, v0, texU1, v1, alpha);
    }

    /** Draws the whole current frame into {@code w×h}. */
    public static void drawWhole(class_332 context, MediaAsset asset, int x, int y, int w, int h, float alpha) {
        drawWhole(context, asset, x, y, w, h, alpha, false);
    }

    /**
     * Draws the whole current frame into {@code w×h}. With {@code shadow} a
     * darkened copy is drawn first, offset by one pixel, like a text shadow.
     */
    public static void drawWhole(class_332 context, MediaAsset asset, int x, int y, int w, int h, float alpha, boolean shadow) {
        // Hairline UV inset so sampling stays inside the frame.
        float eu = asset.uvInsetX();
        float ev = asset.uvInsetY();
        float u0 = (float) asset.currentU() / asset.atlasWidth() + eu;
        float u1 = (float) (asset.currentU() + asset.frameWidth()) / asset.atlasWidth() - eu;
        float v0 = (float) asset.currentV() / asset.atlasHeight() + ev;
        float v1 = (float) (asset.currentV() + asset.frameHeight()) / asset.atlasHeight() - ev;
        // The shadow uses the same texture with rgb 0.25. It is drawn first, so the main quad
        // covers all of it except the one-pixel offset.
        if (shadow) quad(context, asset.textureId(), x + 1, y + 1, w, h, u0, v0, u1, v1, alpha, 0.25f);
        quad(context, asset.textureId(), x, y, w, h, u0, v0, u1, v1, alpha);
    }

    /** Full-brightness quad. */
    private static void quad(class_332 context, class_2960 tex, int x, int y, int w, int h,
                             float u0, float v0, float u1, float v1, float alpha) {
        quad(context, tex, x, y, w, h, u0, v0, u1, v1, alpha, 1f);
    }

    private static void quad(class_332 context, class_2960 tex, int x, int y, int w, int h,
                             float u0, float v0, float u1, float v1, float alpha, float rgb) {
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Vertices go through the context's current matrix, so its transforms apply to the quad.
        Matrix4f matrix = context.method_51448().method_23760().method_23761();
        class_287 buffer = class_289.method_1348()
                .method_60827(class_293.class_5596.field_27382, class_290.field_1575);
        // Corners run top-left, bottom-left, bottom-right, top-right.
        buffer.method_22918(matrix, x, y, 0).method_22913(u0, v0).method_22915(rgb, rgb, rgb, alpha);
        buffer.method_22918(matrix, x, y + h, 0).method_22913(u0, v1).method_22915(rgb, rgb, rgb, alpha);
        buffer.method_22918(matrix, x + w, y + h, 0).method_22913(u1, v1).method_22915(rgb, rgb, rgb, alpha);
        buffer.method_22918(matrix, x + w, y, 0).method_22913(u1, v0).method_22915(rgb, rgb, rgb, alpha);
        class_286.method_43433(buffer.method_60800());
        RenderSystem.disableBlend();
    }

    private static void drawPlaceholder(class_332 context, ChatMedia.Marker marker,
                                        int x, int sliceTop, int sliceH, boolean failed, float alpha) {
        // Translucent body with opaque edges; reddish when loading failed.
        int a = ((int) (alpha * 255f)) & 0xFF;
        if (a < 4) return;
        // Packed ARGB. The body takes a third of the edge alpha.
        int fill = (a / 3 << 24) | (failed ? 0x552222 : 0x222222);
        int edge = (a << 24) | (failed ? 0xCC5555 : 0x777777);
        context.method_25294(x, sliceTop, x + marker.width(), sliceTop + sliceH, fill);   // body
        context.method_25294(x, sliceTop, x + 1, sliceTop + sliceH, edge);                // left rule
        context.method_25294(x + marker.width() - 1, sliceTop, x + marker.width(), sliceTop + sliceH, edge); // right rule
        // The top edge is drawn only on the first line and the bottom edge only on the last, so
        // the stacked slices form one frame.
        if (marker.line() == 0) context.method_25294(x, sliceTop, x + marker.width(), sliceTop + 1, edge);    // top
        if (marker.line() == marker.lines() - 1)
            context.method_25294(x, sliceTop + sliceH - 1, x + marker.width(), sliceTop + sliceH, edge);      // bottom
        if (failed) drawFailedLabel(context, marker, x, sliceTop, sliceH, a);
    }

    /** Draws the localized failure label once, on the first visual line,
     *  trimmed to the placeholder's width. */
    private static void drawFailedLabel(class_332 context, ChatMedia.Marker marker,
                                        int x, int sliceTop, int sliceH, int alpha) {
        if (marker.line() != 0 || sliceH < 9 || marker.width() < 24) return;

        class_327 font = class_310.method_1551().field_1772;
        // Leaves 3 px on each side, matching the x + 3 offset.
        int room = marker.width() - 6;
        String label = class_2561.method_43471("wavechat.media.failed").getString();
        if (font.method_1727(label) > room) label = font.method_27523(label, room);
        if (label.isEmpty()) return;

        // Centres an 8-px label, at least 1 px below the slice top.
        int y = sliceTop + Math.max(1, (sliceH - 8) / 2);
        context.method_51433(font, label, x + 3, y, (alpha << 24) | 0xFFBBBB, false);
    }
}
