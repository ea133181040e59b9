/*
 * Makes the legacy chat renderer report itself inactive once native identity is announced, so
 * callers that check its active flag skip the legacy path.
 */
package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.melvator.wavemotes.client.hub.NativeIdentity;

/**
 * Keeps the legacy renderer from scanning vanilla chat while native
 * rendering owns it.
 */
@Environment(EnvType.CLIENT)
@Mixin(targets = "xyz/melvator/wavemotes/client/chat/MinecraftChatRenderer", remap = false)
public abstract class NativeLegacyRendererMixin {
    @Inject(method = "active", at = @At("HEAD"), cancellable = true)
    private static void wavechat$nativeOwnsRenderer(CallbackInfoReturnable<Boolean> cir) {
        // Cancelling at HEAD with false skips the original check entirely; before the announcement
        // the original body runs unchanged.
        if (NativeIdentity.announced()) cir.setReturnValue(false);
    }
}
