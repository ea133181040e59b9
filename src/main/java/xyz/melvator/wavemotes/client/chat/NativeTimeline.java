/*
 * Validates community feed payloads and keeps at most 100 messages keyed by id and ordered by
 * sequence. apply() either rebuilds from a snapshot (reset) or advances the stored state with
 * ordered events. It assigns the new map, generation and cursor only after every check passes, so
 * a bad payload leaves the previous view untouched. parse() enforces the community and
 * own-reaction rules, and decodeMessage() exposes it for single messages.
 */
package xyz.melvator.wavemotes.client.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.server.NativeMessage;
import xyz.melvator.wavemotes.server.NativeProvenance;

/** Strict decoder for native community feed events. */
@Environment(EnvType.CLIENT)
public final class NativeTimeline {
    private final String community;

    @Environment(EnvType.CLIENT)
/** Canonical native message snapshot with its current reaction selections. */
public record Message(NativeMessage canonical, Set<String> ownReactions) {
        /**
         * Copies the set so later changes to the caller's set do not reach the record.
         */
        public Message { ownReactions = Set.copyOf(ownReactions); }
        public String id() { return canonical.id(); }
        public String community() { return canonical.community(); }
        public String channel() { return canonical.channel(); }
        public String subject() { return canonical.subject(); }
        public String name() { return canonical.name(); }
        public String origin() { return canonical.origin(); }
        public String body() { return canonical.body(); }
        public String replyTo() { return canonical.replyTo(); }
        public long sequence() { return canonical.sequence(); }
        public long createdMillis() { return canonical.createdMillis(); }
        public int revision() { return canonical.revision(); }
        public boolean deleted() { return canonical.deleted(); }
        public Map<String, Integer> reactions() { return canonical.reactions(); }
        public NativeProvenance provenance() { return canonical.provenance(); }
    }

    /**
     * Insertion order equals sequence order because apply() rebuilds the map from a sorted list.
     */
    private Map<String, Message> messages = new LinkedHashMap<>();
    private String generation = "";
    /**
     * Cursor of the last accepted feed; a non-reset feed may not move it backwards.
     */
    private long cursor;
    private static final int LIMIT = 100;

