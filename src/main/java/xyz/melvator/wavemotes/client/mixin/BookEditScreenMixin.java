/*
 * Before method_2407 runs, it rewrites each page of the book's page list through
 * EmoteCatalog.expandShortcodes. This happens only when sign emotes are enabled in the config and
 * WaveChatScope reports active. The signing flag is not checked, so both values of it get the same
 * expansion. Pages are replaced in place in the shadowed list, so the vanilla method that follows
 * reads the expanded text.
 */
package xyz.melvator.wavemotes.client.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_473;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.melvator.wavemotes.client.EmoteCatalog;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * Expands registered emote shortcodes in the book's pages before they are saved, when sign
 * emotes are enabled and WaveChat is active.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_473.class)
public abstract class BookEditScreenMixin {

    @Shadow @Final private List<String> field_17116;

    @Inject(method = "method_2407", at = @At("HEAD"))
    private void wavemotes$expandEmotes(boolean signing, CallbackInfo ci) {
        // Both conditions must hold. If either fails, every page is left as written.
        if (!WaveMotesConfig.get().signEmotesEnabled || !WaveChatScope.active()) {
            return;
        }
        for (int i = 0; i < this.field_17116.size(); i++) {
            String page = this.field_17116.get(i);
            // Null and empty pages are skipped, since there is nothing to expand.
            if (page == null || page.isEmpty()) continue;
            String expanded = EmoteCatalog.expandShortcodes(page);
            // Written back only when the expansion changed something, so unchanged pages keep the
            // same String instance.
            if (!expanded.equals(page)) {
                this.field_17116.set(i, expanded);
            }
        }
    }
}
