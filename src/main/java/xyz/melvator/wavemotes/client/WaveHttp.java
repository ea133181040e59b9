package xyz.melvator.wavemotes.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.WaveMotes;

/**
 * The HTTP client for everything WaveChat asks for.
 *
 * A request whose handshake fails is retried with HTTP/1.1 forced, and if that fails too,
 * through the mirror for hosts that have one.
 */
@Environment(EnvType.CLIENT)
public final class WaveHttp {

    private WaveHttp() {}

    /**
     * Built once and shared. Each has a 10-second connect timeout; any overall timeout comes from
     * the request itself.
     */
    private static final HttpClient FOLLOWING = build(HttpClient.Redirect.NORMAL, null);
    private static final HttpClient DIRECT = build(HttpClient.Redirect.NEVER, null);
    /** The same two, forced to HTTP/1.1: plan B when the handshake fails. */
    private static final HttpClient FOLLOWING_11 = build(HttpClient.Redirect.NORMAL, HttpClient.Version.HTTP_1_1);
    private static final HttpClient DIRECT_11 = build(HttpClient.Redirect.NEVER, HttpClient.Version.HTTP_1_1);

    private static HttpClient build(HttpClient.Redirect redirects, HttpClient.Version version) {
        HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(redirects);
        if (version != null) builder.version(version);
        return builder.build();
    }

    /**
     * Sends the request without following redirects. If the handshake dies, it retries with
     * HTTP/1.1 forced, and then through the mirror if the host has one.
     */
    public static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        return send(request, handler, DIRECT, DIRECT_11);
    }

    /** Same, but redirects are followed. */
    public static <T> HttpResponse<T> sendFollowing(HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        return send(request, handler, FOLLOWING, FOLLOWING_11);
    }

    private static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler,
                                            HttpClient primary, HttpClient fallback)
            throws IOException, InterruptedException {
        String host = host(request);

        // Once a host has needed the mirror, the rest of the session goes straight to it
        // instead of waiting for each handshake to die first.
        if (BLOCKED.contains(host)) {
            HttpRequest mirrored = throughMirror(request);
            // The mirrored request goes through the primary client, so the caller's redirect
            // policy still applies.
            if (mirrored != null) return primary.send(mirrored, handler);
        }

        try {
            return primary.send(request, handler);
        } catch (IOException e) {
            // Other I/O failures, such as refused connections or timeouts, are rethrown untouched
            // with no retry.
            if (!looksLikeHandshake(e)) throw e;

            // Three plans, in this order: it names the culprit if it finds one.
            WaveMotes.LOGGER.warn("[WaveChat] {} failed during the handshake ({}); retrying with HTTP/1.1 forced in case ALPN is what breaks it.", host, e.toString());
            try {
                HttpResponse<T> response = fallback.send(request, handler);
                WaveMotes.LOGGER.warn("[WaveChat] HTTP/1.1 DOES work. Something on this machine or on this network chokes on HTTP/2 (antivirus with HTTPS inspection, firewall or VPN).");
                return response;
            } catch (IOException stillBroken) {
                // Only a second handshake failure moves on to the mirror.
                if (!looksLikeHandshake(stillBroken)) throw stillBroken;

                HttpRequest mirrored = throughMirror(request);
                // With no mirror for this host, the HTTP/1.1 failure is thrown, not the first one.
                if (mirrored == null) throw stillBroken;

                WaveMotes.LOGGER.warn("[WaveChat] the handshake with {} dies no matter the HTTP version, which is what a filter blocking the name looks like; asking for the same thing through {} instead.", host, MIRROR_HOST);
                // If this send throws, the host is not recorded as blocked.
                HttpResponse<T> response = primary.send(mirrored, handler);
                // add returns false when another thread already recorded the host, so this is
                // logged once per host.
                if (BLOCKED.add(host)) {
                    WaveMotes.LOGGER.warn("[WaveChat] the mirror DOES work: {} is blocked on this network and the rest of this session goes through {}. Everything works, but whatever filters it (ISP 'safe browsing', parental control, router or antivirus) is still worth turning off.", host, MIRROR_HOST);
                }
                return response;
            }
        }
    }

    /** Hosts that already had to be routed through the mirror during this session. */
    private static final Set<String> BLOCKED = ConcurrentHashMap.newKeySet();

    private static String host(HttpRequest request) {
        String host = request.uri().getHost();
        return host == null ? "" : host.toLowerCase(Locale.ROOT);
    }

    private static final Map<String, String> MIRRORED = Preset.mirrors();
    /** The mirror host; each mirrored host gets its own path prefix there. */
    private static final String MIRROR_HOST = "wavechat-mirror.example";
    /** Headers HttpRequest.Builder refuses to set; they are not copied to the mirrored request. */
    private static final Set<String> NOT_OURS_TO_SET = Set.of(
            "connection", "content-length", "expect", "host", "upgrade");

    /**
     * The same request, sent to the mirror if its host has one; null otherwise.
     * Method, body, timeout and headers are carried over.
     */
    public static HttpRequest throughMirror(HttpRequest request) {
        URI uri = request.uri();
        String prefix = MIRRORED.get(host(request));
        if (prefix == null) return null;

        StringBuilder mirrored = new StringBuilder("https://").append(MIRROR_HOST).append(prefix);
        mirrored.append(uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
        if (uri.getRawQuery() != null) mirrored.append('?').append(uri.getRawQuery());

        // Same method and body.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(mirrored.toString()))
                .method(request.method(), request.bodyPublisher().orElseGet(HttpRequest.BodyPublishers::noBody));
        request.timeout().ifPresent(builder::timeout);
        request.headers().map().forEach((name, values) -> {
            if (NOT_OURS_TO_SET.contains(name.toLowerCase(Locale.ROOT))) return;
            for (String value : values) builder.header(name, value);
        });
        return builder.build();
    }

    /** Whether the failure looks like the handshake with the server, and not like a network outage. */
    private static boolean looksLikeHandshake(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            // The whole cause chain is searched. The message checks catch handshake failures
            // wrapped in plain IOExceptions.
            if (t.getClass().getName().startsWith("javax.net.ssl.")) return true;
            String message = t.getMessage();
            if (message != null) {
                String lower = message.toLowerCase(Locale.ROOT);
                if (lower.contains("unrecognized ssl message")
                        || lower.contains("plaintext connection")
                        || lower.contains("alpn")) return true;
            }
        }
        return false;
    }
}
