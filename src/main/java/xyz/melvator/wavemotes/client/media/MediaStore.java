package xyz.melvator.wavemotes.client.media;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.NetDiagnostics;
import xyz.melvator.wavemotes.client.WaveChatPaths;
import xyz.melvator.wavemotes.client.WaveHttp;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.hub.Hubs;

/**
 * Caché compartida de imágenes del chat: baja, decodifica, sube a GPU y conserva
 * por id, con caché en disco por origen.
 *
 * <p>Peticiones solitarias sin embudo: si una imagen falla, la entrada se queda
 * en ERROR y no se reintenta. Nada de poleo.
 */
@Environment(EnvType.CLIENT)
public final class MediaStore {
    private MediaStore() {
    }

    /** Los ids llegan de fuera: solo caracteres seguros, nada de paths. */
    private static final Pattern SAFE_ID = Pattern.compile("[a-zA-Z0-9][a-zA-Z0-9_.-]{0,63}");

    /**
     * This is root/media. cacheDir resolves each source's dir as its sibling, so CHAT caches in
     * this same folder.
     */
    private static final Path CACHE_DIR = WaveChatPaths.root().resolve("media");

    private static final AtomicInteger THREAD_SEQ = new AtomicInteger();
    /**
     * Two daemon threads, so pending downloads never keep the JVM from exiting.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "WaveChat-Media-" + THREAD_SEQ.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    /** Estado de una imagen. La lee el hilo de render; lo escribe el pool. */
    @Environment(EnvType.CLIENT)
    public static final class Entry {
        /** Estado de carga de la imagen. */
        @Environment(EnvType.CLIENT)
        public enum State {LOADING, READY, ERROR}

        /**
         * The pool never sets READY. The state stays LOADING until pumpUploads moves the decoded
         * image to the GPU.
         */
        volatile State state = State.LOADING;
        volatile MediaAsset asset;          // listo en la GPU
        volatile DecodedMedia pendingUpload; // decodificado, esperando subir
        volatile String error;              // motivo del fallo

        public State state() {
            return state;
        }

        public MediaAsset asset() {
            return asset;
        }

        public String error() {
            return error;
        }

    }

    /**
     * De dónde baja y adónde cachea una imagen.
     *
     * @param baseUrl   prefijo de descarga sin el id; {@code null} usa el de {@link Hubs#media()}
     * @param dir       subcarpeta de {@link WaveChatPaths#root()} donde cachea el disco
     * @param maxPixels tope de lado para este origen; {@code <= 0} usa el global
     */
    @Environment(EnvType.CLIENT)
    public record Source(String baseUrl, String dir, int maxPixels) {
    }

    /** Las imágenes que mandan los usuarios. */
    public static final Source CHAT = new Source(null, "media", 0);

    /** Carpeta de caché de los emotes. */
    public static final String EMOTE_DIR = "emotes";

    /**
     * Pide una imagen del origen de chat (idempotente: un id ya registrado no se
     * vuelve a bajar aunque terminara en ERROR).
     */
    public static Entry get(String id) {
        return get(id, CHAT);
    }

    /** Pide una imagen de otro origen (por ejemplo, los emotes). */
    public static Entry get(String id, Source source) {
        // Clave compuesta por carpeta e id: el mismo id en dos orígenes no comparte entrada.
        String key = source.dir() + "/" + id;
        Entry existing = ENTRIES.get(key);
        if (existing != null) {
            if (existing.asset != null) {
                existing.asset.touch();
            }
            return existing;
        }
        Entry entry = new Entry();
        // An invalid id is stored as ERROR, so it is never fetched and repeat calls return the
        // same entry.
        if (!SAFE_ID.matcher(id).matches()) {
            entry.state = Entry.State.ERROR;
            entry.error = "id invalido";
            ENTRIES.put(key, entry);
            return entry;
        }
        // Only the thread whose entry wins the race submits a fetch, so each key downloads at most
        // once.
        Entry raced = ENTRIES.putIfAbsent(key, entry);
        if (raced != null) {
            return raced;
        }
        POOL.submit(() -> fetch(id, source, entry));
        return entry;
    }

