/*
 * After the original method builds a sign's rendered lines, replaces each one with its coloured
 * version from SignEmotes when sign emotes are active. A null result or inactive emotes leaves the
 * array as returned.
 */
package xyz.melvator.wavemotes.client.mixin;

import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_5481;
import net.minecraft.class_8242;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.melvator.wavemotes.client.SignEmotes;

/**
 * Colours the emotes in the rendered lines of a finished sign.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_8242.class)
public abstract class SignTextMixin {

    @Inject(method = "method_49868", at = @At("RETURN"), cancellable = true)
    private void wavemotes$emotesInColour(boolean filtered, Function<class_2561, class_5481> mapper,
                                          CallbackInfoReturnable<class_5481[]> cir) {
        class_5481[] lines = cir.getReturnValue();
        if (lines == null || !SignEmotes.active()) return;
        // A new array of the same length is filled, so the array the original method produced is
        // not written to.
        class_5481[] out = new class_5481[lines.length];
        for (int i = 0; i < lines.length; i++) out[i] = SignEmotes.colour(lines[i]);
        cir.setReturnValue(out);
    }
}
