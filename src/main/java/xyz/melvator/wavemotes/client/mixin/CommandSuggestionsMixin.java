/*
 * Extends chat-box suggestions with emote shortcodes and Discord mentions, but only while
 * WaveChatScope is active. Three HEAD hooks on method_23934 handle plain chat, text not starting
 * with "/": each may replace the pending suggestion future field_21611, call method_23920(false)
 * and cancel vanilla. Two RETURN hooks run after vanilla has built its suggestions: one offers
 * emotes inside the chat text of a slash command, the other narrows plain-chat suggestions to
 * online player names. A separate RETURN hook on method_23931 swaps in expanded text for saved
 * external emote tokens.
 */
package xyz.melvator.wavemotes.client.mixin;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_4717;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.melvator.wavemotes.client.CommandMessage;
import xyz.melvator.wavemotes.client.DiscordMentions;
import xyz.melvator.wavemotes.client.EmoteCatalog;
import xyz.melvator.wavemotes.client.ExternalEmoteSuggestion;
import xyz.melvator.wavemotes.client.LabeledSuggestion;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.media.ChatMedia;

/**
 * Adds emote shortcode and Discord mention tab-completion to the chat box:
 *
 * <ul>
 *   <li>On plain chat ({@code method_23934}), offer `:shortcode:` matches for the
 *       word before the cursor and cancel the vanilla suggestions.
 *   <li>After vanilla on slash commands: if the caret is in the command's chat text
 *       and no argument suggestions are shown, offer emotes there instead.
 * </ul>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4717.class)
public abstract class CommandSuggestionsMixin {

    @Shadow @Final class_342 field_21599;
    /**
     * The suggestion future shared by every hook here; a hook that replaces it with a completed
     * future then calls method_23920(false) so the new list is used.
     */
    @Shadow private CompletableFuture<Suggestions> field_21611;
    @Shadow private class_4717.class_464 field_21612;
    @Shadow boolean field_21614;
    @Shadow public abstract void method_23920(boolean narrate);
    @Shadow public abstract void method_23934();

    @Inject(method = "method_23934", at = @At("HEAD"), cancellable = true)
    private void wavemotes$closeSuggestionsAfterCompletedEmote(final CallbackInfo ci) {
        if (!WaveChatScope.active()) return;
        final String text = this.field_21599.method_1882();
        final int cursor = this.field_21599.method_1881();
        // A caret beyond the text would make substring throw; under three characters before the
        // caret the check is skipped, and slash commands are left to the RETURN hook.
        if (cursor < 3 || cursor > text.length() || text.startsWith("/")) return;
        if (!CommandMessage.endsWithShortcode(text.substring(0, cursor))) return;
        // Brigadier's Suggestions.empty() is already a completed future, so it can be stored as
        // is; cancelling stops vanilla from filling the list again.
        this.field_21611 = Suggestions.empty();
        this.method_23920(false);
        ci.cancel();
    }

    @Inject(method = "method_23934", at = @At("HEAD"), cancellable = true)
    private void wavemotes$emoteSuggestions(final CallbackInfo ci) {
        if (!WaveChatScope.active()) return;
        final String text = this.field_21599.method_1882();
        final int cursor = this.field_21599.method_1881();
        if (cursor < 1 || cursor > text.length() || text.startsWith("/")) return;
        // Floor 0 lets the colon sit anywhere in plain chat.
        final Suggestions emotes = wavemotes$emotesAt(text, cursor, 0);
        if (emotes == null) return;
        this.field_21611 = CompletableFuture.completedFuture(emotes);
        this.method_23920(false);
        ci.cancel();
    }

    @Inject(method = "method_23934", at = @At("RETURN"))
    private void wavemotes$emoteSuggestionsInCommandText(final CallbackInfo ci) {
        if (!WaveChatScope.active()) return;
        final String text = this.field_21599.method_1882();
        final int cursor = this.field_21599.method_1881();
        // Only slash commands; plain chat is handled by the HEAD hooks.
        if (cursor < 1 || cursor > text.length() || !text.startsWith("/")) return;
        // A real Brigadier argument with suggestions owns the keyboard.
        if (this.field_21614 && this.field_21612 != null) return;
        // Negative when the command has no chat text; a caret before start is still in the command
        // name or arguments, where vanilla's suggestions stay.
        final int start = CommandMessage.inChatLine(text);
        if (start < 0 || cursor < start) return;
        // A finished shortcode closes the list: the future is emptied and field_21612 cleared;
        // nothing is cancelled because vanilla has already returned.
        if (CommandMessage.endsWithShortcode(text.substring(start, cursor))) {
            this.field_21611 = Suggestions.empty();
            this.field_21612 = null;
            return;
        }
        final Suggestions emotes = wavemotes$emotesAt(text, cursor, start);
        if (emotes == null) return;
        this.field_21611 = CompletableFuture.completedFuture(emotes);
        this.method_23920(false);
    }

    private static Suggestions wavemotes$emotesAt(final String text, final int cursor, final int floor) {
        // Searches backwards from the character just before the caret. Example: "hi :smi" with the
        // caret at 7 gives colon 3, char 2 is a space, word "smi", range 3..7.
        final int colon = text.lastIndexOf(':', cursor - 1);
        // Rejects a missing colon (-1 is below any floor used here), a colon before the command's
        // chat text, and a colon glued to a preceding character such as "a:b".
        if (colon < floor || !(colon <= 0 || text.charAt(colon - 1) == ' ')) return null;
        final String word = text.substring(colon + 1, cursor);
        // The last colon may be followed by a space, e.g. ":a b", which is no longer a shortcode
        // word.
        if (word.indexOf(' ') >= 0) return null;
        final List<EmoteCatalog.Entry> matches = EmoteCatalog.matching(word);
        if (matches.isEmpty()) return null;
        // The range starts at the colon, so accepting a suggestion replaces the typed ":smi" with
        // the entry's insert text.
        final StringRange range = StringRange.between(colon, cursor);
        final List<Suggestion> list = new ArrayList<>(matches.size());
        for (final EmoteCatalog.Entry m : matches) {
            final String externalFile = m.savedExternalFile();
            final LiteralMessage tooltip = new LiteralMessage(":" + m.name() + ":");
            // Entries with a saved external file get the subclass carrying name and file; all
            // others are plain suggestions, both with a ":name:" tooltip.
            list.add(externalFile != null
                    ? new ExternalEmoteSuggestion(range, m.insert(), m.name(), externalFile, tooltip)
                    : new Suggestion(range, m.insert(), tooltip));
        }
        return new Suggestions(range, list);
    }

    /// Show saved external emotes (`[dmo:` tokens) in the input's formatted text.
    @Inject(method = "method_23931", at = @At("RETURN"), cancellable = true)
    private void wavemotes$formatSavedExternal(final String text, final int offset,
            final CallbackInfoReturnable<class_5481> cir) {
        // Cheap skip: without a "[dmo:" token there is nothing to expand.
        if (text.indexOf("[dmo:") < 0) return;
        final class_2561 expanded = ChatMedia.expandEmotes(class_2561.method_43470(text));
        // Only replaces vanilla's formatted result when expansion changed the visible string.
        if (!expanded.getString().equals(text)) cir.setReturnValue(expanded.method_30937());
    }

    @Inject(method = "method_23934", at = @At("HEAD"), cancellable = true)
    private void wavemotes$discordMentionSuggestions(final CallbackInfo ci) {
        if (!WaveChatScope.active()) return;
        final String text = this.field_21599.method_1882();
        final int cursor = this.field_21599.method_1881();
        if (cursor < 1 || cursor > text.length() || text.startsWith("/")) return;
        final int at = text.lastIndexOf('@', cursor - 1);
        // The '@' must open the text or follow whitespace; "hey @ali" with the caret at 8 gives at
        // 4 and word "ali", while "a@b" is ignored.
        if (at < 0 || (at > 0 && !Character.isWhitespace(text.charAt(at - 1)))) return;
        final String word = text.substring(at + 1, cursor);
        // Newlines or words over 64 characters end the lookup without touching vanilla.
        if (word.indexOf('\n') >= 0 || word.length() > 64) return;
        if (!DiscordMentions.loaded()) {
            // Until mentions are loaded, a refresh is started with method_23934 as its callback
            // and vanilla's suggestions run meanwhile.
            DiscordMentions.refresh(this::method_23934);
            return;
        }
        final List<DiscordMentions.Entry> matches = DiscordMentions.matching(word);
        if (matches.isEmpty()) return;
        final StringRange range = StringRange.between(at, cursor);
        final List<Suggestion> list = new ArrayList<>(matches.size());
        for (final DiscordMentions.Entry match : matches) {
            // Inserts "@" plus the mention, shows the label, and uses "Discord" as tooltip when
            // the detail is blank.
            list.add(new LabeledSuggestion(range, "@" + match.mention(), match.label(),
                    new LiteralMessage(match.detail().isBlank() ? "Discord" : match.detail())));
        }
        this.field_21611 = CompletableFuture.completedFuture(new Suggestions(range, list));
        this.method_23920(false);
        ci.cancel();
    }

    /// On plain chat, keep only suggestions that name an online player, unless the
    /// current word is a mention or a shortcode.
    @Inject(method = "method_23934", at = @At("RETURN"))
    private void wavemotes$filterPlainChatSuggestions(final CallbackInfo ci) {
        if (!WaveChatScope.active()) return;
        final int cursor = this.field_21599.method_1881();
        final String text = this.field_21599.method_1882();
        // A null future means vanilla produced nothing to filter.
        if (cursor < 0 || cursor > text.length() || text.startsWith("/") || this.field_21611 == null) return;
        String before = text.substring(0, cursor);
        int wordStart = before.length();
        while (wordStart > 0 && !Character.isWhitespace(before.charAt(wordStart - 1))) wordStart--;
        final String word = before.substring(wordStart);
        if (word.startsWith("@") || word.startsWith(":")) return;
        final class_310 minecraft = class_310.method_1551();
        // Without method_1562 there is no player list to filter against, so suggestions are kept.
        if (minecraft.method_1562() == null) return;
        final Set<String> onlinePlayers = new HashSet<>();
        minecraft.method_1562().method_2880()
                .forEach(player -> onlinePlayers.add(player.method_2966().getName().toLowerCase(Locale.ROOT)));
        // Filtering is chained onto the future so it works whether or not vanilla's suggestions
        // have finished; names compare case-insensitively, so "steve" survives when "Steve" is
        // online.
        this.field_21611 = this.field_21611.thenApply(suggestions -> {
            final List<Suggestion> filtered = suggestions.getList().stream()
                    .filter(s -> onlinePlayers.contains(s.getText().toLowerCase(Locale.ROOT)))
                    .toList();
            return new Suggestions(suggestions.getRange(), filtered);
        });
    }
}
