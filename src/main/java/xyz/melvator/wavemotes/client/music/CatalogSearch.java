/*
 * Searches remote music catalogues for songs and albums and turns the JSON they return into Track
 * and YouTubeSearch.Album values. songs and albums pick the work by Engine: several engines hand
 * off to other classes, while Deezer and iTunes are queried here through get and read with the
 * null-tolerant str, number, array and object helpers. An album search stores each album's cover
 * URL under its prefixed ID in a shared bounded map, which cover reads later. tracks strips that
 * prefix to fetch the album's songs.
 */
package xyz.melvator.wavemotes.client.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.client.WaveHttp;

/**
 * Song and album search across several catalogues. Album covers found by a search are remembered by
 * album ID in a small bounded map.
 */
@Environment(EnvType.CLIENT)
public final class CatalogSearch {
    private CatalogSearch() {}
    /**
     * albums tells whether an engine can list albums; albums() returns an empty list for
     * SOUNDCLOUD and SERVER through this flag.
     */
    @Environment(EnvType.CLIENT)
    public enum Engine {
        AUTO("Automatic", true), YTMUSIC("YouTube Music", true), YOUTUBE("YouTube", true),
        MUSICBRAINZ("MusicBrainz", true), DEEZER("Deezer", true), ITUNES("iTunes", true),
        SOUNDCLOUD("SoundCloud", false), SERVER("MineWave library", false);
        public final String title;
        public final boolean albums;
        Engine(String t, boolean a) { title = t; albums = a; }
        /**
         * A null value becomes AUTO, and any name valueOf rejects, such as an unknown or
         * lower-case name, also falls back to AUTO, so reading a stored choice never throws.
         */
        public static Engine parse(String value) {
            try { return valueOf(value == null ? "AUTO" : value); }
            catch (Exception ignored) { return AUTO; }
        }
    }

