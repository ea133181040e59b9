/*
 * Validates a hub message JSON object field by field into an immutable record and writes it back
 * in the same shape. parse throws IllegalArgumentException on the first malformed field instead of
 * defaulting it; only a missing provenance is filled in, as the unattributed kind. toJson mirrors
 * parse: an empty replyTo becomes JSON null and reactions are written in sorted key order.
 */
package xyz.melvator.wavemotes.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TreeMap;

/** The complete shared hub message record. */
public record NativeMessage(
        String community,
        String id,
        String channel,
        String subject,
        String name,
        String origin,
        String body,
        String replyTo,
        long sequence,
        long createdMillis,
        int revision,
        boolean deleted,
        Map<String, Integer> reactions,
        NativeProvenance provenance) {

    public NativeMessage {
        // Map.copyOf makes the map unmodifiable and throws NullPointerException on a null map, key
        // or value; its iteration order is unspecified.
        reactions = Map.copyOf(reactions);
    }

    /**
     * Identity fields must match the key pattern, id and a non-null reply_to must match the
     * message-id pattern, and name and body are free text checked only for length.
     */
    public static NativeMessage parse(JsonObject value) {
        String community = key(string(value, "community"));
        String id = messageId(string(value, "id"));
        String channel = key(string(value, "channel"));
        String subject = key(string(value, "subject"));
        String name = string(value, "name");
        String origin = key(string(value, "origin"));
        String body = string(value, "body");
        // Lengths count code points, so an emoji stored as two UTF-16 chars counts once: a name of
        // 64 emoji has length 128 yet passes.
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 64
                || body.codePointCount(0, body.length()) > 8_000) {
            throw new IllegalArgumentException("invalid native message content");
        }
        JsonElement deletedElement = value.get("deleted");
        if (deletedElement == null || !deletedElement.isJsonPrimitive()
                || !deletedElement.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("invalid native deletion flag");
        }
        boolean deleted = deletedElement.getAsBoolean();
        // A deleted message must carry an empty body, so tombstones keep no text.
        if (deleted && !body.isEmpty()) {
            throw new IllegalArgumentException("deleted native message retained body");
        }
        JsonElement replyElement = value.get("reply_to");
        // reply_to must be present even when there is no parent; an explicit JSON null maps to the
        // empty string, which toJson turns back into null.
        if (replyElement == null) {
            throw new IllegalArgumentException("missing native reply field");
        }
        String replyTo = replyElement.isJsonNull() ? "" : messageId(string(value, "reply_to"));
        // The upper bound is 2^53 − 1, the largest integer a double holds exactly; sequence must
        // be at least 1 while created_ms may be 0.
        long sequence = number(value.get("sequence"), 1, 9_007_199_254_740_991L);
        long created = number(value.get("created_ms"), 0, 9_007_199_254_740_991L);
        int revision = (int) number(value.get("revision"), 1, Integer.MAX_VALUE);
        JsonElement reactionRoot = value.get("reactions");
        if (reactionRoot == null || !reactionRoot.isJsonObject()
                || reactionRoot.getAsJsonObject().size() > 12) {
            throw new IllegalArgumentException("invalid native reaction map");
        }
        TreeMap<String, Integer> reactions = new TreeMap<>();
        for (Map.Entry<String, JsonElement> item : reactionRoot.getAsJsonObject().entrySet()) {
            if (item.getKey().isEmpty() || item.getKey().codePointCount(0, item.getKey().length()) > 64) {
                throw new IllegalArgumentException("invalid native reaction key");
            }
            // Each count must be a plain integer from 1 to 100000, so a zero count is rejected
            // rather than stored.
            reactions.put(item.getKey(), (int) number(item.getValue(), 1, 100_000));
        }
        NativeProvenance provenance = NativeProvenance.parse(value.get("provenance"));
        return new NativeMessage(community, id, channel, subject, name, origin, body, replyTo, sequence,
                created, revision, deleted, reactions, provenance);
    }

    public JsonObject toJson() {
        JsonObject value = new JsonObject();
        value.addProperty("community", community);
        value.addProperty("id", id);
        value.addProperty("channel", channel);
        value.addProperty("subject", subject);
        value.addProperty("name", name);
        value.addProperty("origin", origin);
        value.addProperty("body", body);
        if (replyTo.isEmpty()) {
            value.add("reply_to", JsonNull.INSTANCE);
        } else {
            value.addProperty("reply_to", replyTo);
        }
        value.addProperty("sequence", sequence);
        value.addProperty("created_ms", createdMillis);
        value.addProperty("revision", revision);
        value.addProperty("deleted", deleted);
        JsonObject counts = new JsonObject();
        // Copying into a TreeMap gives a stable, sorted key order in the output regardless of the
        // record map's order.
        new TreeMap<>(reactions).forEach(counts::addProperty);
        value.add("reactions", counts);
        value.add("provenance", provenance.toJson());
        return value;
    }

    private static String string(JsonObject value, String name) {
        JsonElement item = value.get(name);
        if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("invalid native string");
        }
        return item.getAsString();
    }

    /**
     * Accepts 1 to 128 ASCII letters, digits, underscore, dot, colon or hyphen; String.matches
     * must cover the whole string.
     */
    private static String key(String value) {
        if (!value.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException("invalid native identity key");
        }
        return value;
    }

    private static String messageId(String value) {
        if (!value.matches("m_[0-9a-f]{32}")) {
            throw new IllegalArgumentException("invalid native message identity");
        }
        return value;
    }

    /**
     * Tests the element's JSON text, so only a bare unsigned integer literal passes: the string
     * "5" prints with its quotes, 1.0 contains a dot and -1 a sign, and each fails the regex.
     */
    private static long number(JsonElement value, long minimum, long maximum) {
        if (value == null || !value.toString().matches("[0-9]{1,19}")) {
            throw new IllegalArgumentException("invalid native integer");
        }
        long number;
        // Nineteen digits can still exceed Long.MAX_VALUE, for example 9999999999999999999, so the
        // overflow is reported as the same invalid-integer error.
        try {
            number = Long.parseLong(value.toString());
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("invalid native integer");
        }
        if (number < minimum || number > maximum) {
            throw new IllegalArgumentException("native integer outside range");
        }
        return number;
    }

    @Override
    public String toString() {
        // Prints only id and revision, so name, body and the other fields stay out of any log line
        // that formats the record.
        return "NativeMessage[id=" + id + ", revision=" + revision + "]";
    }
}
