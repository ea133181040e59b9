package xyz.melvator.wavemotes.client.hub;

import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * Which hub belongs to a server: the one the player remembered for that host with
 * {@code /wc hub <url>}, else the one the connected server announced (kept for that connection
 * only).
 */
@Environment(EnvType.CLIENT)
public final class HubDirectory {
  /** Host of the connection that announced {@link #announcedUrl}; null for a singleplayer world. */
  private static volatile String announcedHost;
  private static volatile String announcedUrl;

  private HubDirectory() {}

  /** The hub URL for that host, or null when it has none. A null host is the singleplayer world. */
  public static String of(String host) {
    Map<String, String> remembered = host == null ? null : WaveMotesConfig.get().hubs;
    String url = remembered == null ? null : remembered.get(host);
    if (url != null) return url;
    url = announcedUrl;
    return url != null && Objects.equals(host, announcedHost) ? url : null;
  }

  /** Records the hub the current server announced; null forgets it. */
  static void announce(String host, String url) {
    announcedUrl = null;
    announcedHost = host;
    announcedUrl = url;
  }
}
