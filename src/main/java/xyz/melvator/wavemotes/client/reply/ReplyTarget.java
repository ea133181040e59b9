package xyz.melvator.wavemotes.client.reply;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_303;
import net.minecraft.class_310;

import xyz.melvator.wavemotes.client.chat.ChatTimeline;
import xyz.melvator.wavemotes.client.chat.MinecraftChatRenderer;
import xyz.melvator.wavemotes.client.dm.DirectMessages;
import xyz.melvator.wavemotes.client.mixin.ChatComponentAccessor;

/**
 * One chat line a reply could target: its author, its quoted body, its message id and the
 * object it came from (a {@link ChatTimeline.Entry} or a vanilla {@link class_303}), plus the
 * {@link DirectMessages.Partner} for a private conversation line.
 */
@Environment(EnvType.CLIENT)
public record ReplyTarget(String author, String quoted, String messageId,
                          DirectMessages.Partner privateTo, Object key) {

    private static final String PRIVATE = "wc:private:";

    public boolean isPrivate() { return privateTo != null; }

    /**
     * Moves a selection index in a newest-first list of {@code size} targets. Up goes one older,
     * stopping at the oldest; down goes one newer and then to -1 (nothing selected). An index
     * past the end counts as nothing selected. Never wraps.
     */
    public static int step(int current, int size, boolean up) {
        if (size <= 0) {
            return -1;
        }
        // Example with size 5: current 7 counts as -1, so up gives 0. Up from 4 stays at 4, and
        // down from 0 gives -1.
        if (current >= size) {
            current = -1;
        }
        if (up) {
            return Math.min(current + 1, size - 1);
        }
        // Down from nothing selected stays at -1.
        return current < 0 ? -1 : current - 1;
    }

    /**
     * Every chat line that yields a target, from the live timeline when the custom chat
     * renderer is active, otherwise from the vanilla chat history.
     */
    public static List<ReplyTarget> newestFirst() {
        List<ReplyTarget> out = new ArrayList<>();
        if (MinecraftChatRenderer.active()) {
            for (ChatTimeline.Entry entry : ChatTimeline.LIVE.entries()) {
                ReplyTarget target = of(entry);
                if (target != null) {
                    out.add(target);
                }
            }
            return out;
        }
        ChatComponentAccessor chat = (ChatComponentAccessor) class_310.method_1551().field_1705.method_1743();
        for (class_303 message : chat.wavemotes$allMessages()) {
            ReplyTarget target = of(message);
            if (target != null) {
                out.add(target);
            }
        }
        return out;
    }

    /** A timeline line, keeping its message id. */
    public static ReplyTarget of(ChatTimeline.Entry entry) {
        return entry == null ? null : from(entry.raw, entry.id, entry);
    }

    /** A vanilla chat line; it carries no message id. */
    public static ReplyTarget of(class_303 message) {
        // Vanilla lines carry no message id, so "" is stored.
        return message == null ? null : from(message.comp_893(), "", message);
    }

    private static ReplyTarget from(class_2561 raw, String messageId, Object key) {
        // Private lines carry "wc:private:<id>" as insertion; the id resolves to the stored direct message.
        String insertion = raw.method_10866().method_10955();
        if (insertion != null && insertion.startsWith(PRIVATE)) {
            DirectMessages.Message dm;
            try {
                // A non-numeric id after the prefix means the line is not a target.
                dm = DirectMessages.message(Long.parseLong(insertion.substring(PRIVATE.length())));
            } catch (NumberFormatException e) {
                return null;
            }
            if (dm == null) {
                return null;
            }
            DirectMessages.Partner partner = DirectMessages.partnerOf(dm);
            // Private targets use the partner's name as author and carry no message id.
            return new ReplyTarget(partner.name(), dm.body(), "", partner, key);
        }
        String line = raw.getString().trim();
        String author = ChatReply.authorOf(line);
        // Lines without a recognisable author are skipped.
        if (author == null) {
            return null;
        }
        // A null message id is stored as "".
        return new ReplyTarget(author, ChatReply.bodyOf(line), messageId == null ? "" : messageId, null, key);
    }
}
