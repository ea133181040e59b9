/*
 * Downloads the latest release build of the fetch tool chosen for this OS and architecture into a
 * bin folder under WaveChatPaths.root, and proves that it runs before reporting success. install
 * is guarded by the RUNNING flag so only one download runs at a time. It publishes its percentage
 * through the volatile progress field, which other threads poll through running and progress. The
 * bytes go to a .part file that is marked executable and moved over the target, and then
 * LocalFetch is asked for the tool's version; if that fails, the file is deleted so the tool
 * counts as not installed.
 */
package xyz.melvator.wavemotes.client.music;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatPaths;
import xyz.melvator.wavemotes.client.WaveHttp;

/** Downloads the local fetch tool (yt-dlp's own release build for this system) next to the config. */
@Environment(EnvType.CLIENT)
public final class ToolInstaller {

    private ToolInstaller() {}

    /**
     * Release base; asset() names are appended to it to fetch the latest build.
     */
    private static final String RELEASES = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/";

    /**
     * Set for the whole of install and cleared in its finally block, whether it succeeds or
     * throws.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    /**
     * Volatile because install writes it on its own thread while other code reads it through
     * progress().
     */
    private static volatile String progress = "";

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    /**
     * Only aarch64 and arm64 count as ARM; the flag affects only the Linux choice.
     */
    private static final boolean ARM = System.getProperty("os.arch", "").matches("aarch64|arm64");

    /** Where the installed tool lives. */
    static Path target() {
        // Windows gets the .exe name and every other system gets the bare name, whichever release
        // asset was downloaded.
        return WaveChatPaths.root().resolve("bin").resolve(OS.contains("win") ? "yt-dlp.exe" : "yt-dlp");
    }

    /** The release file built for this system. */
    private static String asset() {
        if (OS.contains("win")) return "yt-dlp.exe";
        if (OS.contains("mac")) return "yt-dlp_macos";
        // Any system not recognised as Windows or macOS gets a Linux build.
        return ARM ? "yt-dlp_linux_aarch64" : "yt-dlp_linux";
    }

    /** About how big that file is, for the install button. */
    public static String approximateSize() {
        // Fixed labels, not measured: Windows shows one figure and every other system the other.
        return OS.contains("win") ? "18 MB" : "35 MB";
    }

    public static boolean running() {
        return RUNNING.get();
    }

    /** How far the download is, as "NN%"; empty before it starts. */
    public static String progress() {
        return progress;
    }

    /** Downloads the tool, checks that it runs, and tells each step to {@code status}. */
    public static void install(Consumer<class_2561> status) throws Exception {
        // compareAndSet lets exactly one caller start; a second concurrent call fails at once
        // instead of writing to the same .part file.
        if (!RUNNING.compareAndSet(false, true)) throw new IllegalStateException("the tool is already being installed");
        try {
            progress = "0%";
            status.accept(class_2561.method_43469("wavechat.music.installing", progress));
            HttpRequest request = HttpRequest.newBuilder(URI.create(RELEASES + asset()))
                    .header("User-Agent", "WaveChat/wavechat")
                    .timeout(Duration.ofSeconds(30))
                    .GET().build();
            HttpResponse<InputStream> response = WaveHttp.sendFollowing(request, HttpResponse.BodyHandlers.ofInputStream());
            // The streamed body is closed by hand here because it never reaches the
            // try-with-resources below.
            if (response.statusCode() != 200) {
                response.body().close();
                throw new IOException("the tool download answered HTTP " + response.statusCode());
            }
            // -1 when the server sends no length, which leaves progress at 0% for the whole
            // download.
            long total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            Path target = target();
            Files.createDirectories(target.getParent());
            // Writing beside the target keeps a half-downloaded file from ever carrying the real
            // name.
            Path part = target.resolveSibling(target.getFileName() + ".part");
            try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                long got = 0;
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    got += read;
                    // The percentage is capped at 99 so that 100% appears only after the version
                    // check; 18,000,000 of 36,000,000 bytes gives 50%. Status is sent only when
                    // the text changes, so there is at most one message per percent.
                    String now = total > 0 ? Math.min(99, got * 100 / total) + "%" : progress;
                    if (!now.equals(progress)) {
                        progress = now;
                        status.accept(class_2561.method_43469("wavechat.music.installing", now));
                    }
                }
            }
            // Marked executable before the move, so the file arrives at the target already
            // runnable.
            part.toFile().setExecutable(true);
            try {
                // Replaces any earlier install. Filesystems that cannot move atomically fall back
                // to a plain replacing move.
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Called once the new file is in place, before version() is asked, and again after a
            // failed check deletes it.
            LocalFetch.forget();
            String version;
            try {
                version = LocalFetch.version();
            } catch (Exception e) {
                // A tool that does not run is no tool: the button comes back.
                Files.deleteIfExists(target);
                LocalFetch.forget();
                throw e;
            }
            // Set only here, after the tool has answered with its version.
            progress = "100%";
            WaveMotes.LOGGER.info("[WaveChat] yt-dlp {} installed at {}", version, target);
            status.accept(class_2561.method_43469("wavechat.music.installed", version));
        } finally {
            RUNNING.set(false);
        }
    }
}
