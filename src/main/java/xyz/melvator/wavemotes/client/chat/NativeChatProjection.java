/*
 * Mirrors messages from a NativeConnection into the game's chat message list so they appear as
 * ordinary chat lines. accept inserts or replaces one line per message id. synchronize drops lines
 * whose message has left the view or whose line the chat no longer holds, then re-feeds the
 * messages still present. clear removes every line this class inserted. The static map links each
 * message id to its inserted line in insertion order, and owner records which connection those
 * lines belong to; switching to a different connection wipes both first.
 */
package xyz.melvator.wavemotes.client.chat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_303;
import net.minecraft.class_310;

import xyz.melvator.wavemotes.client.hub.NativeConnection;
import xyz.melvator.wavemotes.client.mixin.ChatComponentAccessor;
import xyz.melvator.wavemotes.server.NativeMessage;

@Environment(EnvType.CLIENT)
public final class NativeChatProjection {
    /**
     * Holds the message, the exact line object inserted for it (later matched by identity, not
     * equality) and the connection's view version when it was recorded.
     */
    private record Line(NativeMessage message, class_303 gui, long viewVersion) {}

    private static final Map<String, Line> lines = new LinkedHashMap<>();
    private static NativeConnection owner;

    private NativeChatProjection() {}

    private static ChatComponentAccessor chat() {
        return (ChatComponentAccessor) class_310.method_1551().field_1705.method_1743();
    }

    /**
     * Uses identity comparison so only the line this class inserted counts. A result of -1 means
     * the chat list has already dropped that line.
     */
    private static int indexOf(class_303 target) {
        List<class_303> all = chat().wavemotes$allMessages();
        for (int i = 0; i < all.size(); i++) if (all.get(i) == target) return i;
        return -1;
    }

    /**
     * Removes only lines this class inserted and then refreshes the trimmed list so the visible
     * chat matches. Resetting owner lets the next accept claim any connection.
     */
    public static void clear() {
        if (!lines.isEmpty()) {
            ChatComponentAccessor access = chat();
            access.wavemotes$allMessages().removeIf(m -> lines.values().stream().anyMatch(line -> line.gui() == m));
            access.wavemotes$refreshTrimmedMessages();
        }
        lines.clear();
        owner = null;
    }

    public static void synchronize(NativeConnection connection) {
        // A different, absent or not-ready connection invalidates every projected line; only a
        // ready connection becomes the new owner.
        if (owner != connection || connection == null || !connection.viewReady()) {
            clear();
            if (connection == null || !connection.viewReady()) return;
            owner = connection;
        }
        ChatComponentAccessor access = chat();
        boolean removed = false;
        Iterator<Map.Entry<String, Line>> iterator = lines.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            NativeTimeline.Message visible = connection.message(entry.getKey());
            // Drops a line when its message is missing from a newer view version than the one
            // recorded, or when the chat no longer holds the line. Example: recorded at version 3
            // and missing at version 4, it is removed; missing while still at version 3, it is
            // kept.
            if ((visible == null && connection.viewVersion() > entry.getValue().viewVersion()) || indexOf(entry.getValue().gui()) < 0) {
                class_303 old = entry.getValue().gui();
                access.wavemotes$allMessages().removeIf(message -> message == old);
                iterator.remove();
                removed = true;
            }
        }
        if (removed) access.wavemotes$refreshTrimmedMessages();
        // Iterates over a copy because accept writes back into lines. Re-accepting an unchanged
        // revision returns early, so surviving messages cost nothing.
        for (String id : List.copyOf(lines.keySet())) {
            NativeTimeline.Message visible = connection.message(id);
            if (visible != null) accept(connection, visible.canonical());
        }
    }

    public static void accept(NativeConnection connection, NativeMessage message) {
        // Messages from another community, or from a channel this connection cannot see, are never
        // projected.
        if (!connection.viewReady() || !connection.community().equals(message.community()) ||
                connection.visibleChannels().stream().noneMatch(channel -> channel.id().equals(message.channel()))) return;
        if (owner != connection) {
            clear();
            owner = connection;
        }
        Line old = lines.get(message.id());
        // Equal or older revisions are ignored, so duplicate or out-of-order deliveries cannot
        // roll a line back.
        if (old != null && old.message().revision() >= message.revision()) return;
        class_2561 display = display(message);
        ChatComponentAccessor access = chat();
        int index = old == null ? -1 : indexOf(old.gui());
        class_303 replacement;
        // In-place replacement keeps the old line's list position and its other three components;
        // only the text changes.
        if (index >= 0) {
            replacement = new class_303(old.gui().comp_892(), display, old.gui().comp_915(), old.gui().comp_894());
            access.wavemotes$allMessages().set(index, replacement);
            access.wavemotes$refreshTrimmedMessages();
        } else {
            class_310 client = class_310.method_1551();
            replacement = new class_303(client.field_1705.method_1738(), display, null, null);
            // New lines go to the front, and the list is cut back to 100 entries from the end.
            // When the chat is scrolled away from position 0, the new-message flag is set.
            access.wavemotes$allMessages().addFirst(replacement);
            while (access.wavemotes$allMessages().size() > 100) access.wavemotes$allMessages().removeLast();
            access.wavemotes$refreshTrimmedMessages();
            if (access.wavemotes$scrollbarPos() > 0) access.wavemotes$setNewMessageSinceScroll(true);
            client.method_44713().method_44708(display);
        }
        lines.put(message.id(), new Line(message, replacement, connection.viewVersion()));
        // Forgets entries whose line fell out of the list, for example through the 100-entry cap.
        lines.entrySet().removeIf(entry -> indexOf(entry.getValue().gui()) < 0);
    }

    /**
     * Builds "[channel] name: body", with a hover on the name showing the subject and a "↪ "
     * marker on replies. Reactions are sorted by emoji and joined with two spaces on a grey line
     * below. Deleted messages show only the channel and a grey placeholder.
     */
    private static class_2561 display(NativeMessage message) {
        var out = class_2561.method_43470("[" + message.channel() + "] ");
        if (message.deleted()) return out.method_10852(
                class_2561.method_43470("[mensaje borrado]").method_27692(class_124.field_1080));
        if (!message.replyTo().isEmpty()) out.method_27693("↪ ");
        out.method_10852(class_2561.method_43470(message.name()).method_27694(s -> s.method_10949(
                new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(message.subject())))));
        out.method_27693(": ").method_10852(class_2561.method_43470(message.body()));
        if (!message.reactions().isEmpty()) {
            StringBuilder counts = new StringBuilder();
            new TreeMap<>(message.reactions()).forEach((emoji, count) -> {
                if (!counts.isEmpty()) counts.append("  ");
                counts.append(emoji).append(' ').append(count);
            });
            out.method_10852(class_2561.method_43470("\n" + counts).method_27692(class_124.field_1080));
        }
        return out;
    }
}
