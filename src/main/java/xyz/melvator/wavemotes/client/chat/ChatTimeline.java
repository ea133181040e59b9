/*
 * Keeps the client's recent chat as a newest-first list of at most 100 entries and attaches
 * server-sent metadata (numeric id, reply target, reaction counts, the player's own reactions) to
 * them. Incoming lines go through add, which either applies an edit notice to an existing entry or
 * prepends a new entry and then retries queued updates. update and own queue their data by id when
 * no entry can take it yet. An update binds by id, or else to the oldest id-less entry whose
 * author and normalised body match. Each visible change bumps a revision counter, so readers can
 * compare revision() instead of diffing entries().
 */
package xyz.melvator.wavemotes.client.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_5250;

import xyz.melvator.wavemotes.client.EmoteCatalog;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.media.ChatMedia;
import xyz.melvator.wavemotes.client.mixin.ChatComponentAccessor;
import xyz.melvator.wavemotes.client.reply.ChatEdit;
import xyz.melvator.wavemotes.client.reply.ChatLinks;
import xyz.melvator.wavemotes.client.reply.ChatReply;
import xyz.melvator.wavemotes.client.reply.ChatRich;

@Environment(EnvType.CLIENT)
public final class ChatTimeline {
    /**
     * Shared instance for the live chat view.
     */
    public static final ChatTimeline LIVE = new ChatTimeline();
    /**
     * Caps the entry list and both pending queues; the oldest item is dropped once the cap is
     * passed.
     */
    public static final int LIMIT = 100;

    @Environment(EnvType.CLIENT)
    public static final class Entry {
        public final class_303 message;
        public final class_2561 raw;
        /**
         * Stays empty until an update binds a numeric id; an empty replyTo means no reply link is
         * drawn.
         */
        public String id = "";
        public String replyTo = "";
        public Map<String, Integer> reactions = Map.of();
        public Set<String> ownReactions = Set.of();
        /**
         * reactionChoices holds emoji toggled on this client and reactionOrder the first-seen
         * order of keys; reaction and bind stop adding to either at 12 entries.
         */
        private final Set<String> reactionChoices = new LinkedHashSet<>();
        private final Set<String> reactionOrder = new LinkedHashSet<>();

        /**
         * Keys in reactionOrder come first, but only while still chosen or counted, then other
         * counted keys, then remaining choices. Example: order [a, b], reactions {c=1, a=2},
         * choices {b} gives a, b, c, and b shows a count of 0.
         */
        public Set<String> reactionKeys() {
            LinkedHashSet<String> keys = new LinkedHashSet<>();
            for (String key : reactionOrder) if (reactionChoices.contains(key) || reactions.containsKey(key)) keys.add(key);
            keys.addAll(reactions.keySet());
            keys.addAll(reactionChoices);
            return keys;
        }
        /**
         * Both timestamps are copied onto replacement entries when an edit rebuilds this one;
         * reactionsChangedAt stays 0 until a reaction change stamps it.
         */
        public long introducedAt = System.nanoTime();
        public long reactionsChangedAt;

        /**
         * Private lines are left out of edit notices, update matching and edit rewriting; the test
         * is only the wc:private: prefix of the style string read from raw.
         */
        public boolean privateMessage() {
            return raw.method_10866().method_10955() != null && raw.method_10866().method_10955().startsWith("wc:private:");
        }

        Entry(class_303 message, class_2561 raw) {
            this.message = message;
            this.raw = raw;
        }

