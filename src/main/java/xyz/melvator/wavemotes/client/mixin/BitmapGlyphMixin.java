/*
 * Brackets each glyph bake with AnimatedGlyphs calls. At the start it passes the glyph's source
 * image and four int fields to beginBake, and on return it calls endBake. Slot reports from the
 * upload mixin during bake can then be tied to this glyph.
 */
package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.melvator.wavemotes.client.media.AnimatedGlyphs;

/** Marks the glyph being baked as current, so the upload sub-mixin can map atlas slots back to it. */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_386$class_388")
public abstract class BitmapGlyphMixin {

    @Shadow @Final class_1011 comp_604; // the bitmap's source image
    @Shadow @Final int comp_605;
    @Shadow @Final int comp_606;
    @Shadow @Final int comp_607;
    @Shadow @Final int comp_608;

    @Inject(method = "bake", at = @At("HEAD"))
    private void wavemotes$beginBake(CallbackInfoReturnable<?> cir) {
        // Runs before the vanilla body, so any uploaded(x, y) call made inside bake arrives after
        // this glyph was passed in.
        AnimatedGlyphs.beginBake(this.comp_604, this.comp_605, this.comp_606, this.comp_607, this.comp_608);
    }

    @Inject(method = "bake", at = @At("RETURN"))
    private void wavemotes$endBake(CallbackInfoReturnable<?> cir) {
        // Closes the window opened at HEAD, so later uploads are not linked to this glyph.
        AnimatedGlyphs.endBake();
    }
}
