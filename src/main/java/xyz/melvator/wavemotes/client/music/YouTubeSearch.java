/*
 * Queries the internal web API of YouTube and YouTube Music for songs, videos, albums and
 * playlists, and recognises YouTube links and ids. Each public search builds a body with search
 * and sends it through ask, which adds the client context for the chosen site and returns the
 * parsed answer. find then pulls every renderer object of one kind out of the deeply nested JSON.
 * Small readers (text, column, parts, videoOf, lastThumbnail, clock) turn those renderers into
 * Track and Album values, and each list stops once it reaches its limit. describe uses the oEmbed
 * endpoint instead, and warmUp opens a connection ahead of a search.
 */
package xyz.melvator.wavemotes.client.music;

import com.google.gson.JsonArray;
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
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveHttp;

/**
 * YouTube and YouTube Music search through the sites' own web API (the one their pages use), and
 * what YouTube links look like.
 */
@Environment(EnvType.CLIENT)
public final class YouTubeSearch {

    private YouTubeSearch() {}

    /** A release: an album on YouTube Music, a playlist, or one of the catalogues' albums. */
    @Environment(EnvType.CLIENT)
    public record Album(String id, String title, String artist, int songs, String art) {
        public Album(String id, String title, String artist, int songs) {
            this(id, title, artist, songs, null);
        }

        /** A page the local tool can read for this release. */
        public String url() {
            if (id.contains("://")) return id;
            if (id.startsWith("MPREb_")) return "https://music.youtube.com/browse/" + id;
            if (id.startsWith("deezer:")) return "https://www.deezer.com/album/" + id.substring(7);
            if (id.startsWith("itunes:")) return "https://music.apple.com/album/" + id.substring(7);
            if (MusicBrainz.isReleaseGroup(id)) return "https://musicbrainz.org/release-group/" + id;
            return "https://www.youtube.com/playlist?list=" + id;
        }
    }

    /**
     * Both API bases end in a slash, so ask appends the endpoint name directly.
     */
    private static final String WEB = "https://www.youtube.com/youtubei/v1/";
    private static final String MUSIC = "https://music.youtube.com/youtubei/v1/";
    private static final String AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/130.0.0.0 Safari/537.36";

    /** Search filters, as the sites encode them: videos, playlists, songs, albums. */
    private static final String VIDEOS = "EgIQAQ==";
    private static final String PLAYLISTS = "EgIQAw==";
    private static final String SONGS = "EgWKAQIIAWoKEAkQBRAKEAMQBA==";
    private static final String ALBUMS = "EgWKAQIYAWoKEAkQBRAKEAMQBA==";

    /**
     * Eleven URL-safe characters; isVideoId demands that the whole string match.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");
    /**
     * Matches watch?v= (also when v is not the first parameter), shorts/, embed/ and live/ paths
     * on the bare, www, m and music hosts, plus youtu.be links. The 11-character id is group 1,
     * and a trailing query, fragment or path is allowed, as in youtu.be/abcdefghijk?t=10.
     */
    private static final Pattern WATCH = Pattern.compile("(?i)(?:https?://)?(?:www\\.|m\\.|music\\.)?"
            + "(?:youtube\\.com/(?:watch\\?(?:\\S*?&)?v=|shorts/|embed/|live/)|youtu\\.be/)([A-Za-z0-9_-]{11})(?:[?&#/]\\S*)?");

    /**
     * Time in milliseconds of the last warm-up; it starts at 0, so the first call fires.
     */
    private static volatile long warmedAt;

    public static boolean isVideoId(String id) {
        return id != null && VIDEO_ID.matcher(id).matches();
    }

    /** The video a YouTube link points at, or null. */
    public static String videoId(String link) {
        Matcher m = WATCH.matcher(link == null ? "" : link.trim());
        return m.matches() ? m.group(1) : null;
    }

    /** Words are searched and so are playlist and album links; a link to one song is played instead. */
    public static boolean isSearchable(String text) {
        String t = text.trim();
        boolean link = t.matches("(?i)(https?://|www\\.)\\S+") || videoId(t) != null;
        return !link || LocalFetch.isAlbum(t);
    }

