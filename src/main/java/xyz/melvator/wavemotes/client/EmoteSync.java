package xyz.melvator.wavemotes.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.hub.Hubs;
import xyz.melvator.wavemotes.client.media.AnimatedEmotes;

/**
 * Dynamic emote sync (client).
 *
 * This class only handles EXTRAS served by the API: manifest → download → register
 * animated GIFs → build the pack in {@code wavechat/dynamic/<server>/pack}, reload
 * resources if anything changed, and push those names to the catalog so autocomplete
 * knows every emote.
 */
@Environment(EnvType.CLIENT)
public final class EmoteSync {
    /**
     * Ascent and height are written into every dynamic bitmap provider, so all downloaded emotes
     * share one glyph size.
     */
    private static final int ASCENT = 10;
    private static final int HEIGHT = 14;
    /**
     * Goes into pack.mcmeta unchanged; it must be a format the running game accepts, or the pack
     * may be flagged as incompatible.
     */
    private static final int PACK_FORMAT = 34;
    /**
     * Part of the cache key, so changing it forces every server's PNGs to download again even when
     * the manifest version is unchanged.
     */
    private static final String CACHE_REVISION = "1";

    private EmoteSync() {}

    // Cache and pack scoped PER SERVER: connecting to another one with different emotes no
    // longer overwrites the previous folder. Each server gets its own folder
    // (slug = host + URL hash).

    /** Root of every server's dynamic content. */
    private static Path dynRoot() { return WaveChatPaths.root().resolve("dynamic"); }
    /**
     * "" selects the unscoped root folder. It is set by init() on startup and by refresh() on the
     * sync thread, and every path helper reads it on each call.
     */
    private static volatile String currentKey = "";

    /** Cache folder of the server with that sync key ({@code ""} = the old global one). */
    static Path dynDirFor(String key) {
        return key.isEmpty() ? dynRoot() : dynRoot().resolve(key);
    }

