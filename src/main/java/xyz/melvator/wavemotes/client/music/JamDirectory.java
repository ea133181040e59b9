package xyz.melvator.wavemotes.client.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveHttp;
import xyz.melvator.wavemotes.client.hub.Hubs;

/**
 * The music hub's directory: the jams playing now, the groups a player belongs to, and the
 * listening stats. Lists are fetched off the client thread and kept until the next fetch.
 */
@Environment(EnvType.CLIENT)
public final class JamDirectory {

    private JamDirectory() {}

    /** A room playing now. {@code id} and {@code epoch} are what a join needs. */
    @Environment(EnvType.CLIENT)
    public record Jam(String key, String id, long epoch, String title, String artist, String artUrl,
                      List<String> listeners, String name) {
        public boolean named() {
            return !name.isBlank();
        }

        /** What the room is called: its name, else the song. */
        public String label() {
            return named() ? "# " + name : title;
        }
    }

    /** A named room the player has been in; {@code here} is who is in it now. */
    @Environment(EnvType.CLIENT)
    public record Group(String key, String name, int unread, boolean live, String title,
                        List<String> here, List<String> members) {}

    private static volatile List<Jam> jams = List.of();
    private static volatile List<Group> groups = List.of();
    private static volatile String error = "";
    private static volatile long jamsAt;
    private static volatile long groupsAt;
    private static final AtomicBoolean LOADING_JAMS = new AtomicBoolean();
    private static final AtomicBoolean LOADING_GROUPS = new AtomicBoolean();

    public static void reload() {
        if (!LOADING_JAMS.compareAndSet(false, true)) return;
        jamsAt = System.currentTimeMillis();
        CompletableFuture.runAsync(() -> {
            try {
                List<Jam> found = new ArrayList<>();
                for (JsonElement e : CatalogSearch.array(answer("jams", null), "jams")) {
                    JsonObject o = e.getAsJsonObject();
                    String art = CatalogSearch.str(o, "art");
                    found.add(new Jam(CatalogSearch.str(o, "key"), CatalogSearch.str(o, "id"), (long) CatalogSearch.number(o, "epoch"),
                            CatalogSearch.str(o, "title"), CatalogSearch.str(o, "artist"), art.isBlank() ? null : art,
                            names(o, "listeners"), CatalogSearch.str(o, "name")));
                }
                jams = List.copyOf(found);
                error = "";
            } catch (Exception e) {
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                WaveMotes.LOGGER.debug("[WaveChat] the jam list did not load: {}", e.toString());
            } finally {
                LOADING_JAMS.set(false);
            }
        });
    }

    /** Reloads the jams when the list is older than {@code staleMillis}. */
    public static void refresh(long staleMillis) {
        if (System.currentTimeMillis() - jamsAt > staleMillis) reload();
    }

    public static void reloadGroups(String me) {
        if (!LOADING_GROUPS.compareAndSet(false, true)) return;
        groupsAt = System.currentTimeMillis();
        CompletableFuture.runAsync(() -> {
            try {
                List<Group> found = new ArrayList<>();
                for (JsonElement e : CatalogSearch.array(answer("groups?player=" + encode(me), null), "groups")) {
                    JsonObject o = e.getAsJsonObject();
                    found.add(new Group(CatalogSearch.str(o, "key"), CatalogSearch.str(o, "name"),
                            (int) CatalogSearch.number(o, "unread"), o.has("live") && o.get("live").getAsBoolean(),
                            CatalogSearch.str(o, "title"), names(o, "here"), names(o, "members")));
                }
                groups = List.copyOf(found);
            } catch (Exception e) {
                WaveMotes.LOGGER.debug("[WaveChat] the group list did not load: {}", e.toString());
            } finally {
                LOADING_GROUPS.set(false);
            }
        });
    }

    public static void refreshGroups(String me, long staleMillis) {
        if (System.currentTimeMillis() - groupsAt > staleMillis) reloadGroups(me);
    }

    public static List<Jam> jams() {
        return jams;
    }

    public static List<Group> groups() {
        return groups;
    }

    /** Why the last jam list did not load; empty when it did. */
    public static String error() {
        return error;
    }

    public static Jam byKey(String key) {
        for (Jam jam : jams) if (jam.key().equals(key)) return jam;
        return null;
    }

    /** The jam a player is listening in, or null. */
    public static Jam listeningTo(String player) {
        if (player == null || player.isBlank()) return null;
        for (Jam jam : jams) {
            for (String name : jam.listeners()) if (name.equalsIgnoreCase(player)) return jam;
        }
        return null;
    }

    /** The hub's listening stats, as JSON text. */
    public static String stats(String me) throws Exception {
        return answer("stats?player=" + encode(me), null).toString();
    }

    /**
     * Asks the music hub: a GET, or a form POST when {@code form} is given, with the jam token.
     * A refusal is thrown with the hub's own words.
     */
    static JsonObject answer(String path, String form) throws Exception {
        String base = Hubs.music();
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create((base.endsWith("/") ? base : base + "/") + path))
                .header("User-Agent", "WaveChat/wavechat")
                .header("X-WaveChat-Token", JamPresence.token())
                .timeout(Duration.ofSeconds(15));
        if (form != null) {
            builder.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = WaveHttp.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        JsonObject body;
        try {
            body = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        if (response.statusCode() != 200) {
            String said = CatalogSearch.str(body, "error");
            throw new IOException(said.isBlank() ? "the music server answered HTTP " + response.statusCode() : said);
        }
        return body;
    }

    static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static List<String> names(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : CatalogSearch.array(o, key)) out.add(e.getAsString());
        return List.copyOf(out);
    }
}