    private static final int MAX_COVERS = 256;
    /**
     * Insertion-ordered, so once a 257th album is stored the oldest stored one is dropped; putting
     * an existing key again does not move it. The synchronized wrapper lets searches on different
     * threads share it.
     */
    private static final Map<String, String> covers = Collections.synchronizedMap(new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > MAX_COVERS;
        }
    });

    private static String enc(String v) { return URLEncoder.encode(v, StandardCharsets.UTF_8); }
    /**
     * Any status other than exactly 200 throws, and the body must be a JSON object or
     * getAsJsonObject throws.
     */
    private static JsonObject get(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15))
                .header("User-Agent", "WaveChat/4.9 (https://mod.example)")
                .GET().build();
        HttpResponse<String> res = WaveHttp.sendFollowing(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
        return JsonParser.parseString(res.body()).getAsJsonObject();
    }

    /**
     * A missing or JSON-null field reads as "" or 0, and a missing or wrongly typed array or
     * object reads as a new empty one, so callers can chain lookups without null checks.
     */
    static String str(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }
    static double number(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsDouble(); }
    static JsonArray array(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }
    static JsonObject object(JsonObject o, String k) { JsonElement e = o.get(k); return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }

    public static List<Track> songs(Engine engine, String query, int limit) throws Exception {
        return switch (engine) {
            // AUTO is never searched here; callers must handle it before calling.
            case AUTO -> throw new IllegalArgumentException("Automatic search is handled by the existing fallback chain");
            case YTMUSIC -> YouTubeSearch.songs(query, limit);
            case YOUTUBE -> YouTubeSearch.search(query, limit);
            case MUSICBRAINZ -> MusicBrainz.songs(query, limit);
            case DEEZER -> deezerSongs(get("https://api.deezer.com/search?q=" + enc(query) + "&limit=" + limit), limit);
            case ITUNES -> itunesSongs(get("https://itunes.apple.com/search?term=" + enc(query) + "&media=music&entity=song&limit=" + limit), limit);
            // The query gets an "scsearch" prefix carrying the limit, for example
            // "scsearch10:query", and each result is rebuilt as a Track with an empty id.
            case SOUNDCLOUD -> LocalFetch.searchMany("scsearch" + limit + ":" + query, limit).stream()
                    .map(t -> new Track("", t.title(), t.artist(), t.artUrl(), t.seconds())).toList();
            case SERVER -> MusicService.searchServer(query, limit);
        };
    }

    /** Deezer and iTunes album IDs carry their engine as an explicit prefix. */
    public static List<YouTubeSearch.Album> albums(Engine engine, String query, int limit) throws Exception {
        if (engine == Engine.MUSICBRAINZ) return MusicBrainz.albums(query, limit);
        if (engine == Engine.YTMUSIC) return YouTubeSearch.musicAlbums(query, limit);
        if (engine == Engine.YOUTUBE) return YouTubeSearch.albums(query, limit);
        if (!engine.albums) return List.of();
        JsonObject root = get(engine == Engine.DEEZER
                ? "https://api.deezer.com/search/album?q=" + enc(query) + "&limit=" + limit
                : "https://itunes.apple.com/search?term=" + enc(query) + "&media=music&entity=album&limit=" + limit);
        ArrayList<YouTubeSearch.Album> albums = new ArrayList<>();
        // Deezer lists its results under "data" and iTunes under "results".
        for (JsonElement e : array(root, engine == Engine.DEEZER ? "data" : "results")) {
            JsonObject o = e.getAsJsonObject();
            String id, title, artist, art;
            if (engine == Engine.DEEZER) { id = "deezer:" + str(o, "id"); title = str(o, "title");
                artist = str(object(o, "artist"), "name"); art = str(o, "cover_medium"); }
            else { id = "itunes:" + str(o, "collectionId"); title = str(o, "collectionName");
                artist = str(o, "artistName"); art = str(o, "artworkUrl100"); }
            // An entry with no ID yields just "deezer:" or "itunes:", which isAlbum rejects, so it
            // is skipped and never stored as a cover.
            if (title.isBlank() || !isAlbum(id)) continue;
            covers.put(id, art);
            albums.add(new YouTubeSearch.Album(id, title, artist,
                    (int) number(o, engine == Engine.DEEZER ? "nb_tracks" : "trackCount")));
            if (albums.size() >= limit) break;
        }
        return List.copyOf(albums);
    }
    /**
     * The whole string must be one of the two prefixes followed by 1 to 20 digits, so "itunes:123"
     * passes and "deezer:" or "deezer:12a" fail. tracks relies on this before putting the digits
     * into a URL.
     */
    public static boolean isAlbum(String albumId) { return albumId != null && albumId.matches("(?:deezer|itunes):[0-9]{1,20}"); }
    public static String cover(String albumId) { return covers.getOrDefault(albumId, ""); }

    public static List<Track> tracks(String albumId, int limit) throws Exception {
        if (!isAlbum(albumId)) throw new IllegalArgumentException("invalid album");
        // Everything after the first colon, e.g. "123" from "deezer:123".
        String id = albumId.substring(albumId.indexOf(':') + 1);
        return albumId.startsWith("deezer:")
                ? deezerSongs(get("https://api.deezer.com/album/" + id + "/tracks?limit=" + limit), limit, false)
                : itunesSongs(get("https://itunes.apple.com/lookup?id=" + id + "&entity=song&limit=" + limit), limit);
    }

    public static List<Track> deezerSongs(JsonObject root, int limit) { return deezerSongs(root, limit, true); }
    private static List<Track> deezerSongs(JsonObject root, int limit, boolean duplicateReleases) {
        ArrayList<Track> out = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
        for (JsonElement e : array(root, "data")) {
            JsonObject o = e.getAsJsonObject();
            String title = str(o, "title"), artist = str(object(o, "artist"), "name");
            // && binds tighter than ||: a row is skipped when its title is blank, or when removal
            // is on and its lower-cased title-NUL-artist key was seen, so "Song"/"A" and
            // "SONG"/"a" count as one.
            if (title.isBlank() || duplicateReleases && !seen.add((title + "\0" + artist).toLowerCase(Locale.ROOT))) continue;
            // Deezer gives duration in seconds, so it is used unchanged.
            out.add(new Track("", title, artist, str(object(o, "album"), "cover_medium"), number(o, "duration")));
            if (out.size() >= limit) break;
        }
        return List.copyOf(out);
    }

    public static List<Track> itunesSongs(JsonObject root, int limit) {
        ArrayList<JsonObject> rows = new ArrayList<>();
        // Only rows whose kind is "song" are kept; a lookup's collection row is dropped here.
        for (JsonElement e : array(root, "results")) if ("song".equals(str(e.getAsJsonObject(), "kind"))) rows.add(e.getAsJsonObject());
        // A lookup puts the collection wrapper first, which marks the list as an album: rows are
        // then sorted by disc and then track number, and duplicate removal is turned off.
        boolean ordered = root.has("results") && array(root, "results").size() > 0
                && "collection".equals(str(array(root, "results").get(0).getAsJsonObject(), "wrapperType"));
        if (ordered) rows.sort(Comparator.comparingDouble((JsonObject o) -> number(o, "discNumber"))
                .thenComparingDouble(o -> number(o, "trackNumber")));
        ArrayList<Track> out = new ArrayList<>(); HashSet<String> seen = new HashSet<>();
        for (JsonObject o : rows) {
            String title = str(o, "trackName"), artist = str(o, "artistName");
            if (title.isBlank() || !ordered && !seen.add((title + "\0" + artist).toLowerCase(Locale.ROOT))) continue;
            // iTunes gives milliseconds, so 215000 becomes 215.0 seconds.
            out.add(new Track("", title, artist, str(o, "artworkUrl100"), number(o, "trackTimeMillis") / 1000.0));
            if (out.size() >= limit) break;
        }
        return List.copyOf(out);
    }
}
