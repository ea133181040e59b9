package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.melvator.wavemotes.client.media.AnimatedGlyphs;

/** Inside {@code bake()} the glyph is uploaded into an atlas slot: this is the moment the slot is known. */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_386$class_388$1")
public abstract class BitmapGlyphUploadMixin {

    /**
     * Fires during bake, after BitmapGlyphMixin's beginBake, so uploaded() receives this slot's x
     * and y while its glyph is current.
     */
    @Inject(method = "method_2030", at = @At("HEAD"))
    private void wavemotes$noteSlot(int x, int y, CallbackInfo ci) {
        AnimatedGlyphs.uploaded(x, y);
    }
}
