/*
 * Holds where a hub message came from and enforces which fields each kind may carry. The compact
 * constructor does every value check: game-capture needs three 32-digit lowercase hex references
 * and an empty or 64-digit hex signature hash, while native and unattributed must have all four
 * references empty. parse and toJson map between the record and its JSON form, which carries the
 * extra fields only for game-capture.
 */
package xyz.melvator.wavemotes.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

/** Public provenance of a native message. */
public record NativeProvenance(String kind, String boot, String event, String connection, String signatureHash) {
    public NativeProvenance {
        if ("game-capture".equals(kind)) {
            hex(boot, 32);
            hex(event, 32);
            hex(connection, 32);
            // An empty signature hash is accepted for captures; only a non-empty value must be 64
            // hex digits.
            if (signatureHash == null
                    || (!signatureHash.isEmpty() && !signatureHash.matches("[0-9a-f]{64}"))) {
                throw new IllegalArgumentException("invalid capture signature correlation");
            }
        } else if (!Set.of("native", "unattributed").contains(kind)
                || !"".equals(boot) || !"".equals(event) || !"".equals(connection)
                || !"".equals(signatureHash)) {
            throw new IllegalArgumentException("invalid native provenance");
        }
    }

    public static NativeProvenance unattributed() {
        return new NativeProvenance("unattributed", "", "", "", "");
    }

    public static NativeProvenance parse(JsonElement item) {
        // A missing provenance element becomes unattributed, but a present one must be a JSON
        // object.
        if (item == null) {
            return unattributed();
        }
        if (!item.isJsonObject()) {
            throw new IllegalArgumentException("invalid native provenance shape");
        }
        JsonObject value = item.getAsJsonObject();
        String kind = string(value, "kind");
        if (kind.equals("game-capture")) {
            // A capture object must contain exactly these five keys; a missing or extra key throws
            // before the constructor's value checks run.
            if (!value.keySet().equals(Set.of("kind", "boot", "event", "connection", "signature_sha256"))) {
                throw new IllegalArgumentException("invalid capture provenance fields");
            }
            return new NativeProvenance(kind, string(value, "boot"), string(value, "event"),
                    string(value, "connection"), string(value, "signature_sha256"));
        }
        // Any other kind may carry only the kind key; the constructor then rejects kinds other
        // than native and unattributed.
        if (value.size() != 1) {
            throw new IllegalArgumentException("unexpected native provenance fields");
        }
        return new NativeProvenance(kind, "", "", "", "");
    }

    public JsonObject toJson() {
        JsonObject value = new JsonObject();
        value.addProperty("kind", kind);
        // Non-capture kinds serialize as the one-key object that parse expects for them.
        if (kind.equals("game-capture")) {
            value.addProperty("boot", boot);
            value.addProperty("event", event);
            value.addProperty("connection", connection);
            value.addProperty("signature_sha256", signatureHash);
        }
        return value;
    }

    private static void hex(String value, int size) {
        if (value == null || !value.matches("[0-9a-f]{" + size + "}")) {
            throw new IllegalArgumentException("invalid capture reference");
        }
    }

    private static String string(JsonObject value, String field) {
        JsonElement item = value.get(field);
        if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("invalid provenance string");
        }
        return item.getAsString();
    }
}