    /**
     * Sube a la GPU las imágenes ya decodificadas y después recorta la caché.
     * Llamarlo desde el hilo de render.
     */
    public static void pumpUploads() {
        for (Entry e : ENTRIES.values()) {
            DecodedMedia pending = e.pendingUpload;
            if (pending == null) {
                continue;
            }
            // This is cleared before uploading, so a failed upload is not retried on the next
            // pump.
            e.pendingUpload = null;
            try {
                e.asset = MediaAsset.upload(pending);
                e.state = Entry.State.READY;
            } catch (Exception ex) {
                pending.close(); // libera los píxeles decodificados
                e.state = Entry.State.ERROR;
                e.error = ex.toString();
                WaveMotes.LOGGER.warn("[WaveChat] could not upload the image to the GPU: {}", ex.toString());
            }
        }
        trim();
    }

    /**
     * Libera de la GPU, de menos a más recientemente usada, hasta quedar bajo el
     * tope de entradas y de bytes.
     */
    private static void trim() {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        // Floors are 4 entries and 16 MB. For example, mediaCacheMb 64 allows 67,108,864 bytes.
        int maxCount = Math.max(4, cfg.mediaCacheSize);
        long maxBytes = (long) Math.max(16, cfg.mediaCacheMb) * 1024L * 1024L;

        List<Map.Entry<String, Entry>> ready = new ArrayList<>();
        long bytes = 0;
        for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
            MediaAsset asset = e.getValue().asset;
            if (asset != null) {
                ready.add(e);
                bytes += asset.gpuBytes();
            }
        }
        // LOADING and ERROR entries count toward the entry limit but are never evicted here, so
        // the count can stay above the limit.
        if (ENTRIES.size() <= maxCount && bytes <= maxBytes) {
            return;
        }
        // Least recently used assets come first. lastUsed only moves when get finds an existing
        // entry.
        ready.sort(Comparator.comparingLong(e -> e.getValue().asset.lastUsed()));
        int count = ENTRIES.size();
        for (Map.Entry<String, Entry> victim : ready) {
            if (count <= maxCount && bytes <= maxBytes) {
                break;
            }
            MediaAsset asset = victim.getValue().asset;
            // Once removed, the next get for this key starts a new fetch, which usually hits the
            // disk cache.
            ENTRIES.remove(victim.getKey());
            bytes -= asset.gpuBytes();
            count--;
            asset.close(); // ya está fuera de la tabla: no se le vuelve a pedir
        }
    }

    /** Lee del disco o baja la imagen y la decodifica; corre en el pool. */
    private static void fetch(String id, Source source, Entry entry) {
        try {
            byte[] data = readCached(id, source);
            if (data == null) {
                data = download(id, source);
                // The file is cached before decoding, so a file that fails to decode stays on disk
                // and is read again on later fetches.
                writeCached(id, source, data);
            }
            WaveMotesConfig cfg = WaveMotesConfig.get();
            int maxPixels = source.maxPixels() > 0 ? source.maxPixels() : cfg.mediaMaxPixels;
            DecodedMedia decoded = MediaDecoder.decode(data, maxPixels, cfg.mediaMaxFrames, cfg.mediaMaxMegapixels);
            entry.pendingUpload = decoded;
            // A clear while this ran dropped the entry from the table, where pumpUploads never
            // reaches it, so its image is freed here (closing twice is harmless).
            if (ENTRIES.get(source.dir() + "/" + id) != entry) {
                decoded.close();
            }
        } catch (Throwable e) {
            entry.state = Entry.State.ERROR;
            entry.error = e.getMessage() != null ? e.getMessage() : e.toString();
            // Se informa el fallo junto con la URL de la imagen, si el id es válido.
            String url = urlOf(id, source);
            if (url != null) {
                NetDiagnostics.report(url, e);
            }
            WaveMotes.LOGGER.warn("[WaveChat] image {} failed: {}", id, e.toString());
        }
    }

    /** Bajar el contenido crudo, cacheado en disco igual que las imágenes. */
    public static byte[] bytes(String id, Source source) throws Exception {
        if (!SAFE_ID.matcher(id).matches()) {
            throw new IllegalArgumentException("id invalido");
        }
        byte[] data = readCached(id, source);
        if (data == null) {
            data = download(id, source);
            writeCached(id, source, data);
        }
        return data;
    }

    private static byte[] readCached(String id, Source source) {
        // Any read failure counts as a miss and leads to a fresh download.
        try {
            Path p = cacheDir(source).resolve(id);
            if (!Files.isRegularFile(p)) {
                return null;
            }
            return Files.readAllBytes(p);
        } catch (Exception e) {
            WaveMotes.LOGGER.debug("[WaveChat] unreadable disk cache for {}: {}", id, e.toString());
            return null;
        }
    }

    private static void writeCached(String id, Source source, byte[] data) {
        try {
            Path dir = cacheDir(source);
            Files.createDirectories(dir);
            Path dest = dir.resolve(id);
            // The file is written to a temporary sibling and moved into place, so readCached never
            // sees a half-written file.
            Path tmp = dest.resolveSibling(id + ".tmp");
            Files.write(tmp, data);
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            WaveMotes.LOGGER.debug("[WaveChat] could not cache {} on disk: {}", id, e.toString());
        }
    }

    private static Path cacheDir(Source source) {
        return CACHE_DIR.resolveSibling(source.dir());
    }

    /** URL de una imagen de un origen; {@code null} si el id no es seguro. */
    @Nullable
    public static String urlOf(String id, Source source) {
        if (!SAFE_ID.matcher(id).matches()) {
            return null;
        }
        return base(source) + id;
    }

    /**
     * Prefijo de descarga de un origen: el suyo, o el de imágenes por defecto ({@link Hubs}),
     * siempre con barra final.
     */
    private static String base(Source source) {
        String raw = source.baseUrl() != null ? source.baseUrl() : Hubs.media();
        return raw.endsWith("/") ? raw : raw + "/";
    }

    private static byte[] download(String id, Source source) throws Exception {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        String base = base(source);
        HttpRequest req = HttpRequest.newBuilder(URI.create(base + id))
                .header("User-Agent", "WaveChat/wavechat")
                .timeout(Duration.ofSeconds(30))
                .GET().build();
        HttpResponse<byte[]> res = WaveHttp.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200, including other 2xx codes and redirects left unfollowed, is a
        // failure.
        if (res.statusCode() != 200) {
            throw new IllegalStateException("HTTP " + res.statusCode());
        }
        byte[] body = res.body();
        // The size is checked only after the whole body has arrived. mediaMaxKb 0 still allows
        // 1024 bytes.
        int limit = Math.max(1, cfg.mediaMaxKb) * 1024;
        if (body.length > limit) {
            throw new IllegalStateException("archivo de " + (body.length / 1024) + " KB, tope " + cfg.mediaMaxKb + " KB");
        }
        return body;
    }

    /**
     * Cierra todas las texturas y vacía la caché en memoria. Lo que ya estaba en
     * disco queda.
     */
    public static void clearMemory() {
        for (Entry e : ENTRIES.values()) {
            if (e.asset != null) {
                e.asset.close();
            }
            if (e.pendingUpload != null) {
                e.pendingUpload.close();
            }
        }
        // After this, the next get of any id starts a fresh fetch.
        ENTRIES.clear();
    }

    /**
     * Vacía la memoria y borra el disco: la carpeta de {@link #CHAT} y la de emotes.
     *
     * @return archivos borrados entre ambas carpetas
     */
    public static int clearDisk() {
        clearMemory();
        int n = 0;
        // Only the CHAT and emote folders are cleared; other source folders are left untouched.
        for (Path dir : List.of(CACHE_DIR.resolveSibling(CHAT.dir()), CACHE_DIR.resolveSibling(EMOTE_DIR))) {
            try {
                if (!Files.isDirectory(dir)) {
                    continue;
                }
                try (Stream<Path> stream = Files.list(dir)) {
                    for (Path p : stream.toList()) {
                        // A failed delete ends the walk of this folder only. The other folder is
                        // still cleared.
                        if (Files.deleteIfExists(p)) {
                            n++;
                        }
                    }
                }
            } catch (Exception e) {
                WaveMotes.LOGGER.warn("[WaveChat] could not clean {}: {}", dir, e.toString());
            }
        }
        return n;
    }
}
