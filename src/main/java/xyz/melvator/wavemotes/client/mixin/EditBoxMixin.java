/*
 * Stamps the time an emote glyph enters a text box and uses that stamp to animate its reveal while
 * the box draws. The stamp is set when method_1852 receives text with more private-use code points
 * than the box holds, or after method_1867 expands a shortcode closed by inserted text. The draw
 * redirect turns the stamp into progress via MinecraftChatRenderer.entrance and hands it to
 * AnimatedEmotes. Emoji fonts and shortcode expansion apply only while the current screen is a
 * class_408 or a DirectMessagesScreen.
 */
package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.melvator.wavemotes.client.EmojiFont;
import xyz.melvator.wavemotes.client.EmoteCatalog;
import xyz.melvator.wavemotes.client.chat.MinecraftChatRenderer;
import xyz.melvator.wavemotes.client.dm.DirectMessagesScreen;
import xyz.melvator.wavemotes.client.media.AnimatedEmotes;
import xyz.melvator.wavemotes.client.media.MediaStore;

/**
 * Gives emotes in chat text boxes a reveal animation: animate any glyph added to
 * the line and expand a completed closed shortcode in place.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_342.class)
public abstract class EditBoxMixin {

    /**
     * nanoTime of the latest glyph insertion; zero until the first one.
     */
    @Unique private long wavemotes$emoteInsertedAt;

    @Inject(method = "method_1852", at = @At("HEAD"))
    private void wavemotes$animateAddedGlyph(final String value, final CallbackInfo ci) {
        final class_342 box = (class_342)(Object)this;
        // Compares counts, not positions: appending a glyph to "hi" goes from 0 to 1 and stamps,
        // while swapping one glyph for another keeps the count and does not.
        final long before = box.method_1882().codePoints()
                .filter(cp -> Character.getType(cp) == Character.PRIVATE_USE).count();
        final long after = value.codePoints()
                .filter(cp -> Character.getType(cp) == Character.PRIVATE_USE).count();
        if (after > before) this.wavemotes$emoteInsertedAt = System.nanoTime();
    }

    @Inject(method = "method_1867", at = @At("TAIL"))
    private void wavemotes$expandClosedShortcode(final String inserted, final CallbackInfo ci) {
        // A closing colon is needed to finish a shortcode.
        if (inserted == null || inserted.indexOf(':') < 0) return;
        final class_310 mc = class_310.method_1551();
        if (!(mc.field_1755 instanceof class_408)
                && !(mc.field_1755 instanceof DirectMessagesScreen)) return;
        final class_342 box = (class_342)(Object)this;
        final int cursor = box.method_1881();
        final String value = box.method_1882();
        // Min guards a caret past the end of the text.
        final String before = value.substring(0, Math.min(cursor, value.length()));
        final String expanded = mc.field_1755 instanceof class_408
                ? EmoteCatalog.expandOutgoing(before)
                : EmoteCatalog.expandChatShortcodes(before);
        if (expanded.equals(before)) return;
        // The rewrite passes through method_1852 and so also through the glyph-count hook above.
        box.method_1852(expanded + value.substring(Math.min(cursor, value.length())));
        // The caret lands at the end of the expanded prefix with nothing selected, so text after
        // the cursor stays after it.
        box.method_1883(expanded.length(), false);
        this.wavemotes$emoteInsertedAt = System.nanoTime();
    }

    @Unique
    private static class_5481 wavemotes$emoji(final class_5481 text) {
        final class_310 mc = class_310.method_1551();
        return !(mc.field_1755 instanceof class_408)
                && !(mc.field_1755 instanceof DirectMessagesScreen) ? text
                : EmojiFont.apply(text);
    }

    @Redirect(
            method = "method_48579",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_332;method_35720(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;III)I"))
    private int wavemotes$drawExternalPreview(final class_332 graphics,
            final class_327 font, final class_5481 text,
            final int x, final int y, final int color) {
        MediaStore.pumpUploads();
        final class_5481 fancy = wavemotes$emoji(text);
        final float progress = MinecraftChatRenderer.entrance(this.wavemotes$emoteInsertedAt, System.nanoTime());
        final int drawn = AnimatedEmotes.drawIntroduced(graphics, font, fancy, x, y, color, progress);
        // A negative width means no animated emote was drawn, so the line is drawn normally.
        return drawn >= 0 ? drawn : graphics.method_35720(font, fancy, x, y, color);
    }
}
