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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.client.WaveHttp;

/**
 * Songs and albums from the MusicBrainz database, with covers from the Cover Art Archive. Albums
 * are release groups, known by their MBID.
 */
@Environment(EnvType.CLIENT)
public final class MusicBrainz {

    private MusicBrainz() {}

    private static final String API = "https://musicbrainz.org/ws/2/";
    private static final String ART = "https://coverartarchive.org/";
    /** MusicBrainz asks every client to name itself and a way to reach its makers. */
    private static final String AGENT = "WaveChat/4.9 ( https://mod.example )";

    /** MusicBrainz allows one request a second. */
    private static long lastCall;

    public static boolean isReleaseGroup(String id) {
        return id != null && id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    /** The release group's front cover; null for anything that is not a release group. */
    public static String cover(String albumId) {
        return isReleaseGroup(albumId) ? ART + "release-group/" + albumId + "/front-250" : null;
    }

    public static List<Track> songs(String query, int limit) throws Exception {
        JsonObject root = get("recording?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&limit=" + limit);
        List<Track> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JsonElement e : CatalogSearch.array(root, "recordings")) {
            JsonObject o = e.getAsJsonObject();
            String title = CatalogSearch.str(o, "title");
            String artist = artists(o);
            if (title.isBlank() || !seen.add((title + "\0" + artist).toLowerCase(Locale.ROOT))) continue;
            JsonArray releases = CatalogSearch.array(o, "releases");
            String art = releases.isEmpty() ? null
                    : ART + "release/" + CatalogSearch.str(releases.get(0).getAsJsonObject(), "id") + "/front-250";
            out.add(new Track("", title, artist, art, CatalogSearch.number(o, "length") / 1000.0));
            if (out.size() >= limit) break;
        }
        return List.copyOf(out);
    }

    public static List<YouTubeSearch.Album> albums(String query, int limit) throws Exception {
        JsonObject root = get("release-group?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + "&limit=" + limit);
        List<YouTubeSearch.Album> out = new ArrayList<>();
        for (JsonElement e : CatalogSearch.array(root, "release-groups")) {
            JsonObject o = e.getAsJsonObject();
            String id = CatalogSearch.str(o, "id");
            if (!isReleaseGroup(id)) continue;
            out.add(new YouTubeSearch.Album(id, CatalogSearch.str(o, "title"), artists(o), 0, cover(id)));
            if (out.size() >= limit) break;
        }
        return List.copyOf(out);
    }

    /** The songs of one release of the group, in order. */
    public static List<Track> tracks(String id, int max) throws Exception {
        if (!isReleaseGroup(id)) throw new IllegalArgumentException("invalid album");
        JsonArray releases = CatalogSearch.array(get("release?release-group=" + id + "&inc=recordings+artist-credits&limit=1"), "releases");
        List<Track> out = new ArrayList<>();
        if (releases.isEmpty()) return List.of();
        JsonObject release = releases.get(0).getAsJsonObject();
        String art = ART + "release/" + CatalogSearch.str(release, "id") + "/front-250";
        for (JsonElement medium : CatalogSearch.array(release, "media")) {
            for (JsonElement e : CatalogSearch.array(medium.getAsJsonObject(), "tracks")) {
                JsonObject o = e.getAsJsonObject();
                out.add(new Track("", CatalogSearch.str(o, "title"), artists(o), art, CatalogSearch.number(o, "length") / 1000.0));
                if (out.size() >= max) return List.copyOf(out);
            }
        }
        return List.copyOf(out);
    }

    /** "A feat. B" from the artist credit, with its join phrases. */
    private static String artists(JsonObject o) {
        StringBuilder out = new StringBuilder();
        for (JsonElement e : CatalogSearch.array(o, "artist-credit")) {
            JsonObject credit = e.getAsJsonObject();
            out.append(CatalogSearch.str(credit, "name")).append(CatalogSearch.str(credit, "joinphrase"));
        }
        return out.toString().strip();
    }

    private static JsonObject get(String pathAndQuery) throws Exception {
        synchronized (MusicBrainz.class) {
            long wait = lastCall + 1000 - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
            lastCall = System.currentTimeMillis();
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(API + pathAndQuery + "&fmt=json"))
                .header("User-Agent", AGENT)
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(15))
                .GET().build();
        HttpResponse<String> response = WaveHttp.sendFollowing(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) throw new IOException("MusicBrainz is not answering (HTTP " + response.statusCode() + ")");
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
