package xyz.melvator.wavemotes.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The relay's calls to the hub, each a POST under {@code /v2/relay/} with a fresh signed relay
 * token as bearer: claim, validate, receipt, capture and left.
 */
public final class NativeTransport {
    private static final Set<String> KINDS = Set.of("created", "edited", "reaction", "deleted");
    /** Most deliveries taken from one claim answer. */
    private static final int MAX_CLAIM = 100;

    private final IdentityBinding binding;
    private volatile boolean closed;

    /**
     * One hub message for some of this server's players.
     *
     * @param expires  epoch seconds after which it must not be shown
     * @param contexts the connection each player had when the hub chose them
     */
    public record Delivery(String id, String kind, long expires, Map<UUID, String> contexts, Set<UUID> players,
            NativeMessage payload) {
    }

    public NativeTransport(IdentityBinding binding) {
        this.binding = binding;
    }

    /** The deliveries waiting for these players, each with the audience the hub chose. */
    public List<Delivery> claim(Map<UUID, String> roster) throws Exception {
        JsonObject body = new JsonObject();
        body.add("roster", roster(roster));
        JsonArray rows = call("claim", body).getAsJsonArray("deliveries");
        if (rows == null || rows.size() > MAX_CLAIM) {
            throw new IOException("invalid native claim");
        }
        List<Delivery> deliveries = new ArrayList<>();
        for (JsonElement row : rows) {
            deliveries.add(delivery(row.getAsJsonObject()));
        }
        return deliveries;
    }

    /** Which of the delivery's players the hub still allows, judged on the live roster. */
    public List<UUID> validate(Delivery delivery, Map<UUID, String> roster) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("delivery", delivery.id());
        body.add("roster", roster(roster));
        JsonArray players = call("validate", body).getAsJsonArray("players");
        if (players == null) {
            throw new IOException("invalid native validation");
        }
        Set<UUID> allowed = new LinkedHashSet<>();
        for (JsonElement player : players) {
            allowed.add(UUID.fromString(player.getAsString()));
        }
        return List.copyOf(allowed);
    }

    public void receipt(Delivery delivery) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("delivery", delivery.id());
        call("receipt", body);
    }

    /** Publishes a line of game chat into a hub channel. */
    public void capture(UUID player, String name, String connection, String channel, String text, String nonce) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", player.toString());
        body.addProperty("name", name);
        body.addProperty("connection", connection);
        body.addProperty("channel", channel);
        body.addProperty("text", text);
        body.addProperty("nonce", nonce);
        call("capture", body);
    }

    /** Tells the hub a player's connection here has ended. */
    public void left(UUID player, String connection) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", player.toString());
        body.addProperty("connection", connection);
        call("left", body);
    }

    public void close() {
        closed = true;
    }

    private JsonObject call(String action, JsonObject body) throws Exception {
        if (closed) {
            throw new IOException("native transport closed");
        }
        return NativeHttp.request(URI.create(binding.hub() + "/v2/relay/" + action),
                binding.relayToken(System.currentTimeMillis() / 1000L), body);
    }

    private static JsonArray roster(Map<UUID, String> roster) {
        JsonArray rows = new JsonArray();
        roster.forEach((player, connection) -> {
            JsonObject row = new JsonObject();
            row.addProperty("uuid", player.toString());
            row.addProperty("connection", connection);
            rows.add(row);
        });
        return rows;
    }

    private Delivery delivery(JsonObject row) throws IOException {
        String id = row.get("id").getAsString();
        String kind = row.get("kind").getAsString();
        if (!id.matches("[A-Za-z0-9_-]{1,128}") || !KINDS.contains(kind)) {
            throw new IOException("invalid native delivery");
        }
        NativeMessage message = NativeMessage.parse(row.getAsJsonObject("message"));
        if (!binding.community().equals(message.community())) {
            throw new IOException("native delivery from another community");
        }
        Set<UUID> players = new LinkedHashSet<>();
        for (JsonElement player : row.getAsJsonArray("players")) {
            players.add(UUID.fromString(player.getAsString()));
        }
        Map<UUID, String> contexts = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : row.getAsJsonObject("contexts").entrySet()) {
            contexts.put(UUID.fromString(entry.getKey()), entry.getValue().getAsString());
        }
        return new Delivery(id, kind, row.get("expires").getAsLong(), Map.copyOf(contexts), Set.copyOf(players), message);
    }
}
