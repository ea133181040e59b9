package xyz.melvator.wavemotes.client.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * The local fetch tool, yt-dlp: searching, reading playlists and fetching songs as Ogg Vorbis.
 *
 * <p>The tool is the one named by the {@code ytdlpPath} setting, else the one {@link ToolInstaller}
 * put in place, else a yt-dlp on the PATH.
 */
@Environment(EnvType.CLIENT)
public final class LocalFetch {

    private LocalFetch() {}

    private static final Duration LOOKUP = Duration.ofSeconds(60);
    private static final Duration DOWNLOAD = Duration.ofMinutes(5);
    private static final long RECHECK_MILLIS = 5000;

    private static volatile Path known;
    private static volatile long checkedAt;

    /** Links played by the tool, by the safe id they were given. */
    private static final Map<String, String> LINKS = new ConcurrentHashMap<>();

    public static boolean available() {
        return tool() != null;
    }

    /** Looks for the tool again on the next call. */
    static void forget() {
        checkedAt = 0;
    }

    private static Path tool() {
        long now = System.currentTimeMillis();
        if (now - checkedAt < RECHECK_MILLIS) return known;
        List<Path> candidates = new ArrayList<>();
        String configured = WaveMotesConfig.get().ytdlpPath;
        if (configured != null && !configured.isBlank()) candidates.add(Path.of(configured.trim()));
        candidates.add(ToolInstaller.target());
        String name = ToolInstaller.target().getFileName().toString().endsWith(".exe") ? "yt-dlp.exe" : "yt-dlp";
        for (String dir : System.getenv().getOrDefault("PATH", "").split(java.io.File.pathSeparator)) {
            if (!dir.isBlank()) candidates.add(Path.of(dir).resolve(name));
        }
        Path found = null;
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                found = candidate;
                break;
            }
        }
        known = found;
        checkedAt = now;
        return found;
    }

    /** The safe id a link is played under; the link is remembered for the tool. */
    public static String idOf(String url) {
        String id = MusicService.safeName(url);
        LINKS.put(id, url);
        return id;
    }

    /** The link a safe id was made from, or null. */
    public static String urlOf(String id) {
        return id == null ? null : LINKS.get(id);
    }

    /** A playlist or an album, rather than one song. */
    public static boolean isAlbum(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        if (!t.matches("(https?://|www\\.)\\S+")) return false;
        return (t.contains("list=") && !t.contains("v=")) || t.contains("/playlist") || t.contains("/browse/mpreb_")
                || t.contains("/album/") || t.contains("/sets/");
    }

    /** Songs found by words; a query that names its site ("scsearch5:…") keeps it, anything else goes to YouTube. */
    public static List<Track> searchMany(String query, int limit) throws Exception {
        String target = query.matches("(?s)[a-z]+search\\d*:.*") ? query : "ytsearch" + limit + ":" + query;
        return entries(run(LOOKUP, "--flat-playlist", "--dump-json", "--no-warnings",
                "--playlist-end", String.valueOf(limit), target), limit);
    }

    public static List<Track> album(String url, int max) throws Exception {
        return entries(run(LOOKUP, "--flat-playlist", "--dump-json", "--no-warnings",
                "--playlist-end", String.valueOf(max), url), max);
    }

    public static String albumTitle(String url) throws Exception {
        String json = run(LOOKUP, "--flat-playlist", "--dump-single-json", "--no-warnings", "--playlist-end", "1", url);
        return CatalogSearch.str(JsonParser.parseString(json).getAsJsonObject(), "title");
    }

    /** Title, artist, cover and length of one linked song. */
    static Track describe(String url) throws Exception {
        String json = run(LOOKUP, "--dump-json", "--no-playlist", "--no-warnings", url);
        return entry(JsonParser.parseString(json.strip()).getAsJsonObject(), url);
    }

    /** What the tool says it is: it answers, so it can be run. */
    static String version() throws Exception {
        return run(LOOKUP, "--version").strip();
    }

    /** Fetches one song (a YouTube id or a link) as Ogg Vorbis into {@code target}. */
    static void download(String source, Path target) throws Exception {
        String url = YouTubeSearch.isVideoId(source) ? "https://www.youtube.com/watch?v=" + source : source;
        Files.createDirectories(target.getParent());
        Path work = Files.createTempDirectory(target.getParent(), ".fetch");
        try {
            run(DOWNLOAD, "--no-playlist", "--no-warnings", "-f", "bestaudio", "-x", "--audio-format", "vorbis",
                    "-o", work.resolve("audio.%(ext)s").toString(), url);
            Path made = work.resolve("audio.ogg");
            byte[] head = new byte[4];
            if (Files.isRegularFile(made)) {
                try (InputStream in = Files.newInputStream(made)) {
                    head = in.readNBytes(4);
                }
            }
            if (!new String(head, StandardCharsets.ISO_8859_1).equals("OggS")) throw new IOException("what came back is not audio");
            try {
                Files.move(made, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(made, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            try (Stream<Path> left = Files.walk(work)) {
                for (Path p : left.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
            }
        }
    }

    private static List<Track> entries(String output, int limit) {
        List<Track> out = new ArrayList<>();
        for (String line : output.split("\n")) {
            if (line.isBlank()) continue;
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            Track track = entry(o, CatalogSearch.str(o, "url"));
            if (!track.title().isBlank()) out.add(track);
            if (out.size() >= limit) break;
        }
        return List.copyOf(out);
    }

    /** One song the tool described: a YouTube video keeps its id, anything else is known by its link. */
    private static Track entry(JsonObject o, String fallbackUrl) {
        String id = CatalogSearch.str(o, "id");
        String site = (CatalogSearch.str(o, "ie_key") + CatalogSearch.str(o, "extractor_key")).toLowerCase(Locale.ROOT);
        String page = CatalogSearch.str(o, "webpage_url");
        if (page.isBlank()) page = fallbackUrl;
        if (!(site.startsWith("youtube") && YouTubeSearch.isVideoId(id))) id = page.isBlank() ? "" : idOf(page);
        String artist = CatalogSearch.str(o, "artist");
        if (artist.isBlank()) artist = CatalogSearch.str(o, "uploader");
        if (artist.isBlank()) artist = CatalogSearch.str(o, "channel");
        String art = CatalogSearch.str(o, "thumbnail");
        for (JsonElement t : CatalogSearch.array(o, "thumbnails")) art = CatalogSearch.str(t.getAsJsonObject(), "url");
        return new Track(id, CatalogSearch.str(o, "title"), artist, art.isBlank() ? null : art, CatalogSearch.number(o, "duration"));
    }

    /** Runs the tool and returns what it printed; a failure carries the tool's last error line. */
    private static String run(Duration limit, String... args) throws Exception {
        Path tool = tool();
        if (tool == null) throw new IOException("yt-dlp is not installed");
        List<String> command = new ArrayList<>();
        command.add(tool.toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        process.getOutputStream().close();
        CompletableFuture<byte[]> out = CompletableFuture.supplyAsync(() -> drain(process.getInputStream()));
        CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(() -> drain(process.getErrorStream()));
        if (!process.waitFor(limit.toMillis(), TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            throw new IOException("yt-dlp did not finish in time");
        }
        if (process.exitValue() != 0) {
            String said = new String(err.get(), StandardCharsets.UTF_8).strip();
            String last = said.isEmpty() ? "yt-dlp failed (exit " + process.exitValue() + ")" : said.substring(said.lastIndexOf('\n') + 1);
            last = last.replaceFirst("^ERROR: ", "");
            // The sites' many ways of saying a song cannot be had read as one expected failure.
            if (last.matches("(?i).*(unavailable|private video|removed|not available).*")) last = "that song is not available: " + last;
            throw new IOException(last);
        }
        return new String(out.get(), StandardCharsets.UTF_8);
    }

    private static byte[] drain(InputStream in) {
        try (in) {
            return in.readAllBytes();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