    /**
     * Stable key of a new pack: readable host + short digest of the URL. The digest is what
     * tells two API paths of the same domain apart, so neither can reuse the other's folder.
     */
    public static String keyFor(String manifestUrl) {
        // No URL gives "", the root folder, so the null and blank cases share the unscoped cache.
        if (manifestUrl == null || manifestUrl.isBlank()) return "";
        String host;
        try { host = URI.create(manifestUrl).getHost(); } catch (RuntimeException bad) { host = null; }
        if (host == null || host.isBlank()) host = "server";
        // For example, host "Host_1.Net" becomes "host_1.net" and then "host-1.net", followed by
        // "-" and 8 hex digits.
        String safe = host.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9.-]", "-");
        return safe + "-" + shortDigest(manifestUrl);
    }

    private static String shortDigest(String s) {
        try {
            byte[] h = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Four bytes give 8 hex digits; a negative byte still prints as two digits because the
            // formatter treats it as unsigned.
            for (int i = 0; i < 4; i++) out.append(String.format("%02x", h[i]));
            return out.toString();
        } catch (Exception impossible) {
            // This fallback gives a different, variable-length form, so a key made here would not
            // match one made with SHA-256.
            return Integer.toHexString(s.hashCode());
        }
    }

    private static Path packDirFor(String key) { return dynDirFor(key).resolve("pack"); }

    private static Path texDir()        { return packDirFor(currentKey)
            .resolve("assets/minecraft/textures/font/emote_dyn"); }
    private static Path fontJson()      { return packDirFor(currentKey)
            .resolve("assets/minecraft/font/default.json"); }
    private static Path versionFile()   { return dynDirFor(currentKey)
            .resolve("version.txt"); }

    /** The sync is NOT part of the startup: it runs in background on join. */
    private static final AtomicBoolean SYNCING = new AtomicBoolean();

    /** Dynamic pack dir of the current server. */
    public static Path packDir() { return packDirFor(currentKey); }

    /**
     * True if there is a cached dynamic pack — the cache persists between sessions, so the
     * emotes come BEFORE the first sync goes by.
     */
    public static boolean hasCachedPack() { return Files.isRegularFile(fontJson()); }

    /** Remembers which server's folder is current so next startup still has its emotes. */
    private static void rememberKey() {
        try {
            Files.createDirectories(dynRoot());
            atomicWrite(dynRoot().resolve("last.txt"), currentKey);
        } catch (Exception ignored) { /* best effort */ }
    }

    /** The last key that was in use (or {@code ""}): the cache to load at startup. */
    private static String lastKey() {
        try {
            Path last = dynRoot().resolve("last.txt");
            return Files.isRegularFile(last)
                    ? Files.readString(last, StandardCharsets.UTF_8).trim() : "";
        } catch (Exception ignored) { return ""; }
    }

    /** Loads the emote names from the last used server's cached pack. */
    public static void init() {
        // Startup only loads the LAST used folder's cache: no slow HTTP request freezing launch.
        currentKey = lastKey();
        WaveMotesConfig cfg = WaveMotesConfig.get();
        if (!cfg.dynamicEmotesEnabled) {
            WaveMotes.LOGGER.info("[WaveChat] dynamic emotes disabled in config");
            return;
        }
        loadCachedNames();
    }

    /** On joining server (off thread): never more than one sync in parallel. */
    public static void onJoin() {
        if (!WaveMotesConfig.get().dynamicEmotesEnabled) return;
        // IT DOES NOT RUN OUTSIDE OUR HUB: on vanilla servers there is no point.
        if (!WaveChatScope.active()) return;
        startAsync();
    }

    /** Manual sync: only if dynamic emotes are enabled. */
    public static void syncNow() {
        if (!WaveMotesConfig.get().dynamicEmotesEnabled) {
            WaveMotes.LOGGER.info("[WaveChat] manual sync ignored: dynamic emotes OFF");
            return;
        }
        startAsync();
    }

    private static void startAsync() {
        final String url = Hubs.emotes();
        if (url == null || url.isBlank()) return;
        // Only one thread gets past this; the finally in the worker resets the flag, even when
        // refresh throws.
        if (!SYNCING.compareAndSet(false, true)) return; // a sync was already running
        Thread t = new Thread(() -> {
            try { refresh(url); }
            catch (Exception e) {
                NetDiagnostics.report(url, e);
                WaveMotes.LOGGER.warn("[WaveChat] emote sync failed (using cache/embedded): {}", e.toString());
            }
            finally {
                SYNCING.set(false);
                // A manifest named meanwhile (a hub announced while this ran) syncs next.
                class_310.method_1551().execute(() -> {
                    if (!url.equals(Hubs.emotes())) onJoin();
                });
            }
        }, "WaveChat-EmoteSync");
        // A daemon thread lets the game exit without waiting for a slow download.
        t.setDaemon(true);
        t.start();
    }

    /** Manifest -> dynamic names in catalog + (if needed) textures + reload. */
    private static void refresh(String manifestUrl) throws Exception {
        // EVERYTHING on this server's own folder.
        currentKey = keyFor(manifestUrl);
        // The key must be set before these two calls, since both build their paths from
        // currentKey.
        migrateOldCache(); // a pre-scoped install keeps what it had already downloaded
        rememberKey();   // so next startup still loads this server's cache right away

        // Cache-bust so the manifest is always fetched fresh.
        String bust = (manifestUrl.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
        HttpRequest req = HttpRequest.newBuilder(URI.create(manifestUrl + bust))
                .header("User-Agent", "WaveChat/wavechat")
                .timeout(Duration.ofSeconds(20)).GET().build();
        HttpResponse<String> res = WaveHttp.sendFollowing(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // On a non-200 response the catalog, cache and pack stay as they were.
        if (res.statusCode() != 200) {
            WaveMotes.LOGGER.warn("[WaveChat] manifest HTTP {}", res.statusCode());
            return;
        }
        JsonObject root = JsonParser.parseString(res.body()).getAsJsonObject();
        // A manifest without "version" gives the cache key "|" + CACHE_REVISION, which still
        // matches itself on later syncs.
        String version = root.has("version") ? root.get("version").getAsString() : "";
        JsonArray emotes = root.getAsJsonArray("emotes");

        // Names/slots NOT embedded (dynamic overlay) + the file each one downloads to.
        Map<String, Integer> dynByName = new LinkedHashMap<>();
        Map<Integer, String> dynFiles  = new LinkedHashMap<>();
        // ALL names from the manifest -> catalog, even if embedded.
        Map<String, Integer> allNames = new LinkedHashMap<>();
        Set<Integer> embedded = EmoteCatalog.embeddedCodepoints();
        int animated = 0;
        // Register the URL base ONCE for the animated emotes.
        AnimatedEmotes.setBaseUrl(manifestUrl);

        for (JsonElement el : emotes) {
            JsonObject e = el.getAsJsonObject();
            String name = e.get("name").getAsString();
            // An unparsable code point drops the whole entry: no catalog name, no GIF and no
            // download.
            int cp = parseCodepoint(e.get("codepoint").getAsString());
            if (cp < 0) continue;
            // If a name appears twice, the later code point wins; if a code point appears twice,
            // the later file wins in dynFiles.
            allNames.put(name, cp);
            if (e.has("gif") && !e.get("gif").isJsonNull()) {
                AnimatedEmotes.register(cp, e.get("gif").getAsString());
                animated++;
            }
            // Embedded emotes have already gone into allNames and the GIF registry above; only the
            // download is skipped.
            if (embedded.contains(cp)) continue; // embedded: no download
            // With no "file", the name "Wave" becomes "wave.png".
            String file = e.has("file") ? e.get("file").getAsString() : name.toLowerCase() + ".png";
            if (!insideTexDir(file)) {
                WaveMotes.LOGGER.warn("[WaveChat] skipping emote {}: file outside the pack folder", name);
                continue;
            }
            dynByName.put(name, cp);
            dynFiles.put(cp, file);
        }
        // ONE merge: all names.
        EmoteCatalog.mergeDynamic(allNames);
        WaveMotes.LOGGER.info("[WaveChat] sync: {} emotes, {} with animated GIF", allNames.size(), animated);

        // The cache key is the manifest VERSION + the local CACHE_REVISION: when either
        // changes, the cached PNGs are downloaded again.
        String cacheKey = version + "|" + CACHE_REVISION;
        String cachedVersion = readVersion();
        // A matching key alone is not enough: the font file must also exist, or everything
        // downloads again.
        boolean upToDate = cacheKey.equals(cachedVersion) && hasCachedPack();
        // When every emote is embedded, the existing pack and version.txt on disk are left as they
        // are.
        if (dynByName.isEmpty()) {
            WaveMotes.LOGGER.info("[WaveChat] sync: no dynamic emotes (all embedded)");
            return;
        }
        // PNGs are resolved relative to the manifest's folder.
        Files.createDirectories(texDir());
        String manifestFolder = manifestUrl.substring(0, manifestUrl.lastIndexOf('/') + 1);
        int downloaded = 0;
        for (var f : dynFiles.entrySet()) {
            Path dest = texDir().resolve(f.getValue());
            // Already on disk and up to date -> skip (on a fresh machine EVERYTHING downloads).
            if (upToDate && Files.isRegularFile(dest)) continue;
            try {
                // The emote PNGs are fetched without a cache-bust.
                downloadTo(manifestFolder + f.getValue(), dest);
                downloaded++;
            } catch (Exception ex) {
                WaveMotes.LOGGER.warn("[WaveChat] could not download {}: {}", f.getValue(), ex.toString());
            }
        }
        if (upToDate && downloaded == 0) {
            // Everything already on disk: only the pack metadata is rewritten.
            writePackMeta();
            WaveMotes.LOGGER.info("[WaveChat] sync: emotes up to date ({} dynamic)", dynByName.size());
            // Unless the pack of THIS server is already loaded: no need for another reload. Nor when
            // a hub announced meanwhile names another manifest: its sync comes next.
            if (!packDir().equals(DynamicPackSource.loaded())
                    && manifestUrl.equals(Hubs.emotes())) {
                WaveMotes.LOGGER.info("[WaveChat] sync: loading this server's emote pack");
                class_310 mc = class_310.method_1551();
                mc.execute(mc::method_1521);
            }
            return;
        }
        writePackMeta();
        writeFontJson(dynByName, dynFiles);
        // The version is written last, so if the pack or font write fails, the old key stays and
        // the next sync downloads everything again.
        writeVersion(cacheKey);
        WaveMotes.LOGGER.info("[WaveChat] sync: {} dynamic emotes ({} new), reloading resources",
                dynByName.size(), downloaded);
        // Reload on the client thread.
        class_310 mc = class_310.method_1551();
        mc.execute(mc::method_1521);
    }

    /** True if the manifest file name resolves to a path inside the emote texture folder. */
    private static boolean insideTexDir(String file) {
        try {
            Path base = texDir().toAbsolutePath().normalize();
            Path target = base.resolve(file).normalize();
            // Excluding base itself rejects "" and "."; startsWith after normalize rejects
            // "../x.png" and absolute paths.
            return !target.equals(base) && target.startsWith(base);
        } catch (java.nio.file.InvalidPathException bad) {
            return false;
        }
    }

    /** Downloads URL -> file through a temporary file. */
    private static void downloadTo(String url, Path dest) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", "WaveChat/wavechat")
                .timeout(Duration.ofSeconds(20)).GET().build();
        HttpResponse<byte[]> res = WaveHttp.sendFollowing(req, HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() != 200) throw new IllegalStateException("HTTP " + res.statusCode());
        // The body is written to a sibling .tmp first, so a failed or partial download never
        // replaces the PNG already in place.
        Path tmp = dest.resolveSibling(dest.getFileName() + ".tmp");
        Files.write(tmp, res.body());
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void writePackMeta() throws Exception {
        Files.createDirectories(packDirFor(currentKey));
        String meta = "{\"pack\":{\"pack_format\":" + PACK_FORMAT
                + ",\"description\":\"WaveChat live emotes\"}}";
        atomicWrite(packDirFor(currentKey).resolve("pack.mcmeta"), meta);
    }

    // One bitmap provider per dynamic emote.
    private static void writeFontJson(Map<String, Integer> dynByName, Map<Integer, String> dynFiles) throws Exception {
        Files.createDirectories(fontJson().getParent());
        JsonObject root = new JsonObject();
        JsonArray providers = new JsonArray();
        for (var e : dynByName.entrySet()) {
            int cp = e.getValue();
            String file = dynFiles.get(cp); // never null: every dynamic emote has a file
            JsonObject p = new JsonObject();
            p.addProperty("type", "bitmap");
            p.addProperty("file", "minecraft:font/emote_dyn/" + file);
            p.addProperty("ascent", ASCENT);
            p.addProperty("height", HEIGHT);
            JsonArray chars = new JsonArray();
            // toChars gives a surrogate pair for code points above U+FFFF, so the glyph entry is
            // always one code point.
            chars.add(new String(Character.toChars(cp)));
            p.add("chars", chars);
            providers.add(p);
        }
        root.add("providers", providers);
        atomicWrite(fontJson(), root.toString());
    }

    /**
     * Migration of the previous install (a single global folder) to its server's scoped one,
     * so it does not lose what it had already downloaded. Only moves when the destination
     * does not exist yet and the cache provably was this server's (the configured manifest
     * URL has the same key).
     */
    private static void migrateOldCache() {
        try {
            Path old = dynRoot().resolve("pack");
            if (currentKey.isEmpty() || !Files.isDirectory(old)) return;
            Path home = dynDirFor(currentKey);
            if (Files.exists(home.resolve("pack"))) return; // already there, untouched
            // The move happens only when the configured manifest URL gives this same key; any
            // other server keeps its own empty folder.
            if (!keyFor(WaveMotesConfig.get().manifestUrl).equals(currentKey)) return;
            Files.createDirectories(home);
            Files.move(old, home.resolve("pack"));
            Path ver = dynRoot().resolve("version.txt");
            // version.txt moves only together with the pack, so a moved key never points at a
            // missing pack.
            if (Files.isRegularFile(ver)) Files.move(ver, home.resolve("version.txt"));
            WaveMotes.LOGGER.info("[WaveChat] moved the cached emotes into {}", currentKey);
        } catch (Exception e) {
            // Not fatal: the server simply sees no cache and downloads it again.
            WaveMotes.LOGGER.debug("[WaveChat] could not move the old cache: {}", e.toString());
        }
    }

    /**
     * Reads the cached dynamic pack's font file and pushes its names (from the PNG file
     * names) and code points to the catalog, before any sync has run.
     */
    private static void loadCachedNames() {
        if (!hasCachedPack()) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(fontJson(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonArray providers = root.getAsJsonArray("providers");
            Map<String, Integer> names = new LinkedHashMap<>();
            for (JsonElement el : providers) {
                JsonObject p = el.getAsJsonObject();
                JsonArray chars = p.getAsJsonArray("chars");
                if (chars == null || chars.isEmpty()) continue; // provider without chars
                String glyph = chars.get(0).getAsString();
                if (glyph.isEmpty()) continue;
                int cp = glyph.codePointAt(0);
                String file = p.get("file").getAsString();
                // The name comes from the file, not the manifest:
                // "minecraft:font/emote_dyn/wave.png" gives "wave".
                String name = file.substring(file.lastIndexOf('/') + 1).replaceAll("\\.png$", "");
                names.put(name, cp);
            }
            // ONE merge: all cached names.
            EmoteCatalog.mergeDynamic(names);
        } catch (Exception e) { // broken cache: the next sync rebuilds it
            WaveMotes.LOGGER.warn("[WaveChat] could not read the cached dynamic pack: {}", e.toString());
        }
    }

    /** "U+1220" (the server format) -> code point; -1 if broken. */
    private static int parseCodepoint(String s) {
        try {
            String h = s.startsWith("U+") ? s.substring(2) : s;
            // "U+1F600" gives 0x1F600, which is 128512; a lowercase "u+" prefix is not stripped,
            // so it fails and returns -1.
            return Integer.parseInt(h, 16);
        } catch (Exception e) { return -1; }
    }

    private static String readVersion() {
        // A missing or unreadable file gives "", which never equals a cache key because every key
        // contains "|".
        try { return Files.isRegularFile(versionFile())
                ? Files.readString(versionFile(), StandardCharsets.UTF_8).trim() : ""; }
        catch (Exception e) { return ""; }
    }

    private static void writeVersion(String v) throws Exception {
        Files.createDirectories(versionFile().getParent());
        atomicWrite(versionFile(), v);
    }

    /**
     * Saves leaving the previous version intact on failure: write to a .tmp file + atomic
     * move (ATOMIC_MOVE).
     */
    private static void atomicWrite(Path dest, String content) throws Exception {
        // The .tmp file sits in the same folder, so the move never crosses filesystems; if
        // ATOMIC_MOVE fails, the previous file stays.
        Path tmp = dest.resolveSibling(dest.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
