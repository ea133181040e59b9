/*
 * Recognizes VK Music playlist links, takes the owner, playlist id and optional access hash from
 * the path or query, and fetches the tracks page by page with form POSTs to the site's audio
 * endpoint. Each JSON response becomes a Release of Track entries, capped at MAX_TRACKS. Bad
 * status codes, unexpected response shapes and mismatched playlists surface as
 * UnavailableException, while a link that is not a playlist throws IllegalArgumentException.
 */
package xyz.melvator.wavemotes.client.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.client.WaveHttp;

@Environment(EnvType.CLIENT)
public final class VkMusicLinks {
    private VkMusicLinks() {
    }

    /**
     * Cap on tracks gathered over all pages; read stops paging once it is reached and drops the
     * rest of the page that crossed it.
     */
    private static final int MAX_TRACKS = 2000;

    /**
     * Matches the whole path in the forms /music/playlist/O_P, /music/album/O_P, /music/albumO_P
     * and /audio_playlistO_P, each with an optional _HASH and trailing slash; for example
     * /music/playlist/-12_34_ab gives owner -12, playlist 34 and hash ab.
     */
    private static final Pattern PLAYLIST = Pattern.compile(
            "(?:/music/(?:playlist/|album/?)(-?\\d+)_(\\d+)|/audio_playlist(-?\\d+)_(\\d+))(?:_([A-Za-z0-9]+))?/?");
    private static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, "
            + "like Gecko) Chrome/130.0.0.0 Safari/537.36";

    public static boolean is(String input) {
        URI uri = uri(input);
        if (uri == null || uri.getUserInfo() != null || uri.getPort() != -1) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        return switch (host.toLowerCase(Locale.ROOT)) {
            case "vk.com", "www.vk.com", "m.vk.com", "vk.ru", "www.vk.ru", "m.vk.ru" -> true;
            default -> false;
        };
    }

