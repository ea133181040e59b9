package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_386;
import net.minecraft.class_390;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.melvator.wavemotes.client.media.AnimatedGlyphs;

/**
 * Hands the image of every bitmap font provider this definition loads, together with the
 * definition's values, to {@code AnimatedGlyphs}, which drives animated GIF emotes.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_386.class_387.class)
public abstract class BitmapDefinitionMixin {

    /**
     * Runs at RETURN, so the provider it built is available.
     */
    @Inject(method = "method_2039", at = @At("RETURN"))
    private void wavemotes$noteEmoteImage(CallbackInfoReturnable<class_390> cir) {
        // A null result, or one that is not a bitmap provider, fails this check and is ignored.
        if (cir.getReturnValue() instanceof BitmapProviderAccessor provider) {
            class_386.class_387 definition = (class_386.class_387) (Object) this;
            AnimatedGlyphs.noteImage(provider.wavemotes$image(), definition.comp_1522(),
                    String.valueOf(definition.comp_1519()));
        }
    }
}
