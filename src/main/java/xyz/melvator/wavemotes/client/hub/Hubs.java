package xyz.melvator.wavemotes.client.hub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.EmoteSync;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.WaveHttp;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.update.VersionCheck;

/**
 * Where each service of the current server lives. The hub in charge is the native one the server's
 * identity announced, else the hub found in {@link HubDirectory} once its {@code /hello} answered;
 * each service comes from that hub's endpoints, and from the configured URL where no hub names one.
 */
@Environment(EnvType.CLIENT)
public final class Hubs {
  /** Hubs whose /hello answered, by base URL. */
  private static final Map<String, Hub> PROBED = new ConcurrentHashMap<>();
  /** Hubs being asked right now; their services wait until the answer. */
  private static final Set<String> PROBING = ConcurrentHashMap.newKeySet();
  /** The emote manifest and update manifest last handed to EmoteSync and VersionCheck. */
  private static volatile String syncedEmotes, checkedUpdates;

  private Hubs() {}

  /** The hub in charge of the current server, or null when it has none (or it did not answer). */
  public static Hub current() {
    Hub announced = NativeIdentity.services();
    if (announced != null) return announced;
    String url = HubDirectory.of(WaveChatScope.currentHost());
    return url == null ? null : PROBED.get(url);
  }

  /** Whether the current hub offers that capability; without a hub nothing is restricted. */
  public static boolean can(String capability) {
    Hub hub = current();
    return hub == null || hub.capabilities().contains(capability);
  }

  /** The upload and private-message endpoint; "" when there is none. */
  public static String upload() {
    String url = service("upload", WaveMotesConfig.get().uploadUrl);
    return url == null ? "" : url;
  }

  /** Base URL of the music and chat-sync service. */
  public static String music() {
    String url = service("music", WaveMotesConfig.get().musicBaseUrl);
    return url == null ? WaveMotesConfig.DEFAULT_MUSIC_URL : url;
  }

  /** Base URL chat images are downloaded from. */
  public static String media() {
    String url = service("media", WaveMotesConfig.get().mediaBaseUrl);
    return url == null ? WaveMotesConfig.defaultMediaUrl() : url;
  }

  /** The emote manifest, or null: none, or the server's hub has not answered yet. */
  public static String emotes() {
    return pending() ? null : service("emotes", WaveMotesConfig.get().manifestUrl);
  }

  /** The update manifest, or null: none, or the server's hub has not answered yet. */
  public static String updates() {
    return pending() ? null : service("updates", WaveMotesConfig.get().updateUrl);
  }

  private static String service(String name, String configured) {
    Hub hub = current();
    String url = hub == null ? null : hub.endpoint(name);
    if (url != null) return url;
    return configured == null || configured.isBlank() ? null : configured.trim();
  }

  private static boolean pending() {
    String url = HubDirectory.of(WaveChatScope.currentHost());
    return url != null && PROBING.contains(url) && NativeIdentity.services() == null;
  }

  /**
   * On joining a server: its hub is asked again, and what EmoteSync and VersionCheck are about to
   * use (they run right after this) is noted, so a later change of services runs them again.
   */
  public static void onJoin() {
    String url = HubDirectory.of(WaveChatScope.currentHost());
    if (url != null) {
      PROBED.remove(url);
      probeLater(url);
    }
    boolean active = WaveChatScope.active();
    syncedEmotes = active ? emotes() : null;
    checkedUpdates = active ? updates() : null;
  }

  /**
   * The scope, the announced hub or the native services changed: the server's hub is asked if it
   * is new, and once the services are known the emote sync and update check run again for any
   * service whose URL moved.
   */
  public static void servicesChanged() {
    String url = HubDirectory.of(WaveChatScope.currentHost());
    if (url != null && !PROBED.containsKey(url) && probeLater(url)) return;
    refresh();
  }

  private static void refresh() {
    if (!WaveChatScope.active()) return;
    String emotes = emotes(), updates = updates();
    if (emotes != null && !emotes.equals(syncedEmotes)) {
      syncedEmotes = emotes;
      EmoteSync.onJoin();
    }
    if (updates != null && !updates.equals(checkedUpdates)) {
      checkedUpdates = updates;
      VersionCheck.onJoin();
    }
  }

  /** Asks that hub in the background, then refreshes on the client thread; false if already asking. */
  private static boolean probeLater(String url) {
    if (!PROBING.add(url)) return false;
    Thread thread = new Thread(() -> {
      try {
        Hub hub = probe(url);
        if (hub != null) PROBED.put(url, hub);
      } finally {
        PROBING.remove(url);
        class_310.method_1551().execute(Hubs::refresh);
      }
    }, "WaveChat-Hub");
    thread.setDaemon(true);
    thread.start();
    return true;
  }

  /**
   * Asks the hub at that URL and, when it answers as a WaveChat hub, keeps it for the current
   * server (saved in the config). Runs on the caller's thread.
   */
  public static boolean remember(String url) {
    String host = WaveChatScope.currentHost();
    String base = base(url);
    if (host == null || base == null) return false;
    Hub hub = probe(base);
    if (hub == null) return false;
    PROBED.put(base, hub);
    WaveMotesConfig cfg = WaveMotesConfig.get();
    if (cfg.hubs == null) cfg.hubs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    cfg.hubs.put(host, base);
    cfg.save();
    servicesChanged();
    return true;
  }

  /** An https URL with a host and nothing after the path, without trailing slashes; else null. */
  static String base(String url) {
    if (url == null) return null;
    String base = url.trim().replaceAll("/+$", "");
    try {
      URI uri = URI.create(base);
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
          || uri.getQuery() != null || uri.getFragment() != null) return null;
    } catch (IllegalArgumentException bad) {
      return null;
    }
    return base;
  }

  /** GET {base}/hello; the hub, or null when nothing or something else answered. */
  private static Hub probe(String base) {
    try {
      HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/hello"))
          .header("Accept", "application/json")
          .header("User-Agent", "WaveChat/wavechat")
          .timeout(Duration.ofSeconds(5))
          .GET().build();
      HttpResponse<String> response = WaveHttp.send(request,
          HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      if (response.statusCode() != 200) return null;
      JsonObject info = JsonParser.parseString(response.body()).getAsJsonObject();
      if (!"wavechat-hub".equals(text(info.get("software")))) return null;
      Set<String> capabilities = new HashSet<>();
      Map<String, String> endpoints = new HashMap<>();
      if (info.get("capabilities") instanceof JsonObject caps) {
        for (var entry : caps.entrySet()) {
          if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isBoolean()
              && entry.getValue().getAsBoolean()) capabilities.add(entry.getKey());
        }
      }
      if (info.get("endpoints") instanceof JsonObject paths) {
        for (var entry : paths.entrySet()) {
          String value = text(entry.getValue());
          if (value != null) endpoints.put(entry.getKey(), value);
        }
      }
      String version = text(info.get("version"));
      return new Hub(base, "wavechat-hub", version == null ? "" : version, capabilities, endpoints);
    } catch (Exception e) {
      WaveMotes.LOGGER.info("[WaveChat] hub {} did not answer: {}", base, e.toString());
      return null;
    }
  }

  private static String text(JsonElement value) {
    return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
        ? value.getAsString() : null;
  }
}
