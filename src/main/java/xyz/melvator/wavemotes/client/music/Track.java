/*
 * Immutable song record; the constructor turns null id, title and artist into empty strings, so
 * later checks need no null tests.
 */
package xyz.melvator.wavemotes.client.music;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One song, either a local .ogg file or a remote entry. */
@Environment(EnvType.CLIENT)
public record Track(String id, String title, String artist, String artUrl, double seconds) {
    public Track {
        id = id == null ? "" : id;
        title = title == null ? "" : title;
        artist = artist == null ? "" : artist;
    }

    /**
     * Local when the id holds a slash or backslash or ends in .ogg in any case; an empty id counts
     * as remote.
     */
    public boolean local() {
        return id.indexOf('/') >= 0 || id.indexOf('\\') >= 0 || id.toLowerCase(Locale.ROOT).endsWith(".ogg");
    }

    public boolean hasArt() {
        return artUrl != null && !artUrl.isEmpty();
    }
}
