package xyz.melvator.wavemotes.server;

import net.minecraft.class_3222;

/**
 * No platform under a plain Fabric server shares connection ids, so every method answers null and
 * {@link ServerSide} makes its own.
 */
public final class PlatformConnections {
    private PlatformConnections() {
    }

    public static String joined(class_3222 player) {
        return null;
    }

    public static String current(class_3222 player) {
        return null;
    }

    public static String respawn(class_3222 previous, class_3222 replacement) {
        return null;
    }
}
