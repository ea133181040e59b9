/*
 * Runs on every screen ahead of vanilla style click handling. A reply marker in a style's
 * insertion text is handed to the chat renderer's jump. A link recognised by ChatLinks goes
 * through the vanilla confirm-link screen, which opens the URL only on confirmation and then
 * returns to the screen the click came from.
 */
package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_407;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.melvator.wavemotes.client.chat.MinecraftChatRenderer;
import xyz.melvator.wavemotes.client.reply.ChatLinks;

/**
 * Handles reply jump markers and routes the mod's own links through the
 * vanilla link confirmation.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_437.class)
public abstract class ScreenLinkMixin {

    @Inject(method = "method_25430", at = @At("HEAD"), cancellable = true)
    private void wavemotes$confirmModLink(class_2583 style, CallbackInfoReturnable<Boolean> cir) {
        // A reply jump is carried in the style's insertion text.
        String marker = style == null ? null : style.method_10955();
        if (marker != null && marker.startsWith("wc:reply:") && MinecraftChatRenderer.active()) {
            // The 9-character prefix "wc:reply:" is cut off, so "wc:reply:abc" passes "abc" to
            // jump, and jump's result becomes the click's result.
            cir.setReturnValue(MinecraftChatRenderer.jump(marker.substring(9)));
            return;
        }
        String url = style == null ? null : ChatLinks.urlOf(style);
        // Styles without one of the mod's links fall through to vanilla handling.
        if (url == null) return;

        class_310 mc = class_310.method_1551();
        // With the option off the link is not opened.
        if (!mc.field_1690.method_42429().method_41753()) {
            cir.setReturnValue(false);
            return;
        }
        // Captured so the confirm callback can reopen this same screen whether the link was
        // accepted or refused.
        class_437 self = (class_437) (Object) this;
        mc.method_1507(new class_407(ok -> {
            if (ok) class_156.method_668().method_670(url);
            mc.method_1507(self);
        }, url, false));
        // Returning true marks the click as handled, so the original click handling does not run.
        cir.setReturnValue(true);
    }
}
