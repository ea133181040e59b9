package xyz.melvator.wavemotes.client.hub;

import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * What a hub said about itself at {@code /hello}: its base URL, its software and version, the
 * capabilities it switched on and the endpoints of its services (a path on the hub, or a full URL).
 */
@Environment(EnvType.CLIENT)
public record Hub(String base, String software, String version, Set<String> capabilities,
    Map<String, String> endpoints) {
  public Hub {
    capabilities = Set.copyOf(capabilities);
    endpoints = Map.copyOf(endpoints);
  }

  /**
   * The URL of a named service, or null when the hub names none. A path is taken relative to the
   * base, so "/v1/upload" on https://hub.example gives https://hub.example/v1/upload; only http(s)
   * URLs are taken as they are.
   */
  public String endpoint(String name) {
    String value = endpoints.get(name);
    if (value == null || value.isBlank()) return null;
    if (value.startsWith("/")) return base + value;
    return value.startsWith("https://") || value.startsWith("http://") ? value : null;
  }
}
