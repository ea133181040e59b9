package xyz.melvator.wavemotes.client.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_3532;
import net.minecraft.class_5481;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.melvator.wavemotes.client.EmojiFont;
import xyz.melvator.wavemotes.client.ScopeHint;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.chat.ChatTimeline;
import xyz.melvator.wavemotes.client.chat.MinecraftChatRenderer;
import xyz.melvator.wavemotes.client.hub.NativeIdentity;
import xyz.melvator.wavemotes.client.media.AnimatedEmotes;
import xyz.melvator.wavemotes.client.media.ChatImageControls;
import xyz.melvator.wavemotes.client.media.ChatMedia;
import xyz.melvator.wavemotes.client.media.ChatMediaRenderer;
import xyz.melvator.wavemotes.client.media.MediaStore;
import xyz.melvator.wavemotes.client.music.JamInvite;
import xyz.melvator.wavemotes.client.reply.ChatEdit;
import xyz.melvator.wavemotes.client.reply.ChatLinks;
import xyz.melvator.wavemotes.client.reply.ChatReply;
import xyz.melvator.wavemotes.client.reply.ChatRich;
import xyz.melvator.wavemotes.client.reply.NotificationSound;
import xyz.melvator.wavemotes.client.reply.RichTags;

/**
 * Decorates incoming chat lines with WaveMotes' additions (edits, replies, rich
 * tags, links and media) and draws the chat through the mod's renderer when active.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public abstract class ChatComponentMixin {

    /// The line exactly as it arrived, before any decoration. The timeline keeps
    /// this alongside the displayed line.
    @Unique private class_2561 wavemotes$rawIncoming;

    /**
     * Mixin discards shadow bodies, so the throw only marks a stub that must never run as written.
     */
    @Shadow @Final private class_310 field_2062;

    @Shadow @Final private List<class_303> field_2061;

    @Shadow private void method_44813() {
        throw new AssertionError();
    }

    @Shadow private int method_44752() {
        throw new AssertionError();
    }

    /** The incoming message, with WaveMotes' chat additions layered on. */
    @ModifyVariable(
            method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
            at = @At("HEAD"), argsOnly = true, index = 1)
    private class_2561 wavemotes$expandMedia(final class_2561 original) {
        // EmojiFont runs last, over the fully decorated line, so text added by the decorators is
        // covered too.
        return EmojiFont.apply(this.wavemotes$decorate(original));
    }

    @Unique
    private class_2561 wavemotes$decorate(final class_2561 original) {
        // Scroll anchoring happens before every early return, so it applies to each incoming line
        // while the renderer is active.
        if (MinecraftChatRenderer.active()) {
            MinecraftChatRenderer.anchorScroll();
        }
        // Stored before any early return so the TAIL hook pairs each line with this call's raw
        // text. It is also stored when null, and the TAIL hook then falls back to its own
        // argument.
        this.wavemotes$rawIncoming = original;
        final WaveMotesConfig cfg = WaveMotesConfig.get();
        if (original == null) return original;
        // While the native identity is announced, Minecraft's copy is left undecorated.
        if (NativeIdentity.announced()) return original;
        // Outside the WaveMotes chat scope, only inspect the line for a scope hint.
        if (!WaveChatScope.active()) {
            ScopeHint.inspect(original.getString());
            return original;
        }
        // Direct-message copies are left untouched here.
        if (original.method_10866().method_10955() != null
                && original.method_10866().method_10955().startsWith("wc:private:")) return original;
        // message advances step by step, so the catch below returns the line decorated up to the
        // step that failed.
        class_2561 message = original;
        try {
            // A message-edit replaces the line it corrects; a reply pings its recipient.
            final ChatEdit.Notice edit = ChatEdit.noticeOf(message.getString());
            if (edit != null) {
                // Remove the superseded copy wherever it currently sits, including beneath an
                // intervening message. Verifying both author and original payload prevents
                // replacing an unrelated message.
                class_2561 previousMessage = null;
                // Index 0 is the newest line (the TAIL hook records get(0)), so the most recent
                // matching copy is the one replaced.
                search: for (int i = 0; i < this.field_2061.size(); i++) {
                    final class_2561 candidate = this.field_2061.get(i).comp_893();
                    final String previous = candidate.getString();
                    final String previousAuthor = ChatReply.authorOf(previous);
                    String originalBody = ChatReply.wireBodyOf(previous);
                    // With the renderer active, the displayed line may already be decorated. The
                    // fingerprint is then taken from the raw text kept in the timeline. The
                    // displayed text is used when no entry matches.
                    if (MinecraftChatRenderer.active()) {
                        for (final var entry : ChatTimeline.LIVE.entries()) {
                            if (entry.message != this.field_2061.get(i)) continue;
                            originalBody = ChatReply.wireBodyOf(entry.raw.getString());
                            break;
                        }
                    }
                    // A null fingerprint means a matching author alone is enough.
                    final boolean sameMessage = edit.fingerprint() == null
                            || edit.fingerprint().equals(ChatEdit.fingerprint(originalBody));
                    if (previousAuthor != null && previousAuthor.equalsIgnoreCase(edit.author()) && sameMessage) {
                        previousMessage = candidate;
                        // Only one line is removed, and the loop stops at once, so removing while
                        // iterating never skips an index. method_44813 rebuilds the lines, and
                        // that also fires the image-choice hook at its TAIL.
                        this.field_2061.remove(i);
                        this.method_44813();
                        break search;
                    }
                }
                // previousMessage stays null when no earlier copy matched.
                message = ChatEdit.displayed(edit, previousMessage);
            }
            final String selfName = this.field_2062.method_1548().method_1676();
            // The ping is decided before decoration. Mentions count only with rich tags on, and
            // replies always count. The sound plays at most once per line.
            if ((cfg.richTagsEnabled && RichTags.mentionsSelf(message))
                    || ChatReply.repliesTo(message.getString(), selfName)) this.wavemotes$ping();
            message = ChatRich.decorate(message);
            message = JamInvite.decorate(message);
            if (cfg.richTagsEnabled) message = RichTags.decorate(message);
            message = ChatLinks.decorate(ChatReply.decorate(message));
            // With media off, the decorated line is returned without media expansion.
            if (!cfg.chatMediaEnabled) return message;

            final class_338 self = (class_338)(Object) this;
            final int chatWidth = class_3532.method_15357(self.method_1811() / self.method_1814());
            return ChatMedia.expand(
                    message, chatWidth, this.method_44752(),
                    cfg.mediaScalePercent, cfg.mediaMaxLines);
        } catch (final Exception e) {
            // Any failure falls back to the partially decorated line instead of dropping it.
            return message;
        }
    }

    /**
     * Record the message for the renderer-owned timeline, keyed on the newest line
     * together with the message as it arrived.
     */
    @Inject(
            method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
            at = @At("TAIL"))
    private void wavemotes$rememberMessage(final class_2561 message,
            final class_7469 signature, final class_7591 tag, final CallbackInfo ci) {
        // The list is empty when nothing was added. Otherwise get(0) is the line just added.
        if (!this.field_2061.isEmpty()) {
            ChatTimeline.LIVE.add(
                    this.field_2061.get(0),
                    this.wavemotes$rawIncoming == null ? message : this.wavemotes$rawIncoming);
        }
    }

    /// Live hit-testing must follow the virtual timeline, not the vanilla chat's index.
    @Inject(method = "method_1816", at = @At("HEAD"), cancellable = true)
    private void wavemotes$ownStyle(final double x, final double y,
            final CallbackInfoReturnable<class_2583> cir) {
        // The vanilla lookup is skipped entirely, and the renderer's result is returned even when
        // it is null.
        if (MinecraftChatRenderer.active()) {
            cir.setReturnValue(MinecraftChatRenderer.styleAt(x, y));
        }
    }

    /**
     * Clearing chat drops this mod's timeline too, so no entry can resolve to a
     * message that was just removed.
     */
    @Inject(method = "method_1808", at = @At("HEAD"))
    private void wavemotes$clearOwnHistory(final boolean clearRecent, final CallbackInfo ci) {
        // Runs at HEAD, so the timeline is cleared whatever clearRecent is.
        ChatTimeline.LIVE.clear();
        MinecraftChatRenderer.invalidate();
    }

    private void wavemotes$ping() {
        NotificationSound.playConfigured();
    }

    /** Pump animated-GIF uploads on the render thread and draw the chat timeline. */
    @Inject(method = "method_1805", at = @At("HEAD"), cancellable = true)
    private void wavemotes$pumpUploads(final class_332 graphics,
            final int tickCount, final int mouseX, final int mouseY, final boolean focused,
            final CallbackInfo ci) {
        final WaveMotesConfig cfg = WaveMotesConfig.get();
        if (MinecraftChatRenderer.active()) {
            // The whole chat is ours to scroll, size and animate: draw the virtual
            // timeline alone and skip vanilla's rendering.
            MinecraftChatRenderer.render(
                    graphics, tickCount, mouseX, mouseY, focused);
            // Cancelling skips vanilla drawing. Uploads are not pumped here on this path.
            ci.cancel();
            return;
        }
        // When media/emotes are off, stop scanning the upload queue every frame.
        if (cfg.chatMediaEnabled || cfg.animatedEmotesEnabled) MediaStore.pumpUploads();
    }

    /** Re-apply per-message image choices after the chat lines are rebuilt. */
    @Inject(method = "method_44813", at = @At("TAIL"))
    private void wavemotes$reapplyImageChoices(final CallbackInfo ci) {
        // Runs after every rebuild, including the one triggered by an edit replacing a line.
        ChatImageControls.reapply(((ChatComponentAccessor)(Object) this).wavemotes$trimmedMessages(),
                this.method_44752());
    }

    /**
     * Draw text normally, but hand marked message lines to {@link ChatMediaRenderer}
     * at the same x/y scaled by the chat font setting.
     */
    @Redirect(
            method = "method_1805",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_332;method_35720(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;III)I"))
    private int wavemotes$drawLine(final class_332 graphics,
            final class_327 font, class_5481 text, final int x, final int y, final int color) {
        // Masking comes first, so both the emote drawing and the marker lookup see the masked
        // text.
        text = ChatRich.mask(text);
        final int drawn = AnimatedEmotes.draw(graphics, font, text, x, y, color);
        // A negative result means AnimatedEmotes did not draw this line.
        if (drawn >= 0) return drawn;
        if (WaveMotesConfig.get().chatMediaEnabled) {
            final ChatMedia.Marker marker = ChatMedia.markerOf(text);
            if (marker != null) {
                // This redirect runs inside vanilla's translated line pass. Reproduce vanilla's
                // local coordinate system so chat height and distance from the bottom both follow
                // the chat line spacing.
                final int lineHeight = this.method_44752();
                final double spacing = this.field_2062.field_1690.method_42546().method_41753();
                // Spacing 0 gives -8, spacing 0.5 gives round(-12 + 2) = -10, and spacing 1 gives
                // round(-16 + 4) = -12.
                final int offset = (int) Math.round(-8.0D * (spacing + 1.0D) + 4.0D * spacing);
                final int sliceTop = y - offset - lineHeight;
                // The top byte of color is the alpha: 0xFF gives 1.0, and 0x80 gives about 0.50.
                final float alpha = ((color >>> 24) & 0xFF) / 255.0F;
                // The media takes the place of the line's text, so x is returned as-is.
                ChatMediaRenderer.draw(graphics, marker, x, sliceTop, lineHeight, alpha);
                return x;
            }
        }
        // Lines that are neither emotes nor media markers draw as vanilla would.
        return graphics.method_35720(font, text, x, y, color);
    }
}