    public NativeTimeline(String community) {
        this.community = key(community);
    }

/** Current feed generation. */
public synchronized String generation() { return generation; }
/** Current feed cursor. */
public synchronized long cursor() { return cursor; }
/** Exact message lookup by identifier. */
public synchronized Message message(String id) { return messages.get(id); }

/** Immutable view messages for one channel. */
public synchronized List<Message> messages(String channel) {
        return messages.values().stream().filter(m -> m.channel().equals(channel)).toList();
    }

/** Clears the view. */
public synchronized void clear() { messages = new LinkedHashMap<>(); generation = ""; cursor = 0; }

/** Rejects malformed input and then replaces the state atomically. */
public synchronized void apply(JsonObject feed) {
        String nextGeneration = feed.get("generation").getAsString();
        if (nextGeneration.isEmpty() || nextGeneration.length() > 256) throw new IllegalArgumentException("invalid generation");
        long nextCursor = number(feed.get("cursor"));
        boolean reset = bool(feed.get("reset"));
        // Without reset, the generation must match and the cursor may not go backwards; anything
        // else must arrive as a reset.
        if (!reset && (!nextGeneration.equals(generation) || nextCursor < cursor)) throw new IllegalArgumentException("native view requires reset");
        var next = reset ? new LinkedHashMap<String, Message>() : new LinkedHashMap<>(messages);
        JsonArray snapshot = feed.getAsJsonArray("messages"), events = feed.getAsJsonArray("events");
        // A reset carries only a snapshot and an incremental feed carries only events, each with
        // at most 100 entries.
        if (snapshot.size() > LIMIT || events.size() > LIMIT || (reset && !events.isEmpty()) || (!reset && !snapshot.isEmpty())) throw new IllegalArgumentException("invalid native feed shape");
        for (JsonElement item : snapshot) {
            var message = parse(item.getAsJsonObject());
            if (next.put(message.id(), message) != null) throw new IllegalArgumentException("duplicate native message");
        }
        long at = cursor;
        for (JsonElement item : events) {
            JsonObject event = item.getAsJsonObject();
            long eventCursor = number(event.get("cursor"));
            // Event cursors must rise strictly, starting after the stored cursor and not beyond
            // the feed's cursor. For example, a stored cursor of 10 and a feed cursor of 13 allow
            // 11,12,13 but not 10 or 14.
            if (eventCursor <= at || eventCursor > nextCursor) throw new IllegalArgumentException("invalid event ordering");
            at = eventCursor;
            // kind is only checked against the four known values; every kind is then applied the
            // same way, by replacing the whole message.
            if (!Set.of("created", "edited", "reaction", "deleted").contains(event.get("kind").getAsString())) throw new IllegalArgumentException("unknown native event");
            var message = parse(event.getAsJsonObject("payload"));
            if (!message.id().equals(event.get("message").getAsString()) || !message.channel().equals(event.get("channel").getAsString())) throw new IllegalArgumentException("event identity mismatch");
            var old = next.get(message.id());
            // Equal revisions must be identical, older revisions are skipped, and equal or newer
            // ones overwrite.
            if (old != null && old.revision() == message.revision() && !old.canonical().equals(message.canonical())) throw new IllegalArgumentException("conflicting native revision");
            if (old != null && old.revision() > message.revision()) continue;
            next.put(message.id(), message);
        }
        var ordered = new ArrayList<>(next.values());
        ordered.sort(Comparator.comparingLong(Message::sequence));
        var sequences = new TreeSet<Long>();
        // Two messages may not share a sequence number, even with different ids.
        for (var message : ordered) if (!sequences.add(message.sequence())) throw new IllegalArgumentException("duplicate sequence");
        var bounded = new LinkedHashMap<String, Message>();
        // Keeps the 100 highest sequences. For example, 98 stored plus 5 new messages makes 103,
        // and the 3 oldest are dropped.
        for (var message : ordered.subList(Math.max(0, ordered.size() - LIMIT), ordered.size())) bounded.put(message.id(), message);
        messages = bounded; generation = nextGeneration; cursor = nextCursor;
    }

    private Message parse(JsonObject value) {
        var canonical = NativeMessage.parse(value);
        if (!community.equals(canonical.community())) throw new IllegalArgumentException("wrong native community");
        JsonElement ownValue = value.get("own_reactions");
        // own_reactions is required, even when empty, and holds at most 12 entries.
        if (ownValue == null || !ownValue.isJsonArray() || ownValue.getAsJsonArray().size() > 12) throw new IllegalArgumentException("invalid own reactions");
        var own = new TreeSet<String>();
        for (JsonElement item : ownValue.getAsJsonArray()) {
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("invalid own reaction");
            String emoji = item.getAsString();
            // Each own reaction must be one of the message's counted reactions and may appear only
            // once.
            if (!canonical.reactions().containsKey(emoji) || !own.add(emoji)) throw new IllegalArgumentException("invalid own reaction");
        }
        return new Message(canonical, own);
    }

    /** Decodes one native message object with the same validation used by feeds. */
    public Message decodeMessage(JsonObject value) { return parse(value); }

    private static long number(JsonElement value) {
        // Only bare JSON integers match, since a quoted string keeps its quotes in toString(). The
        // regex also rejects signs, fractions and exponents.
        if (value == null || !value.toString().matches("[0-9]{1,19}")) throw new IllegalArgumentException("invalid native number");
        long result = value.getAsLong();
        if (result < 0) throw new IllegalArgumentException("invalid native number");
        return result;
    }
    private static boolean bool(JsonElement value) { if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("invalid native boolean"); return value.getAsBoolean(); }
    /**
     * Keys are 1 to 128 characters drawn from letters, digits, underscore, dot, colon and hyphen;
     * null fails too.
     */
    private static String key(String value) { if (value == null || !value.matches("[A-Za-z0-9_.:-]{1,128}")) throw new IllegalArgumentException("invalid native key"); return value; }
}