    /** Opens the connection to YouTube Music early, while the player is still typing. */
    public static void warmUp() {
        long now = System.currentTimeMillis();
        // At most one warm-up per 300,000 ms, that is five minutes. The request runs on the common
        // pool, its body is discarded, and any failure is only logged at debug level.
        if (now - warmedAt < 300_000) return;
        warmedAt = now;
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create("https://music.youtube.com/"))
                        .header("User-Agent", AGENT).timeout(Duration.ofSeconds(10)).GET().build();
                WaveHttp.sendFollowing(request, HttpResponse.BodyHandlers.discarding());
            } catch (Exception e) {
                WaveMotes.LOGGER.debug("[WaveChat] YouTube Music did not answer the warm-up: {}", e.toString());
            }
        });
    }

    /** Songs on YouTube Music. */
    public static List<Track> songs(String query, int limit) throws Exception {
        List<Track> out = new ArrayList<>();
        // Each item needs a valid video id and a non-empty detail line, or it is skipped.
        for (JsonObject item : find(ask(MUSIC, "search", search(query, SONGS)), "musicResponsiveListItemRenderer")) {
            String id = videoOf(item);
            List<String> details = parts(column(item, 1));
            if (!isVideoId(id) || details.isEmpty()) continue;
            // The first detail is the artist and the last is read as a length. "Song • Band •
            // Record • 3:45" gives artist Band and 225 seconds, and a last part that is not a
            // clock gives 0.
            out.add(new Track(id, column(item, 0), details.get(0), thumbnail(id), clock(details.get(details.size() - 1))));
            if (out.size() >= limit) break;
        }
        return List.copyOf(out);
    }

    /** Videos on plain YouTube. */
    public static List<Track> search(String query, int limit) throws Exception {
        List<Track> out = new ArrayList<>();
        // Plain YouTube video results carry their fields directly: videoId, title, ownerText and
        // lengthText.
        for (JsonObject video : find(ask(WEB, "search", search(query, VIDEOS)), "videoRenderer")) {
            String id = CatalogSearch.str(video, "videoId");
            if (!isVideoId(id)) continue;
            out.add(new Track(id, text(video.get("title")), text(video.get("ownerText")), thumbnail(id),
                    clock(text(video.get("lengthText")))));
            if (out.size() >= limit) break;
        }
        return List.copyOf(out);
    }

    /** Albums on YouTube Music; the artist line reads "Artist  ·  Year". */
    public static List<Album> musicAlbums(String query, int limit) throws Exception {
        List<Album> out = new ArrayList<>();
        for (JsonObject item : find(ask(MUSIC, "search", search(query, ALBUMS)), "musicResponsiveListItemRenderer")) {
            String id = "";
            // An item may hold several browse endpoints. The last one found wins, and only ids
            // shaped like a music album are kept.
            for (JsonObject browse : find(item, "browseEndpoint")) id = CatalogSearch.str(browse, "browseId");
            if (!isMusicAlbum(id)) continue;
            List<String> details = parts(column(item, 1));
            // The first part names the kind of release (Album, EP, Single).
            if (details.size() > 1) details = details.subList(1, details.size());
            // The song count is unknown here, so it is 0. The remaining details are joined with a
            // spaced middle dot, so [Album, Band, 2019] becomes "Band  ·  2019".
            out.add(new Album(id, column(item, 0), String.join("  \u00b7  ", details), 0, lastThumbnail(item)));
            if (out.size() >= limit) break;
        }
        return List.copyOf(out);
    }

    /** Playlists on plain YouTube, as releases. */
    public static List<Album> albums(String query, int limit) throws Exception {
        List<Album> out = new ArrayList<>();
        for (JsonObject list : find(ask(WEB, "search", search(query, PLAYLISTS)), "playlistRenderer")) {
            String id = CatalogSearch.str(list, "playlistId");
            if (id.isBlank()) continue;
            // Only the digits of the count are kept, so "1,234 videos" becomes 1234, and a count
            // with no digits gives 0.
            String count = CatalogSearch.str(list, "videoCount").replaceAll("\\D", "");
            out.add(new Album(id, text(list.get("title")), text(list.get("shortBylineText")),
                    count.isEmpty() ? 0 : Integer.parseInt(count), lastThumbnail(list)));
            if (out.size() >= limit) break;
        }
        return List.copyOf(out);
    }

    public static boolean isMusicAlbum(String id) {
        // True only for ids made of MPREb_ followed by URL-safe characters; Album.url keys on the
        // same prefix.
        return id != null && id.matches("MPREb_[A-Za-z0-9_-]+");
    }

    /** The songs of a YouTube Music album, in order. */
    public static List<Track> albumTracks(String id, int max) throws Exception {
        // Browse rather than search: the body carries only the album id, and ask adds the context.
        JsonObject body = new JsonObject();
        body.addProperty("browseId", id);
        List<Track> out = new ArrayList<>();
        for (JsonObject item : find(ask(MUSIC, "browse", body), "musicResponsiveListItemRenderer")) {
            String video = videoOf(item);
            if (!isVideoId(video)) continue;
            String length = "";
            // The length comes from the item's fixed column, and the last such column wins. An
            // absent one leaves an empty string, which clock turns into 0.
            for (JsonObject fixed : find(item, "musicResponsiveListItemFixedColumnRenderer")) length = text(fixed.get("text"));
            // Album tracks are given an empty artist and no art.
            out.add(new Track(video, column(item, 0), "", null, clock(length)));
            if (out.size() >= max) break;
        }
        return List.copyOf(out);
    }

    /** Title, channel and thumbnail of one video, from YouTube's oEmbed. */
    static Track describe(String id) throws Exception {
        String page = "https://www.youtube.com/watch?v=" + id;
        // The watch URL is encoded as the url query parameter. oEmbed gives no length, so the
        // Track gets 0 seconds, and a blank thumbnail becomes null.
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://www.youtube.com/oembed?format=json&url="
                        + URLEncoder.encode(page, StandardCharsets.UTF_8)))
                .header("User-Agent", AGENT).timeout(Duration.ofSeconds(15)).GET().build();
        HttpResponse<String> response = WaveHttp.sendFollowing(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) throw new IOException("that video is not available (HTTP " + response.statusCode() + ")");
        JsonObject o = JsonParser.parseString(response.body()).getAsJsonObject();
        String art = CatalogSearch.str(o, "thumbnail_url");
        return new Track(id, CatalogSearch.str(o, "title"), CatalogSearch.str(o, "author_name"), art.isBlank() ? null : art, 0);
    }

    // ----- the web API -----

    private static JsonObject search(String query, String filter) {
        JsonObject body = new JsonObject();
        body.addProperty("query", query);
        body.addProperty("params", filter);
        return body;
    }

    /**
     * Adds the client context to the caller's body in place, then posts it. Comparing the base
     * with MUSIC picks the site, which switches the client name, client version, Origin and
     * Referer. hl=en and gl=US ask for English labels, the words that parts filters on.
     */
    private static JsonObject ask(String api, String endpoint, JsonObject body) throws Exception {
        boolean music = api.equals(MUSIC);
        JsonObject client = new JsonObject();
        client.addProperty("clientName", music ? "WEB_REMIX" : "WEB");
        client.addProperty("clientVersion", music ? "1.20240724.00.00" : "2.20240726.00.00");
        client.addProperty("hl", "en");
        client.addProperty("gl", "US");
        JsonObject context = new JsonObject();
        context.add("client", client);
        body.add("context", context);
        String origin = music ? "https://music.youtube.com" : "https://www.youtube.com";
        HttpRequest request = HttpRequest.newBuilder(URI.create(api + endpoint + "?prettyPrint=false"))
                .header("User-Agent", AGENT)
                .header("Content-Type", "application/json")
                .header("Origin", origin)
                .header("Referer", origin + "/")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = WaveHttp.sendFollowing(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any non-200 status becomes an IOException; a 200 body is parsed and must be a JSON
        // object.
        if (response.statusCode() != 200) throw new IOException("YouTube is not answering (HTTP " + response.statusCode() + ")");
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** Every object held under {@code key}, anywhere in the answer, in document order. */
    private static List<JsonObject> find(JsonElement root, String key) {
        List<JsonObject> out = new ArrayList<>();
        collect(root, key, out);
        return out;
    }

    /**
     * Depth-first over arrays and objects. A matching object is added and then still searched, so
     * renderers nested inside a match are found too, after it.
     */
    private static void collect(JsonElement e, String key, List<JsonObject> out) {
        if (e == null) return;
        if (e.isJsonArray()) {
            for (JsonElement child : e.getAsJsonArray()) collect(child, key, out);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                if (entry.getKey().equals(key) && entry.getValue().isJsonObject()) out.add(entry.getValue().getAsJsonObject());
                collect(entry.getValue(), key, out);
            }
        }
    }

    /** A text as the sites write it: {"simpleText": …} or {"runs": [{"text": …}, …]}. */
    private static String text(JsonElement e) {
        // Null and non-objects give an empty string. simpleText wins over runs, and runs are
        // joined without separators, so ["Live", " at ", "Home"] reads "Live at Home".
        if (e == null || !e.isJsonObject()) return "";
        JsonObject o = e.getAsJsonObject();
        if (o.has("simpleText")) return CatalogSearch.str(o, "simpleText");
        StringBuilder out = new StringBuilder();
        for (JsonElement run : CatalogSearch.array(o, "runs")) out.append(CatalogSearch.str(run.getAsJsonObject(), "text"));
        return out.toString();
    }

    private static String column(JsonObject item, int index) {
        JsonArray columns = CatalogSearch.array(item, "flexColumns");
        // Column 0 holds the title and column 1 the detail line; a missing column reads as empty.
        if (index >= columns.size()) return "";
        JsonObject column = CatalogSearch.object(columns.get(index).getAsJsonObject(), "musicResponsiveListItemFlexColumnRenderer");
        return text(column.get("text"));
    }

    /** "Song • Artist • Album • 3:45" without the separators and the kind of item. */
    private static List<String> parts(String line) {
        List<String> out = new ArrayList<>();
        // Splits on the bullet with any whitespace around it, then drops blank parts and the bare
        // labels Song and Video, so "Video • Band • 4:02" gives [Band, 4:02].
        for (String part : line.split("\\s+\u2022\\s+")) {
            if (!part.isBlank() && !part.equals("Song") && !part.equals("Video")) out.add(part.strip());
        }
        return out;
    }

    private static String videoOf(JsonObject item) {
        // playlistItemData is checked first; otherwise the first watch endpoint with a non-empty
        // videoId is used.
        String id = CatalogSearch.str(CatalogSearch.object(item, "playlistItemData"), "videoId");
        if (id.isEmpty()) {
            for (JsonObject watch : find(item, "watchEndpoint")) {
                id = CatalogSearch.str(watch, "videoId");
                if (!id.isEmpty()) break;
            }
        }
        return id;
    }

    private static String lastThumbnail(JsonObject item) {
        String url = "";
        // Every url overwrites the previous one, so the last thumbnail of the last holder is kept.
        // The item's own thumbnails lists are read second and override the nested ones.
        for (JsonObject holder : find(item, "thumbnail")) {
            for (JsonElement t : CatalogSearch.array(holder, "thumbnails")) url = CatalogSearch.str(t.getAsJsonObject(), "url");
        }
        for (JsonElement list : CatalogSearch.array(item, "thumbnails")) {
            for (JsonElement t : CatalogSearch.array(list.getAsJsonObject(), "thumbnails")) url = CatalogSearch.str(t.getAsJsonObject(), "url");
        }
        return url.isBlank() ? null : url;
    }

    private static String thumbnail(String id) {
        // Built from the id alone, with no request, so every song and video result gets one.
        return "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
    }

    /** "1:02:03", "3:45" or "0:04" as seconds; anything else is 0. */
    private static double clock(String text) {
        // Needs one or two colons, with one- or two-digit groups after the first number. Each part
        // is folded in base 60, so 1:02:03 is (1×60+2)×60+3 = 3723 seconds, and a plain "45" gives
        // 0.
        if (text == null || !text.strip().matches("\\d+(:\\d{1,2}){1,2}")) return 0;
        double seconds = 0;
        for (String part : text.strip().split(":")) seconds = seconds * 60 + Integer.parseInt(part);
        return seconds;
    }
}
