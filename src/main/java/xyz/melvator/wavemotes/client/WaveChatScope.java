package xyz.melvator.wavemotes.client;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_642;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.hub.HubDirectory;
import xyz.melvator.wavemotes.client.hub.NativeIdentity;

/**
 * Decides on which servers WaveChat is active: everywhere, or only on the listed servers
 * (matched by name, subdomain or resolved address).
 */
@Environment(EnvType.CLIENT)
public final class WaveChatScope {

    /**
     * These two strings are compared against the configured serverScope with equals, so the stored
     * value must match them exactly, including case.
     */
    public static final String SCOPE_LISTED = "listed";
    public static final String SCOPE_EVERYWHERE = "everywhere";

    private WaveChatScope() {}

    /** The built-in server list. */
    public static Set<String> defaultServers() {
        return new LinkedHashSet<>(Preset.servers());
    }

    /** The server host I'm on, or null if it's a single player world or not connected. */
    public static String currentHost() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_1496()) return null;
        class_642 data = mc.method_1558();
        if (data == null || data.field_3761 == null || data.field_3761.isBlank()) return null;
        return normalize(data.field_3761);
    }

    /** Normalization for comparing hosts: lowercase, no /path, no :port. */
    public static String normalize(String address) {
        // The path is cut before the port, so a colon after a slash is never taken for a port. For
        // example, " Play.Example.com:25565/x" becomes "play.example.com".
        String host = address.trim().toLowerCase(Locale.ROOT);
        int slash = host.indexOf('/');
        if (slash >= 0) host = host.substring(0, slash);
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        return host;
    }

    /**
     * Is WaveChat live on this server? A native identity wins, then the hub directory,
     * then the configured scope and server list.
     */
    public static boolean active() {
        // Checked in order, and the first one that holds decides. The config path runs inside the
        // try, so any failure there reads as inactive instead of reaching the caller.
        if (NativeIdentity.announced()) return true;
        if (HubDirectory.of(currentHost()) != null) return true;
        try {
            WaveMotesConfig cfg = WaveMotesConfig.get();
            if (SCOPE_EVERYWHERE.equals(cfg.serverScope)) return true;
            String host = currentHost();
            if (host == null) return false;
            return matches(cfg.enabledServers, host) || matchesByAddress(host);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The DNS thread writes these and the game thread reads them, so both are volatile.
     */
    private static volatile String resolvedHost;
    private static volatile boolean resolvedMatch;
    /** The lookup the latest join started; only it may record a result. */
    private static Thread lookup;

    /**
     * Same server under another name: the host joined isn't on the list by name, but one of
     * its addresses is also an address of a listed server.
     */
    private static synchronized boolean matchesByAddress(String host) {
        // The host must equal the one the result was computed for. A late result from an earlier
        // server, or a stale one, then never applies to the current server.
        return resolvedMatch && host.equals(resolvedHost);
    }

    /**
     * Resolve DNS on a background thread at join time and keep the result.
     * One lookup per connection, not per frame, and a slow network doesn't block the game;
     * until the lookup finishes, the address match counts as no match.
     */
    public static synchronized void onJoin() {
        // Cleared first, so the previous server's result is gone even when this method returns
        // early or throws.
        resolvedHost = null;
        resolvedMatch = false;
        lookup = null;
        try {
            WaveMotesConfig cfg = WaveMotesConfig.get();
            String host = currentHost();
            if (host == null || SCOPE_EVERYWHERE.equals(cfg.serverScope)) return;
            if (matches(cfg.enabledServers, host)) return; // already on the list by name, no need to resolve
            // The background thread works on its own copy, taken here, not on the config's set.
            Set<String> listed = new LinkedHashSet<>(cfg.enabledServers);
            Thread t = new Thread(() -> resolveInBackground(host, listed), "WaveChat-Scope-DNS");
            // Daemon, so a hanging lookup cannot keep the JVM alive.
            t.setDaemon(true);
            lookup = t;
            t.start();
        } catch (Throwable ignored) {}
    }

    private static void resolveInBackground(String host, Set<String> listed) {
        boolean match = false;
        try {
            Set<String> mine = addressesOf(host);
            if (!mine.isEmpty()) {
                // Listed servers are resolved one after another, and the loop stops at the first
                // shared address.
                for (String server : listed) {
                    for (String address : addressesOf(normalize(server))) {
                        if (mine.contains(address)) { match = true; break; }
                    }
                    if (match) break;
                }
            }
        } catch (Throwable ignored) {}
        // Even a failed lookup is recorded, as no match. The match flag is written before the
        // host, and only by the latest join's lookup, so a late one from an earlier join is dropped.
        synchronized (WaveChatScope.class) {
            if (Thread.currentThread() != lookup) return;
            resolvedMatch = match;
            resolvedHost = host;
        }
        if (match) WaveMotes.LOGGER.info("[WaveChat] {} leads to a listed server: turned on", host);
    }

    private static Set<String> addressesOf(String host) {
        Set<String> out = new LinkedHashSet<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                out.add(address.getHostAddress());
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * True if that host is one of the servers. Matches any subdomain too: if the owner
     * listed `play.example.com`, also `eu.play.example.com` qualifies.
     */
    public static boolean matches(Set<String> servers, String host) {
        if (servers == null || host == null || host.isEmpty()) return false;
        for (String raw : servers) {
            if (raw == null || raw.isBlank()) continue;
            String listed = normalize(raw);
            // The leading dot keeps "notexample.com" from matching a listed "example.com".
            if (host.equals(listed) || host.endsWith("." + listed)) return true;
        }
        return false;
    }
}
