/*
 * Shows one MediaStore entry, looked up by id, in full screen. Each draw call fetches the entry
 * afresh and places the image from the fit scale, the zoom and the pan offset. The mouse handlers
 * only change that state: button 0 starts a drag that moves the pan, any release ends it, and
 * scrolling changes the zoom. Button 1 and method_25419 both hand control back to the parent
 * screen captured at construction.
 */
package xyz.melvator.wavemotes.client.media;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import xyz.melvator.wavemotes.client.WaveChatScreen;

/**
 * Full-screen media viewer: fit to screen on open, wheel to zoom toward the cursor, left-drag
 * to pan, right-click or Esc to return to the parent screen.
 */
@Environment(EnvType.CLIENT)
public class MediaViewerScreen extends class_437 implements WaveChatScreen {

    private final String id;
    private final class_437 parent;
    /**
     * Multiplier on top of the fit scale, so 1 means fitted. The scroll handler keeps it between
     * 0.25 and 8.
     */
    private float zoom = 1f;
    /**
     * Offset in screen pixels from the centred position. Drags add to it and each zoom step
     * rewrites it.
     */
    private float panX;
    private float panY;
    /**
     * Set only by a button 0 press and cleared by any release. Drag deltas move the pan only while
     * it is true.
     */
    private boolean dragging;

    public MediaViewerScreen(String id, class_437 parent) {
        super(class_2561.method_43470(id));
        this.id = id;
        this.parent = parent;
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Covers the whole screen in black at alpha E6, so the parent screen shows faintly
        // through.
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xE6000000);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        MediaStore.pumpUploads();
        MediaStore.Entry entry = MediaStore.get(this.id);
        MediaAsset asset = entry.asset();
        if (asset == null) {
            // With no asset, an ERROR entry shows its error text or "could not load", and any
            // other state shows "...".
            class_2561 msg = entry.state() == MediaStore.Entry.State.ERROR
                    ? class_2561.method_43470("x " + (entry.error() == null ? "could not load" : entry.error()))
                    : class_2561.method_43470("...");
            graphics.method_27534(this.field_22793, msg, this.field_22789 / 2,
                    this.field_22790 / 2 - 4, 0xFFAAAAAA);
            return;
        }

        // Fit on screen at zoom 1.0 (never upscale past 1x for the fit).
        float fit = Math.min((this.field_22789 - 40f) / asset.frameWidth(), (this.field_22790 - 40f) / asset.frameHeight());
        // Example: a 1920x1080 image on an 854x480 screen gives min(814/1920, 440/1080) ≈ 0.407. A
        // 100x100 image would give 8.14, which is capped to 1.
        fit = Math.min(fit, 1f);
        float shown = fit * this.zoom;
        // Recomputed every frame, so zooming back to 1.5 or below passes false again.
        asset.setBlur(shown > 1.5f);

        // Kept at least 1 pixel, so extreme zoom-out never yields a zero-size draw.
        int w = Math.max(1, Math.round(asset.frameWidth() * shown));
        int h = Math.max(1, Math.round(asset.frameHeight() * shown));
        // Centred, then shifted by the pan. Example: w=400 on an 854-wide screen with panX=-50
        // gives x=177.
        int x = Math.round((this.field_22789 - w) / 2f + this.panX);
        int y = Math.round((this.field_22790 - h) / 2f + this.panY);
        ChatMediaRenderer.drawWhole(graphics, asset, x, y, w, h, 1f);

        String info = asset.frameWidth() + "x" + asset.frameHeight()
                + (asset.animated() ? " GIF" : "") + "  " + Math.round(shown * 100) + "%";
        graphics.method_27534(this.field_22793, class_2561.method_43470(info),
                this.field_22789 / 2, this.field_22790 - 14, 0xFF999999);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Button 1 leaves at once. Button 0 is consumed to start a drag, and other buttons go to
        // the superclass.
        if (button == 1) {
            this.method_25419();
            return true;
        }
        if (button == 0) {
            this.dragging = true;
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Cleared whatever the button, so a drag never outlives a release.
        this.dragging = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.dragging) {
            this.panX += (float) dragX;
            this.panY += (float) dragY;
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        float old = this.zoom;
        // Each scroll event multiplies or divides by 1.15, and a scrollY of 0 counts as zooming
        // out. At a clamp limit the zoom stays unchanged, so the pan is left alone.
        this.zoom = (float) Math.max(0.25, Math.min(8.0,
                this.zoom * (scrollY > 0 ? 1.15 : 1.0 / 1.15)));
        if (this.zoom != old) {
            // Zoom toward the cursor.
            float k = this.zoom / old;
            // Keeps the image point under the cursor fixed. The offset from the cursor to the
            // image centre (screen centre plus pan) is scaled by k. Example: width 800, panX 0,
            // cursor 500, k=2 gives (400-500)*2-400+500 = -100, so the centre moves to 300 and the
            // point 100px right of it lands at 500 again.
            this.panX = (float) ((this.panX + this.field_22789 / 2.0 - mouseX) * k - this.field_22789 / 2.0 + mouseX);
            this.panY = (float) ((this.panY + this.field_22790 / 2.0 - mouseY) * k - this.field_22790 / 2.0 + mouseY);
        }
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Also reached from a right-click, so both exits restore the same parent.
        this.field_22787.method_1507(this.parent);
    }
}
