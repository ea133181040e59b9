package xyz.melvator.wavemotes.server;

import net.minecraft.class_3222;

/**
 * Connection ids handed out by the platform the server runs on, when it shares one id per
 * connection across servers (so the hub sees one connection through a hand-over). A plain
 * Fabric server shares none, so every method answers null and {@link ServerSide} makes its
 * own ids.
 */
public final class PlatformConnections {
    private PlatformConnections() {
    }

    /** The shared id for a player who just joined, or null. */
    public static String joined(class_3222 player) {
        return null;
    }

    /** The shared id for the player now, or null. */
    public static String current(class_3222 player) {
        return null;
    }

    /** The shared id for the player object that replaces {@code previous} on respawn, or null. */
    public static String respawn(class_3222 previous, class_3222 replacement) {
        return null;
    }
}
