package xyz.melvator.wavemotes.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Which servers this community has, and what to call them.
 *
 * <p>The hub's table maps each server's instance to its name. It is fetched in
 * the background and kept, so nothing that reads it waits for the hub.
 */
public final class CommunityServers {
    private CommunityServers() {}

    /** Re-read when the table is older than this. */
    private static final long REFRESH_NANOS = TimeUnit.MINUTES.toNanos(5);

    /** Replaced whole, because it is read from several threads. */
    private static volatile Map<String, String> byInstance = Map.of();
    /**
     * A System.nanoTime() reading. 0 means never fetched, or dropped by forget.
     */
    private static volatile long fetched;
    /**
     * Set while a background fetch runs, so reads during it do not start another.
     */
    private static volatile boolean fetching;

    /** The name for an instance, for display. The instance itself until it is
     *  known. */
    public static String name(String instance) {
        refreshIfOld();
        String name = byInstance.get(instance);
        return name != null ? name : instance;
    }

    /** The instance behind a name. {@code null} when nobody knows a server by
     *  that name. */
    public static String instance(String name) {
        refreshIfOld();
        // Stored names are always lowercase (see the pattern in refresh), so the lookup
        // lowercases: "Lobby" finds "lobby".
        String wanted = name.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> entry : byInstance.entrySet()) {
            if (entry.getValue().equals(wanted)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Every server this one is not, by name in alphabetical order, for tab
     *  completion. */
    public static List<String> others() {
        refreshIfOld();
        IdentityBinding binding = ServerSide.identityBinding();
        // The instance pattern needs at least one character, so "" matches no row and nothing is
        // left out.
        String own = binding == null ? "" : binding.instance();
        TreeMap<String, String> names = new TreeMap<>();
        byInstance.forEach((instance, name) -> {
            if (!instance.equals(own)) {
                // Keyed by name, so two instances with the same name appear once, the later one
                // winning.
                names.put(name, instance);
            }
        });
        return List.copyOf(names.keySet());
    }

    /** Refreshes right away, on the caller's thread, for an instance that is
     *  not in the table, at most once every ten seconds. */
    public static void ensure(String instance) {
        // refresh sets fetched even when it fails, so an unreachable hub is also retried at most
        // every 10 s.
        if (!byInstance.containsKey(instance)
                && (fetched == 0 || System.nanoTime() - fetched >= TimeUnit.SECONDS.toNanos(10))) {
            refresh();
        }
    }

    /** Drops the table, so the next read fetches it again. */
    public static void forget() {
        byInstance = Map.of();
        fetched = 0;
    }

    /** One request for the whole table, swapped in whole. */
    public static void refresh() {
        IdentityBinding binding = ServerSide.identityBinding();
        if (binding == null) {
            return;
        }
        try {
            JsonObject answer = NativeHttp.request(
                    URI.create(binding.hub() + "/v2/community/servers"), "", null);
            ConcurrentHashMap<String, String> fresh = new ConcurrentHashMap<>();
            for (JsonElement row : answer.getAsJsonArray("servers")) {
                JsonObject server = row.getAsJsonObject();
                // Rows with a missing or null instance or name are skipped too.
                if (!(server.get("instance") instanceof JsonPrimitive)
                        || !(server.get("name") instanceof JsonPrimitive)) continue;
                String instance = server.get("instance").getAsString();
                String name = server.get("name").getAsString();
                // Rows with an unexpected instance or name are skipped.
                if (instance.matches("[A-Za-z0-9_.:-]{1,128}")
                        && name.matches("[a-z0-9][a-z0-9_-]{0,23}")) {
                    fresh.put(instance, name);
                }
            }
            // Readers see either the old table or the new one, never a half-built one.
            byInstance = Map.copyOf(fresh);
        } catch (Exception e) {
            // A failed request keeps the last table.
            return;
        } finally {
            // In finally, so a failure also counts as a fetch, and the next background try waits
            // the full five minutes.
            fetched = System.nanoTime();
        }
    }

    private static void refreshIfOld() {
        // Skips while a fetch runs or while the table is younger than five minutes. A fetched
        // value of 0 always lets a fetch start.
        if (fetching || fetched != 0 && System.nanoTime() - fetched < REFRESH_NANOS) {
            return;
        }
        // Without a community there is no hub to ask.
        if (ServerSide.identityBinding() == null) {
            return;
        }
        // Set before the thread starts, so a read right after this call already sees it.
        fetching = true;
        Thread thread = new Thread(() -> {
            try {
                refresh();
            } finally {
                fetching = false;
            }
        }, "wavechat-community-servers");
        thread.setDaemon(true);
        thread.start();
    }
}
