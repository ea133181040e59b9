package xyz.melvator.wavemotes.client.music;

import java.nio.charset.StandardCharsets;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_320;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveHttp;
import xyz.melvator.wavemotes.client.hub.Hubs;
import xyz.melvator.wavemotes.client.upload.Proof;

/**
 * Fetching songs on somebody else's behalf.
 *
 * <p>A client that cannot fetch a song leaves a request with the music hub; a client that can picks
 * such a request up and fetches the song, one at a time.</p>
 */
@Environment(EnvType.CLIENT)
public final class FetchRelay {
    private FetchRelay() {}

    public static void ask(Track track, String hint) {
        if (track == null || track.id() == null || track.id().isEmpty()) return;
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                String url = base() + "want";
                String body = "id=" + encode(MusicService.safeName(track.id()))
                        + "&query=" + encode(hint)
                        + "&title=" + encode(track.title());
                // With a jam token the request goes by token; otherwise the account is proven through
                // a session-server join.
                String token = JamPresence.token();
                if (!token.isEmpty()) {
                    body += "&token=" + encode(token);
                } else {
                    body += sessionProof();
                }
                java.net.http.HttpRequest req = java.net.http.HttpRequest
                        .newBuilder(java.net.URI.create(url))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .header("User-Agent", "WaveChat/wavechat")
                        .timeout(java.time.Duration.ofSeconds(20))
                        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                        .build();
                WaveHttp.send(req, java.net.http.HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                WaveMotes.LOGGER.info("[WaveChat] asked the server for somebody to add {}", track.title());
            } catch (Exception e) {
                WaveMotes.LOGGER.debug("[WaveChat] could not leave the request: {}", e.toString());
            }
        });
    }

    private static final java.util.concurrent.atomic.AtomicBoolean WORKING = new java.util.concurrent.atomic.AtomicBoolean();

    /** Somebody asked for a song they cannot fetch themselves. Go and get it, one request at a time. */
    public static void take(com.google.gson.JsonObject order) {
        if (!LocalFetch.available()) return;
        final String id = order.has("id") ? order.get("id").getAsString() : "";
        final String hint = order.has("query") ? order.get("query").getAsString() : id;
        // A song known only by its link comes from that link: the tool learns it for the id.
        if (hint.matches("(?i)https?://\\S+")) LocalFetch.idOf(hint);
        final String title = order.has("title") ? order.get("title").getAsString() : id;
        final String requester = order.has("by") ? order.get("by").getAsString() : "somebody";
        // Taken once the order is read, so an order that cannot be read leaves the next one free.
        if (!WORKING.compareAndSet(false, true)) return;
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                WaveMotes.LOGGER.info("[WaveChat] fetching {} for {}, who cannot", title, requester);
                var track = new Track(id, title, "", null, 0.0);
                var cached = MusicService.cached(id);
                if (cached != null) { MusicService.shareCached(track, cached); return; }
                MusicService.prepare(track);
            } catch (Exception e) {
                WaveMotes.LOGGER.debug("[WaveChat] the favour did not work out: {}", e.toString());
            } finally {
                WORKING.set(false);
            }
        });
    }

    private static String base() {
        String b = Hubs.music();
        return b.endsWith("/") ? b : b + "/";
    }

    /** Joins the session server with a fresh server id and names both, so the hub can check the account. */
    static String sessionProof() throws Exception {
        class_310 mc = class_310.method_1551();
        class_320 session = mc.method_1548();
        String serverId = Proof.mojangServerId();
        mc.method_1495().joinServer(session.method_44717(), session.method_1674(), serverId);
        return "&username=" + encode(session.method_1676()) + "&serverId=" + encode(serverId);
    }

    private static String encode(String value) {
        return java.net.URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String randomServerId() {
        // Forty hex characters from twenty random bytes.
        byte[] bytes = new byte[20];
        new java.security.SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder(40);
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
