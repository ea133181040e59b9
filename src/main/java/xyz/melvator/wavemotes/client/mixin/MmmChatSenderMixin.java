/*
 * Cancels a tier-tag decorator in another mod, when that mod is loaded, by returning null whenever
 * the sender's plain text is not a username-like name. With require = 0 and @Pseudo, a missing
 * class or method is not an error.
 */
package xyz.melvator.wavemotes.client.mixin;

import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A custom mod can inject a second tier line whose "name" is not a player.
 * Restore the ordinary vanilla line in that case.
 */
@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "com/mmm/tags/TierTagManager", remap = false)
abstract class MmmChatSenderMixin {
    /**
     * Whole-string match of 1 to 16 letters, digits or underscores: "Steve_01" passes, while
     * "[VIP] Steve" fails on its brackets and space.
     */
    @Unique private static final Pattern wavechat$username =
        Pattern.compile("[A-Za-z0-9_]{1,16}");

    @Inject(method = "decorateDisplayedName", at = @At("HEAD"),
        cancellable = true, require = 0)
    private static void wavechat$preserveChatLine(class_2561 sender,
        CallbackInfoReturnable<class_5250> result) {
        // A null sender leaves the original method to run as usual.
        if (sender == null) return;
        String name = sender.getString();
        if (!wavechat$username.matcher(name).matches()) result.setReturnValue(null);
    }
}
