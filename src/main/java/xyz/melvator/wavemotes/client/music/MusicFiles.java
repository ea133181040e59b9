package xyz.melvator.wavemotes.client.music;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Turns what a player types into a real file: a full path, a path relative to
 * the home folder, or just a file name found in a music folder.
 */
@Environment(EnvType.CLIENT)
public final class MusicFiles {

    private MusicFiles() {}

    /** Where loose track names are looked for, in order. */
    private static final String[] MUSIC_DIRS = {"Música", "Musica", "Music"};

    /**
     * @return the playable file, or null when nothing matches what was typed
     */
    public static Path resolve(String typed) {
        if (typed == null) return null;
        // Double quotes are removed wherever they appear, so a pasted "C:\x\song.ogg" with its
        // quotes still resolves; single quotes only around the whole name, so an apostrophe in it
        // stays.
        String clean = typed.trim()
                .replace("\"", "")
                .replaceAll("^'(.*)'$", "$1");
        if (clean.isEmpty()) return null;
        Path home = home();
        List<Path> candidates = new ArrayList<>();
        // A bare ~ is the home folder itself, which is never a regular file.
        if (clean.equals("~")) return null;
        if (clean.startsWith("~/") || clean.startsWith("~\\")) {
            // substring(2) drops the "~/" or "~\" prefix.
            candidates.add(home.resolve(clean.substring(2)));
        } else {
            // A relative name is tried first against the current working directory.
            candidates.add(Path.of(clean));
            if (!Path.of(clean).isAbsolute()) {
                candidates.add(home.resolve(clean));                       // the home folder
                for (String dir : MUSIC_DIRS) {
                    candidates.add(home.resolve(dir).resolve(clean));      // a music folder
                }
            }
        }
        // The first regular file wins, in this order: as typed, home, then each music folder in
        // MUSIC_DIRS order.
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate)) return candidate;
        }
        return null;
    }

    /**
     * The picture that goes with a track: an image with the same name, found
     * next to the file.
     *
     * @return where to find the image, or null when there is none next to it
     */
    public static String artNextTo(Path track) {
        // Only the last extension is removed: "a.b.ogg" becomes "a.b", and a name with no dot
        // stays as it is.
        String name = track.getFileName().toString().replaceFirst("\\.[^.]+$", "");
        // The first image found wins, so a .png beats a .jpg of the same name.
        for (String extension : new String[] {".png", ".jpg", ".jpeg", ".webp"}) {
            Path candidate = track.resolveSibling(name + extension);
            if (Files.isRegularFile(candidate)) return candidate.toString();
        }
        return null;
    }

    /**
     * Wraps a file on this machine as a track, titled by its file name.
     */
    public static Track trackOf(Path file) {
        String name = file.getFileName().toString().replaceFirst("\\.[^.]+$", "");
        return new Track(file.toString(), name, "", artNextTo(file), OggDuration.of(file));
    }

    /**
     * Every OGG track in the music folders under the home folder. Two levels
     * down, so an album folder works but a whole disk does not get swept.
     */
    public static List<Path> library() {
        List<Path> found = new ArrayList<>();
        Path home = home();
        for (String dir : MUSIC_DIRS) {
            Path root = home.resolve(dir);
            if (!Files.isDirectory(root)) continue;
            // Depth 2 covers files directly in the folder and one subfolder down, such as
            // Music/Album/song.ogg.
            try (Stream<Path> walk = Files.walk(root, 2)) {
                walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".ogg"))
                        .forEach(found::add);
            } catch (IOException | java.io.UncheckedIOException ignored) {
                // A folder we cannot read ends this folder's walk; what was found and the other
                // folders still show.
            }
        }
        // Names from all folders are merged and sorted without regard to case. A file found in two
        // folders is listed twice.
        found.sort(Comparator.comparing(
                p -> p.getFileName().toString().toLowerCase()));
        return found;
    }

    private static Path home() {
        // The user's home folder.
        return Path.of(System.getProperty("user.home", "."));
    }
}
