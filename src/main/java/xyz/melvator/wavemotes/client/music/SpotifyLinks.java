/*
 * Recognises Spotify song, album and playlist links, in web or spotify:kind:id form, and turns
 * them into a Release of names to search for elsewhere. match is the single recogniser behind is,
 * isAlbum and read. read fetches the public embed page for the matched kind and id, pulls the JSON
 * held in its __NEXT_DATA__ script, and walks down to the entity that holds the title, cover art
 * and tracks. query then joins a track's artist and title into search words.
 */
package xyz.melvator.wavemotes.client.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.client.WaveHttp;

/**
 * Spotify links, read for their names only: a song, an album or a playlist becomes the titles and
 * artists it lists, which are then looked for elsewhere. The names come from Spotify's embed page,
 * which needs no account.
 */
@Environment(EnvType.CLIENT)
public final class SpotifyLinks {

    private SpotifyLinks() {}

    /** What a link held; {@code single} when it is one song. */
    @Environment(EnvType.CLIENT)
    public record Release(String title, List<Track> tracks, boolean single) {}

    /**
     * Accepts an optional scheme, an optional intl- locale segment and an optional embed/ segment
     * before kind/id. The id must be exactly 22 letters or digits, and anything after a /, ? or #
     * is ignored, so a link ending in ?si=x still matches with the kind in group 1 and the id in
     * group 2.
     */
    private static final Pattern LINK = Pattern.compile("(?i)(?:https?://)?open\\.spotify\\.com/(?:intl-[a-z-]+/)?(?:embed/)?"
            + "(track|album|playlist)/([A-Za-z0-9]{22})(?:[/?#]\\S*)?");
    private static final Pattern URI_FORM = Pattern.compile("spotify:(track|album|playlist):([A-Za-z0-9]{22})");
    /**
     * Non-greedy up to the first closing script tag, with DOTALL so the JSON may span lines.
     */
    private static final Pattern NEXT_DATA = Pattern.compile("<script id=\"__NEXT_DATA__\" type=\"application/json\">(.*?)</script>", Pattern.DOTALL);

    /**
     * Trims the input and tries the web form first, then the spotify: form. Null text reads as
     * empty, which matches neither form, so it gives null.
     */
    private static Matcher match(String text) {
        String t = text == null ? "" : text.trim();
        Matcher m = LINK.matcher(t);
        if (m.matches()) return m;
        m = URI_FORM.matcher(t);
        return m.matches() ? m : null;
    }

    public static boolean is(String text) {
        return match(text) != null;
    }

    public static boolean isAlbum(String text) {
        Matcher m = match(text);
        return m != null && m.group(1).equalsIgnoreCase("album");
    }

    /** The names a link lists, or null when it is no Spotify link. */
    public static Release read(String text) throws Exception {
        Matcher m = match(text);
        if (m == null) return null;
        // Lower-cased with Locale.ROOT because the link pattern is case-insensitive, while the
        // embed URL and the track check below need the lower-case kind.
        String kind = m.group(1).toLowerCase(java.util.Locale.ROOT);
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://open.spotify.com/embed/" + kind + "/" + m.group(2)))
                .header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36")
                .timeout(Duration.ofSeconds(15))
                .GET().build();
        HttpResponse<String> response = WaveHttp.sendFollowing(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // A missing page gets its own message; any other non-200 answer is reported with its
        // status.
        if (response.statusCode() == 404) throw new IOException("that Spotify page is not available");
        if (response.statusCode() != 200) throw new IOException("Spotify is not answering (HTTP " + response.statusCode() + ")");
        Matcher data = NEXT_DATA.matcher(response.body());
        if (!data.find()) throw new IOException("Spotify sent a page without its data");
        JsonObject entity = JsonParser.parseString(data.group(1)).getAsJsonObject();
        // Descends props, pageProps, state, data and entity in that order to reach the object
        // describing the release.
        for (String key : new String[] {"props", "pageProps", "state", "data", "entity"}) entity = CatalogSearch.object(entity, key);
        String title = CatalogSearch.str(entity, "name");
        if (title.isBlank()) title = CatalogSearch.str(entity, "title");
        String art = null;
        // Each source overwrites art, so the URL of the last listed source is kept.
        for (JsonElement source : CatalogSearch.array(CatalogSearch.object(entity, "coverArt"), "sources")) {
            art = CatalogSearch.str(source.getAsJsonObject(), "url");
        }
        List<Track> tracks = new ArrayList<>();
        // A single song has no track list. Its one Track takes the entity's name and its artists
        // joined with commas. Its duration is divided by 1000 to give seconds, so 215000 becomes
        // 215.0.
        if (kind.equals("track")) {
            List<String> names = new ArrayList<>();
            for (JsonElement a : CatalogSearch.array(entity, "artists")) names.add(CatalogSearch.str(a.getAsJsonObject(), "name"));
            tracks.add(new Track("", title, String.join(", ", names), art, CatalogSearch.number(entity, "duration") / 1000.0));
        } else {
            for (JsonElement e : CatalogSearch.array(entity, "trackList")) {
                JsonObject o = e.getAsJsonObject();
                String name = CatalogSearch.str(o, "title");
                // Entries without a title are dropped, and non-breaking spaces in the artist line
                // become plain spaces.
                if (!name.isBlank()) {
                    tracks.add(new Track("", name, CatalogSearch.str(o, "subtitle").replace('\u00a0', ' '), art,
                            CatalogSearch.number(o, "duration") / 1000.0));
                }
            }
        }
        // single is true whenever exactly one track was kept, so a playlist or album with one
        // titled entry also counts as a single.
        return new Release(title, List.copyOf(tracks), tracks.size() == 1);
    }

    /** The words a song is looked for by. */
    public static String query(Track track) {
        // Artist first, then title; trimming removes the leading space when the artist is empty.
        return (track.artist() + " " + track.title()).trim();
    }
}
