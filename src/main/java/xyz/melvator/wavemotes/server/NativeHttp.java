package xyz.melvator.wavemotes.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** JSON over HTTPS to the hub, for the server and the client alike. */
public final class NativeHttp {
    /** Largest answer read; anything longer is refused rather than buffered. */
    private static final int MAX_ANSWER = 4 * 1024 * 1024;

    /** Made on first use, so it picks up the trust settings in force by then. */
    private static HttpClient client;

    private NativeHttp() {
    }

    /** A non-2xx answer from the hub. */
    public static final class Refused extends IOException {
        public final int status;

        Refused(int status) {
            super("hub refused the request (" + status + ")");
            this.status = status;
        }
    }

    /**
     * GET when {@code body} is null, otherwise POST of the JSON body. An empty bearer sends no
     * Authorization header. The answer must be a JSON object (an empty one for an empty body).
     *
     * @throws Refused for any status outside 200..299
     */
    public static JsonObject request(URI url, String bearerToken, JsonObject body) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(url)
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json");
        if (bearerToken != null && !bearerToken.isEmpty()) {
            request.header("Authorization", "Bearer " + bearerToken);
        }
        if (body == null) {
            request.GET();
        } else {
            request.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        }
        HttpResponse<InputStream> response = client().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        byte[] bytes;
        try (InputStream in = response.body()) {
            bytes = in.readNBytes(MAX_ANSWER + 1);
        }
        if (response.statusCode() < 200 || response.statusCode() > 299) {
            throw new Refused(response.statusCode());
        }
        if (bytes.length > MAX_ANSWER) {
            throw new IOException("hub answer too large");
        }
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject()) {
                return parsed.getAsJsonObject();
            }
        } catch (RuntimeException malformed) {
            // Reported below like any other non-object answer.
        }
        throw new IOException("hub answer is not a JSON object");
    }

    private static synchronized HttpClient client() {
        if (client == null) {
            client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build();
        }
        return client;
    }
}