        /**
         * Rebuilds the message one styled segment at a time so existing styles survive, then
         * appends the reaction line.
         */
        public class_2561 visible() {
            class_5250 out = class_2561.method_43473();
            message.comp_893().method_27658((style, text) -> {
                // Only segments starting with ↪ get the reply marker and a click that runs /wc
                // chat jump with the replied-to id.
                if (!this.replyTo.isEmpty() && text.startsWith("↪")) style = style.method_10975("wc:reply:" + this.replyTo).method_10958(new class_2558(class_2558.class_2559.field_11750, "/wc chat jump " + this.replyTo));
                out.method_10852(class_2561.method_43470(text).method_27696(style));
                return Optional.empty();
            }, class_2583.field_24360);
            // Each key renders as the key and its count, two spaces from the next, with a hover
            // reading key: count.
            if (!reactionKeys().isEmpty()) {
                class_5250 counts = class_2561.method_43473();
                for (String key : reactionKeys()) {
                    Map.Entry<String, Integer> item = Map.entry(key, reactions.getOrDefault(key, 0));
                    if (!counts.getString().isEmpty()) counts.method_27693("  ");
                    // Private-use emoji keys get a different colour.
                    boolean internal = item.getKey().codePoints().anyMatch(cp -> Character.getType(cp) == Character.PRIVATE_USE);
                    class_2568 hover = new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(item.getKey() + ": " + item.getValue()));
                    counts.method_10852(class_2561.method_43470(item.getKey()).method_27694(s -> s.method_10977(internal ? class_124.field_1068 : class_124.field_1080).method_10949(hover)));
                    counts.method_10852(class_2561.method_43470(" " + item.getValue()).method_27694(s -> s.method_10977(class_124.field_1080).method_10949(hover)));
                }
                out.method_27693("\n").method_10852(counts);
            }
            return out;
        }
    }

    /**
     * Index 0 is the newest entry; find and bind rely on this order.
     */
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Updates whose message has not arrived yet, keyed by id in arrival order so eviction drops
     * the oldest.
     */
    private final LinkedHashMap<String, Update> waiting = new LinkedHashMap<>();
    private long revision;
    /**
     * Own-reaction sets received before their entry had an id; bind applies and removes them.
     */
    private final Map<String, Set<String>> waitingOwn = new LinkedHashMap<>();

    @Environment(EnvType.CLIENT) private record Update(String id, String author, String body, String reply, Map<String, Integer> reactions, boolean edited) {}

    public long revision() { return this.revision; }
    /**
     * Returns an unmodifiable snapshot, but the Entry objects in it are the live mutable ones.
     */
    public List<Entry> entries() { return List.copyOf(this.entries); }

    public void clear() {
        this.entries.clear();
        this.waiting.clear();
        this.waitingOwn.clear();
        this.revision++;
    }

    public void add(class_303 message, class_2561 raw) {
        // The loop walks from index 0, so the newest entry by that author is edited. When the
        // notice carries a fingerprint, the entry's wire body must produce the same fingerprint.
        ChatEdit.Notice notice = raw.method_10866().method_10955() != null && raw.method_10866().method_10955().startsWith("wc:private:") ? null : ChatEdit.noticeOf(raw.getString());
        if (notice != null) for (int i = 0; i < entries.size(); i++) {
            Entry old = entries.get(i);
            String author = ChatReply.authorOf(old.raw.getString());
            if (author == null || !author.equalsIgnoreCase(notice.author()) || (notice.fingerprint() != null && !notice.fingerprint().equals(ChatEdit.fingerprint(ChatReply.wireBodyOf(old.raw.getString()))))) continue;
            // The replacement keeps the old comp_892 value, takes the incoming message's other
            // parts, rebuilds raw as <author> replacement and copies all metadata; no new line is
            // added.
            Entry updated = new Entry(new class_303(old.message.comp_892(), message.comp_893(), message.comp_915(), message.comp_894()), class_2561.method_43470("<" + author + "> " + notice.replacement()));
            updated.reactionChoices.addAll(old.reactionChoices);
            updated.reactionOrder.addAll(old.reactionOrder);
            updated.ownReactions = old.ownReactions;
            updated.id = old.id; updated.replyTo = old.replyTo; updated.reactions = old.reactions;
            updated.introducedAt = old.introducedAt; updated.reactionsChangedAt = old.reactionsChangedAt;
            entries.set(i, updated);
            revision++;
            return;
        }
        entries.add(0, new Entry(message, raw));
        // Past 100 entries the oldest, at the end, is dropped.
        if (entries.size() > LIMIT) entries.remove(entries.size() - 1);
        revision++;
        // Iterates over a copy because a successful bind removes the update from waiting.
        for (Update update : List.copyOf(waiting.values())) bind(update);
    }

    /**
     * Without a matching entry the set is parked until bind sees that id, and a later call for the
     * same id overwrites it.
     */
    public void own(String id, Set<String> own) {
        Entry entry = find(id);
        if (entry == null) {
            this.waitingOwn.put(id, Set.copyOf(own));
            while (waitingOwn.size() > LIMIT) waitingOwn.remove(waitingOwn.keySet().iterator().next());
            return;
        }
        if (!entry.ownReactions.equals(own)) {
            entry.ownReactions = Set.copyOf(own);
            revision++;
        }
    }

    /**
     * Applies a local toggle right away. The count moves +1 when turning on and -1 when turning
     * off, relative to the previous own state: with a=3, off to on gives 4, on to off gives 2, and
     * on to on stays 3. The result is floored at 0, and 0 removes the key.
     */
    public void reaction(String id, String emoji, boolean active) {
        Entry entry = find(id);
        if (entry == null) return;
        boolean was = entry.ownReactions.contains(emoji);
        HashSet<String> own = new HashSet<>(entry.ownReactions);
        TreeMap<String, Integer> counts = new TreeMap<>(entry.reactions);
        if (active) own.add(emoji); else own.remove(emoji);
        int count = Math.max(0, counts.getOrDefault(emoji, 0) + (active ? 1 : 0) - (was ? 1 : 0));
        if (count > 0) counts.put(emoji, count); else counts.remove(emoji);
        // offered is read before the emoji is recorded, so reactionsChangedAt is stamped only for
        // an emoji not already shown.
        boolean offered = entry.reactionKeys().contains(emoji);
        if (entry.reactionOrder.size() < 12) entry.reactionOrder.add(emoji);
        if (entry.reactionChoices.size() < 12) entry.reactionChoices.add(emoji);
        // Counts and the own set are written only when the state flips, though revision advances
        // either way.
        if (was != active) {
            if (!offered) entry.reactionsChangedAt = System.nanoTime();
            entry.reactions = Map.copyOf(counts);
            entry.ownReactions = Set.copyOf(own);
        }
        revision++;
    }

    /**
     * Searches newest to oldest and returns null when no entry has this id.
     */
    public Entry find(String id) {
        return this.entries.stream().filter(e -> id.equals(e.id)).findFirst().orElse(null);
    }

    public void update(String id, String author, String body, String reply, Map<String, Integer> reactions) {
        update(id, author, body, reply, reactions, false);
    }

    public void update(String id, String author, String body, String reply, Map<String, Integer> reactions, boolean edited) {
        // Reactions keep only keys of up to 64 characters with counts from 1 to 100000, and
        // collection stops at 12 kept, so which survive depends on the input map's iteration
        // order.
        if (!id.matches("[0-9]{1,20}")) return;
        TreeMap<String, Integer> safe = new TreeMap<>();
        for (var item : reactions.entrySet()) {
            if (safe.size() >= 12) break;
            if (item.getKey().length() <= 64 && item.getValue() > 0 && item.getValue() <= 100_000) safe.put(item.getKey(), item.getValue());
        }
        Update update = new Update(id, author, body, reply, Collections.unmodifiableMap(safe), edited);
        // An unbound update replaces any queued one for the same id; the queue keeps
        // first-insertion order, so the oldest id is evicted first.
        if (!bind(update)) {
            waiting.put(id, update);
            while (waiting.size() > LIMIT) waiting.remove(waiting.keySet().iterator().next());
        }
    }

    /**
     * Returns true when an entry took the update; add relies on this to drain waiting.
     */
    private boolean bind(Update update) {
        Entry entry = find(update.id);
        // Scanning from the end means repeated identical lines receive ids in the order they
        // arrived.
        if (entry == null) for (int i = entries.size() - 1; i >= 0; i--) {
            Entry candidate = entries.get(i);
            // Oldest entry without an id whose author and body match the update.
            if (candidate.id.isEmpty() && matches(candidate, update)) { entry = candidate; break; }
        }
        if (entry == null) return false;
        // The text is rewritten only when the wire body differs. The prefix up to the first '>' is
        // reused, or <author> when there is none, and the new text passes through ChatRich,
        // ChatReply and ChatLinks before optional media expansion.
        if (update.edited && !entry.privateMessage() && !ChatReply.wireBodyOf(entry.raw.getString()).equals(update.body)) {
            String original = entry.raw.getString();
            int close = original.indexOf('>');
            String prefix = close >= 0 ? original.substring(0, close + 1) + " " : "<" + update.author + "> ";
            class_2561 raw = class_2561.method_43470(prefix + update.body);
            class_2561 visible = ChatLinks.decorate(ChatReply.decorate(ChatRich.decorate(raw)));
            if (WaveMotesConfig.get().chatMediaEnabled) {
                class_310 mc = class_310.method_1551();
                class_338 chat = mc.field_1705.method_1743();
                visible = ChatMedia.expand(visible, (int) (chat.method_1811() / chat.method_1814()), ((ChatComponentAccessor) chat).wavemotes$getLineHeight(), WaveMotesConfig.get().mediaScalePercent, WaveMotesConfig.get().mediaMaxLines);
            }
            // A new Entry is needed because message and raw are final; it takes over the same list
            // slot.
            Entry replacement = new Entry(new class_303(entry.message.comp_892(), visible, entry.message.comp_915(), entry.message.comp_894()), raw);
            replacement.reactionChoices.addAll(entry.reactionChoices); replacement.reactionOrder.addAll(entry.reactionOrder); replacement.ownReactions = entry.ownReactions; replacement.id = entry.id; replacement.replyTo = entry.replyTo; replacement.reactions = entry.reactions; replacement.introducedAt = entry.introducedAt; replacement.reactionsChangedAt = entry.reactionsChangedAt;
            entries.set(entries.indexOf(entry), replacement);
            entry = replacement;
            revision++;
        }
        // changed is computed before the overwrite below would make these fields equal.
        boolean changed = !entry.id.equals(update.id) || !entry.replyTo.equals(update.reply) || !entry.reactions.equals(update.reactions);
        if (!entry.reactions.equals(update.reactions)) entry.reactionsChangedAt = System.nanoTime();
        entry.id = update.id;
        entry.replyTo = update.reply;
        entry.reactions = update.reactions;
        // New keys join reactionOrder up to 12 without moving earlier ones.
        for (String key : update.reactions.keySet()) if (entry.reactionOrder.size() < 12) entry.reactionOrder.add(key);
        if (this.waitingOwn.containsKey(update.id)) entry.ownReactions = this.waitingOwn.remove(update.id);
        this.waiting.remove(update.id);
        if (changed) this.revision++;
        return true;
    }

    /**
     * Authors compare case-insensitively and bodies after norm.
     */
    private static boolean matches(Entry e, Update u) {
        if (e.privateMessage()) return false;
        String author = ChatReply.authorOf(e.raw.getString());
        String body = ChatReply.bodyOf(e.raw.getString());
        return author != null && author.equalsIgnoreCase(u.author) && norm(body).equals(norm(u.body));
    }

    /**
     * Renders ChatRich formatting to plain text, expands emote shortcodes and collapses
     * whitespace, so formatting and spacing differences do not block a match; null becomes an
     * empty string.
     */
    private static String norm(String s) {
        if (s == null) return "";
        s = ChatRich.decorate(class_2561.method_43470(s)).getString();
        s = EmoteCatalog.expandShortcodes(s, true, true, Set.of());
        return s.replaceAll("\\s+", " ").trim();
    }
}
