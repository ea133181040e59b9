/*
 * Calls AnimatedGlyphs.tick at the head of every method_3192 call, so animated glyphs advance
 * before the frame's drawing.
 */
package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.melvator.wavemotes.client.media.AnimatedGlyphs;

/**
 * Advances animated emote glyphs once per rendered frame.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererMixin {

    @Inject(method = "method_3192", at = @At("HEAD"))
    private void wavemotes$animateGlyphs(final CallbackInfo ci) {
        AnimatedGlyphs.tick();
    }
}
