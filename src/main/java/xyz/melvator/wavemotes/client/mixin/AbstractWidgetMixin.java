package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.melvator.wavemotes.client.WaveChatScreen;

/**
 * Fits over-long button labels instead of letting them clip, while WaveChat screens are open. The
 * normal label draw is cancelled and redrawn shrunk to the button width, with a readability floor
 * so the text never becomes unreadable. Other screens are untouched.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_339.class)
public abstract class AbstractWidgetMixin {

    /** Floor as a fraction: 9px font * 0.62 ≈ 5.6px tall glyphs, still legible. */
    private static final float MIN_SCALE = 0.62f;

    @Inject(method = "method_52718(Lnet/minecraft/class_332;Lnet/minecraft/class_327;Lnet/minecraft/class_2561;IIIII)V",
            at = @At("HEAD"), cancellable = true)
    private static void wavemotes$fitLabel(class_332 graphics, class_327 font, class_2561 text,
            int left, int top, int right, int bottom, int colour, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        class_437 screen = mc == null ? null : mc.field_1755;
        // Returning without cancelling leaves the vanilla label draw in place.
        if (!(screen instanceof WaveChatScreen)) {
            return;
        }
        int available = right - left;
        int needed = font.method_27525(text);
        // A zero or negative width also falls back, so there is no division by zero and no
        // negative scale.
        if (needed <= available || available <= 0) {
            return; // label already fits; vanilla draw is fine
        }

        // At the floor the label can exceed the button. For example, needed 200 and available 100
        // give scale 0.62 and width 124, overhanging 12px on each side.
        float scale = Math.max(MIN_SCALE, available / (float) needed);
        int width = Math.round(needed * scale);

        class_4587 pose = graphics.method_51448();
        pose.method_22903();
        // Centres vertically using the font height after scaling.
        pose.method_46416(left + (available - width) / 2f, top + (bottom - top - font.field_2000 * scale) / 2f, 0f);
        pose.method_22905(scale, scale, 1f);
        graphics.method_51439(font, text, 0, 0, colour, true);
        pose.method_22909();
        // Cancelled only after the redraw, so the label is drawn exactly once.
        ci.cancel();
    }
}
