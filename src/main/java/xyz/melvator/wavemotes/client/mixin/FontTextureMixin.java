/*
 * Brackets each method_2022 call, calling AnimatedGlyphs.enterSheet with this instance at HEAD and
 * exitSheet at RETURN, so AnimatedGlyphs work done in between can tell which sheet is being
 * filled.
 */
package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_380;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.melvator.wavemotes.client.media.AnimatedGlyphs;

/**
 * Brackets a glyph-sheet bake so {@link AnimatedGlyphs} knows which sheet is
 * currently being filled.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_380.class)
public abstract class FontTextureMixin {

    @Inject(method = "method_2022", at = @At("HEAD"))
    private void wavemotes$enterSheet(final CallbackInfoReturnable<?> cir) {
        AnimatedGlyphs.enterSheet((class_380)(Object)this);
    }

    @Inject(method = "method_2022", at = @At("RETURN"))
    private void wavemotes$exitSheet(final CallbackInfoReturnable<?> cir) {
        AnimatedGlyphs.exitSheet();
    }
}