    /**
     * Returns null unless the link passes is, its query decodes, the resulting path fully matches
     * PLAYLIST and the hash is alphanumeric or empty.
     */
    public static Target target(String input) {
        if (!is(input)) {
            return null;
        }
        URI uri = uri(input);
        String path = uri.getPath();
        String hash = "";
        try {
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            // Parameters apply in order, so later ones win: z or act set to audio_playlist-1_2/ab
            // replaces the path with /audio_playlist-1_2 and sets hash ab, while access_hash or
            // access_key set the hash directly.
            for (String parameter : query.split("&")) {
                String[] field = parameter.split("=", 2);
                if (field.length != 2) {
                    continue;
                }
                String value = URLDecoder.decode(field[1], StandardCharsets.UTF_8);
                if ((field[0].equals("z") || field[0].equals("act"))
                        && value.startsWith("audio_playlist")) {
                    String[] parts = value.split("/", 3);
                    path = "/" + parts[0];
                    if (parts.length > 1 && parts[1].matches("[A-Za-z0-9]+")) {
                        hash = parts[1];
                    }
                }
                if (field[0].equals("access_hash") || field[0].equals("access_key")) {
                    hash = value;
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        Matcher matcher = PLAYLIST.matcher(path);
        if (!matcher.matches() || !hash.matches("[A-Za-z0-9]*")) {
            return null;
        }
        String owner = matcher.group(1) != null ? matcher.group(1) : matcher.group(3);
        String playlist = matcher.group(2) != null ? matcher.group(2) : matcher.group(4);
        // A hash written into the path takes precedence over one from the query.
        if (matcher.group(5) != null) {
            hash = matcher.group(5);
        }
        return new Target(owner, playlist, hash);
    }

    /**
     * Pages by offset until the site reports no more or the cap is hit; the title comes from the
     * last page and total is the largest count seen. A nextOffset that does not advance, or an
     * empty page claiming more, throws instead of requesting the same page again.
     */
    public static Release read(String input) throws Exception {
        Target target = target(input);
        if (target == null) {
            throw new IllegalArgumentException("Use a VK Music playlist link");
        }
        ArrayList<Track> tracks = new ArrayList<>();
        String title = "";
        int total = 0;
        int offset = 0;
        while (tracks.size() < MAX_TRACKS) {
            String body = "act=load_section&al=1&type=playlist&is_loading_all=1&owner_id="
                    + target.owner()
                    + "&playlist_id=" + target.playlist()
                    + "&offset=" + offset
                    + "&access_hash=" + URLEncoder.encode(target.accessHash(), StandardCharsets.UTF_8);
            HttpRequest request = HttpRequest.newBuilder(URI.create("https://vk.com/al_audio.php"))
                    .header("User-Agent", USER_AGENT)
                    .header("Referer", "https://vk.com/music")
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .timeout(Duration.ofSeconds(20))
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<byte[]> response = WaveHttp.send(
                    request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new UnavailableException();
            }
            // Decodes the body with the charset named in Content-Type, or UTF-8 when none is
            // named.
            Charset charset = StandardCharsets.UTF_8;
            Matcher encoding = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE)
                    .matcher(response.headers().firstValue("Content-Type").orElse(""));
            if (encoding.find()) {
                charset = Charset.forName(encoding.group(1));
            }
            JsonObject page = playlist(new String(response.body(), charset));
            // A page describing another owner or playlist than requested counts as unavailable.
            if (!target.owner().equals(string(page, "ownerId"))
                    || !target.playlist().equals(string(page, "id"))) {
                throw new UnavailableException();
            }
            Release release = parsePage(page);
            title = release.title();
            total = Math.max(total, release.total());
            for (Track track : release.tracks()) {
                if (tracks.size() >= MAX_TRACKS) {
                    break;
                }
                tracks.add(track);
            }
            if (number(page, "hasMore") == 0 || tracks.size() >= MAX_TRACKS) {
                break;
            }
            int next = number(page, "nextOffset");
            if (next <= offset || release.tracks().isEmpty()) {
                throw new UnavailableException();
            }
            offset = next;
        }
        // Zero tracks across all pages is reported as unavailable rather than returned as an empty
        // release.
        if (tracks.isEmpty()) {
            throw new UnavailableException();
        }
        // The total never drops below the tracks held, so partial is true only when the site
        // reported more, such as 2500 against the 2000 cap.
        return new Release(title, List.copyOf(tracks), Math.max(total, tracks.size()));
    }

    /**
     * Parses a single response body, with no paging and no owner or id check.
     */
    public static Release parse(String response) throws IOException {
        return parsePage(playlist(response));
    }

    /**
     * Expects a payload array starting with 0 whose second element is an array beginning with the
     * page object, which must hold a list array; Gson cast and index errors from any other shape
     * become UnavailableException.
     */
    private static JsonObject playlist(String response) throws IOException {
        try {
            JsonArray payload = JsonParser.parseString(response).getAsJsonObject().getAsJsonArray("payload");
            if (payload.get(0).getAsInt() != 0) {
                throw new UnavailableException();
            }
            JsonObject page = payload.get(1).getAsJsonArray().get(0).getAsJsonObject();
            if (!page.has("list") || !page.get("list").isJsonArray()) {
                throw new UnavailableException();
            }
            return page;
        } catch (RuntimeException e) {
            throw new UnavailableException();
        }
    }

    private static Release parsePage(JsonObject page) throws IOException {
        ArrayList<Track> tracks = new ArrayList<>();
        try {
            // Each entry is an array with the title at index 3, the artist at 4 and the length in
            // seconds at 5; shorter entries, non-primitive title or artist, and empty titles are
            // skipped.
            for (JsonElement element : page.getAsJsonArray("list")) {
                if (!element.isJsonArray()) {
                    continue;
                }
                JsonArray info = element.getAsJsonArray();
                if (info.size() < 6 || !info.get(3).isJsonPrimitive() || !info.get(4).isJsonPrimitive()) {
                    continue;
                }
                String name = unescape(info.get(3).getAsString()).strip();
                String artist = unescape(info.get(4).getAsString()).strip();
                if (name.isEmpty()) {
                    continue;
                }
                // A non-primitive length becomes 0 and negative lengths are clamped to 0; the
                // empty id makes Track.local false.
                double seconds = info.get(5).isJsonPrimitive() ? info.get(5).getAsDouble() : 0.0d;
                tracks.add(new Track("", name, artist, null, Math.max(0.0d, seconds)));
            }
            // A missing or smaller totalCount is raised to the number of parsed tracks.
            return new Release(unescape(string(page, "title")), List.copyOf(tracks),
                    Math.max(number(page, "totalCount"), tracks.size()));
        } catch (RuntimeException e) {
            throw new UnavailableException();
        }
    }

    /**
     * Trims the input and accepts only http or https; null becomes an empty string, which has no
     * scheme and so yields null, as does unparsable text.
     */
    private static URI uri(String input) {
        try {
            URI uri = URI.create(input == null ? "" : input.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
                return null;
            }
            return uri;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Missing or non-primitive members read as an empty string here and as 0 in number.
     */
    private static String string(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : "";
    }

    private static int number(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsInt() : 0;
    }

    /**
     * Numeric references are decoded first, so "&#65;" and "&#x41;" both become "A", and invalid
     * code points are dropped. "&amp;" is replaced last so "&amp;lt;" ends as "&lt;", not "<".
     */
    private static String unescape(String input) {
        Matcher matcher = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);").matcher(input);
        StringBuilder output = new StringBuilder();
        while (matcher.find()) {
            String value = matcher.group(1);
            int point = Integer.parseInt(value.startsWith("x") ? value.substring(1) : value,
                    value.startsWith("x") ? 16 : 10);
            // quoteReplacement keeps a decoded dollar sign or backslash from being read as a group
            // reference.
            matcher.appendReplacement(output, Matcher.quoteReplacement(
                    Character.isValidCodePoint(point) ? new String(Character.toChars(point)) : ""));
        }
        matcher.appendTail(output);
        return output.toString()
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }

    /**
     * Owner may be negative, playlist is digits and accessHash is alphanumeric, possibly empty, as
     * target builds them.
     */
    @Environment(EnvType.CLIENT)
    public record Target(String owner, String playlist, String accessHash) {
    }

    @Environment(EnvType.CLIENT)
    public record Release(String title, List<Track> tracks, int total) {
        public boolean partial() {
            return total > tracks.size();
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class UnavailableException extends IOException {
        public UnavailableException() {
            super("VK Music playlist is not publicly available");
        }
    }
}
