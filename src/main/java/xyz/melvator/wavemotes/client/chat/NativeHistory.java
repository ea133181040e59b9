/*
 * Holds one validated page of a channel's message history, decoded through a NativeTimeline so
 * that community and own-reaction checks match the live feed. page() accepts a page only when it
 * matches the channel, generation, before bound and minimum cursor the caller expects, and then
 * replaces the cache wholesale. feed() then patches cached messages from live events until a reset
 * or a generation change empties it. messages() and more() return nothing unless the selected
 * channel is the cached one, and every method is synchronized on the instance.
 */
package xyz.melvator.wavemotes.client.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Bounded read-only cache for one selected native history page. */
@Environment(EnvType.CLIENT)
public final class NativeHistory {
    private final NativeTimeline decoder;
    private String channel = "";
    private String generation = "";
    private Map<String, NativeTimeline.Message> messages = Map.of();
    private boolean more;

    public NativeHistory(String community) { decoder = new NativeTimeline(community); }

    public synchronized void clear() { generation = ""; channel = ""; messages = Map.of(); more = false; }
    public synchronized boolean active(String selected) { return !channel.isEmpty() && channel.equals(selected); }
    public synchronized boolean more(String selected) { return active(selected) && more; }
    public synchronized List<NativeTimeline.Message> messages(String selected) { return active(selected) ? List.copyOf(messages.values()) : List.of(); }
    public synchronized NativeTimeline.Message message(String id) { return messages.get(id); }

    public synchronized void page(JsonObject payload, String expectedChannel, long before, String expectedGeneration, long minimumCursor) {
        if (!expectedGeneration.equals(payload.get("generation").getAsString())
                || !expectedChannel.equals(payload.get("channel").getAsString())
                || number(payload, "before") != before
                || number(payload, "cursor") < minimumCursor) throw new IllegalArgumentException("history page is outside the current view");
        JsonArray values = payload.getAsJsonArray("messages");
        // more must be a real JSON boolean, not a string or a number.
        if (values == null || values.size() > 50 || !payload.get("more").isJsonPrimitive() || !payload.get("more").getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("invalid history page");
        var next = new LinkedHashMap<String, NativeTimeline.Message>();
        long sequence = 0;
        for (JsonElement item : values) {
            var message = decoder.decodeMessage(item.getAsJsonObject());
            // Messages must arrive in strictly rising sequence, all below the requested before
            // bound when it is non-zero, with no repeated id, so insertion order stays oldest
            // first.
            if (!message.channel().equals(expectedChannel) || message.sequence() <= sequence || (before > 0 && message.sequence() >= before) || next.put(message.id(), message) != null) throw new IllegalArgumentException("invalid history ordering");
            sequence = message.sequence();
        }
        long nextBefore = number(payload, "next_before");
        // next_before must equal the oldest message's sequence, or 0 for an empty page, and an
        // empty page may not claim more. For example, sequences 40,41,42 require next_before 40.
        if (nextBefore != (next.isEmpty() ? 0 : next.values().iterator().next().sequence()) || (next.isEmpty() && payload.get("more").getAsBoolean())) throw new IllegalArgumentException("invalid history continuation");
        // State is assigned only after every check has passed.
        channel = expectedChannel; generation = expectedGeneration; messages = next; more = payload.get("more").getAsBoolean();
    }

    public synchronized void feed(JsonObject payload) {
        if (channel.isEmpty()) return;
        // A reset or a different generation makes the cached page stale, so it is dropped rather
        // than patched.
        if (payload.get("reset").getAsBoolean() || !generation.equals(payload.get("generation").getAsString())) { clear(); return; }
        var next = new LinkedHashMap<>(messages);
        for (JsonElement item : payload.getAsJsonArray("events")) {
            JsonObject event = item.getAsJsonObject();
            String id = event.get("message").getAsString();
            var previous = next.get(id);
            // Events for messages outside the cached page are ignored, so the page never grows
            // from the feed.
            if (previous == null) continue;
            var updated = decoder.decodeMessage(event.getAsJsonObject("payload"));
            if (!updated.id().equals(id) || !updated.channel().equals(channel)) throw new IllegalArgumentException("history event identity mismatch");
            // A matching revision must carry identical content. A lower revision is stale and
            // skipped, while an equal or higher one replaces the entry in place and keeps page
            // order.
            if (updated.revision() == previous.revision() && !updated.canonical().equals(previous.canonical())) throw new IllegalArgumentException("conflicting history revision");
            if (updated.revision() >= previous.revision()) next.put(id, updated);
        }
        messages = next;
    }

    private static long number(JsonObject object, String field) {
        var value = object.get(field);
        // Only bare JSON numbers of 1 to 16 digits match. A quoted string keeps its quotes in
        // toString() and fails, as do signs, fractions and exponents.
        if (value == null || !value.toString().matches("[0-9]{1,16}")) throw new IllegalArgumentException("invalid history number");
        long number = value.getAsLong();
        // The upper bound is 2^53 - 1, the largest integer a double holds exactly.
        if (number < 0 || number > 9_007_199_254_740_991L) throw new IllegalArgumentException("invalid history number");
        return number;
    }
}
