package xyz.melvator.wavemotes.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * A relayed hub message as the server sends it to a ready client (see NativeServerRelay):
 * {@code {"protocol":2,"instance","connection","kind","message"}}.
 */
public record NativeEnvelope(NativeMessage message) {
    private static final Set<String> KINDS = Set.of("created", "edited", "reaction", "deleted");

    /**
     * Accepts only an envelope for this community, from this server instance, addressed to this
     * very connection.
     *
     * @throws IllegalArgumentException (or another RuntimeException) for anything else
     */
    public static NativeEnvelope parse(JsonObject envelope, String community, String instance, String connectionContext) {
        JsonElement protocol = envelope.get("protocol");
        if (protocol == null || !"2".equals(protocol.toString())) {
            throw new IllegalArgumentException("unsupported native envelope");
        }
        if (connectionContext == null || !connectionContext.matches("[0-9a-f]{32}")
                || !instance.equals(envelope.get("instance").getAsString())
                || !connectionContext.equals(envelope.get("connection").getAsString())
                || !KINDS.contains(envelope.get("kind").getAsString())) {
            throw new IllegalArgumentException("native envelope belongs to another connection");
        }
        NativeMessage message = NativeMessage.parse(envelope.getAsJsonObject("message"));
        if (!community.equals(message.community())) {
            throw new IllegalArgumentException("native envelope belongs to another community");
        }
        return new NativeEnvelope(message);
    }
}
