/*
 * Resolves the wavechat data folder and config file under the loader's config directory. The first
 * time either is asked for, data left under the older wavemotes names is moved to the new ones.
 * Both accessors are synchronized and call migrate first, so the move runs at most once per
 * process and finishes before any path is handed out.
 */
package xyz.melvator.wavemotes.client;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import xyz.melvator.wavemotes.WaveMotes;

@Environment(EnvType.CLIENT)
public final class WaveChatPaths {

    private WaveChatPaths() {
    }

    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path ROOT = CONFIG_DIR.resolve("wavechat");
    private static final Path CONFIG = CONFIG_DIR.resolve("wavechat.json");
    private static final Path LEGACY_ROOT = CONFIG_DIR.resolve("wavemotes");
    private static final Path LEGACY_CONFIG = CONFIG_DIR.resolve("wavemotes.json");

    /**
     * Set before the move is attempted, so a failed migration is not retried later.
     */
    private static boolean migrated;

    public static synchronized Path root() {
        migrate();
        return ROOT;
    }

    public static synchronized Path config() {
        migrate();
        return CONFIG;
    }

    private static void migrate() {
        if (migrated) {
            return;
        }

        migrated = true;
        try {
            moveIfDestinationMissing(LEGACY_ROOT, ROOT);
            moveIfDestinationMissing(LEGACY_CONFIG, CONFIG);
        } catch (Exception e) {
            WaveMotes.LOGGER.warn("[WaveChat] could not migrate data from an earlier version: {}", e.toString());
        }
    }

    /**
     * Moves only when the old path exists and the new one does not, so it never overwrites. An
     * atomic move is tried first, and a plain move follows only when atomic moves are unsupported.
     */
    private static void moveIfDestinationMissing(Path oldPath, Path newPath) throws Exception {
        if (!Files.exists(oldPath) || Files.exists(newPath)) {
            return;
        }

        // The parent directory must exist before Files.move can create the target.
        Files.createDirectories(newPath.getParent());
        try {
            Files.move(oldPath, newPath, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(oldPath, newPath);
        }
    }
}
