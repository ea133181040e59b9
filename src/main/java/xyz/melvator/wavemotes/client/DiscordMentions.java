package xyz.melvator.wavemotes.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.hub.Hubs;
import xyz.melvator.wavemotes.client.upload.UploadService;

/**
 * Local cache of the Discord members eligible for a chat mention.
 *
 * <p>All state is cleared when the connection, account, or configured upload hub changes.
 */
@Environment(EnvType.CLIENT)
public final class DiscordMentions {

    private DiscordMentions() {
    }

    /** Maximum number of suggestions displayed while typing. */
    private static final int MAX_SUGGESTIONS = 50;

    /** A row of the picker: what text the mention renders with, what it shows, and a short hint. */
    @Environment(EnvType.CLIENT)
    public record Entry(String mention, String label, String detail) {
    }

    /**
     * Who a @-alias refers to, as far as this client can tell from the local cache.
     */
    @Environment(EnvType.CLIENT)
    public enum Target {
        /** The alias is the viewer themselves. */
        SELF,
        /** The alias maps to a different person. */
        OTHER,
        /** Not a known chat participant, or the alias is ambiguous. */
        UNKNOWN
    }

    /** Only one load request may be in flight. */
    private static final AtomicBoolean LOADING = new AtomicBoolean();

    /**
     * Replaced as a whole and never changed in place, so a reader sees either the old or the new
     * sorted list.
     */
    private static volatile List<UploadService.DiscordMember> members = List.of();
    /** True once a load has completed successfully. */
    private static volatile boolean loaded;
    /** Callback waiting for the current load. A newer registration replaces an older,
     *  untriggered one. */
    private static volatile Runnable readyCallback;

    /** Connection, account and upload hub the cached roster belongs to. */
    private static Object ownerConnection;
    private static UUID ownerAccount;
    private static String ownerEndpoint = "";
    /**
     * Bumped on every owner change; a load that finishes under a different generation throws its
     * result away.
     */
    private static long generation;

    /**
     * Resets all cached state when the connection, account or upload hub differs from the recorded
     * owner, then returns the current generation. The connection is compared by identity, so a new
     * connection object counts as a change. Public entry points call this first so a roster never
     * outlives its owner.
     */
    private static synchronized long owner() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        String endpoint = Hubs.upload();
        Object connection = client.method_1562();
        UUID account = client.method_1548().method_44717();
        if (connection != ownerConnection || !account.equals(ownerAccount)
                || !endpoint.equals(ownerEndpoint)) {
            generation++;
            ownerConnection = connection;
            ownerAccount = account;
            ownerEndpoint = endpoint;
            members = List.of();
            loaded = false;
            readyCallback = null;
            // Clearing the flag lets the new owner start its own load. The old request still
            // completes, but the generation check drops its result.
            LOADING.set(false);
        }
        return generation;
    }

    /** Loads eagerly when the configured upload hub already belongs to this session. */
    public static void init() {
        refresh();
    }

    /** Reloads the roster if needed; a changed hub invalidates the current-session roster. */
    public static void refresh() {
        refresh(null);
    }

    /**
     * Loads the current upload hub's roster. A failure leaves the picker empty and logs at debug
     * level; a successful empty result counts as loaded. A changed hub clears both roster and
     * completion state first.
     *
     * @param onReady callback run on the client thread once the load finishes or when the roster
     *        was already loaded. It is dropped on failure or when superseded by a later registration.
     */
    public static void refresh(Runnable onReady) {
        long expected = owner();
        // With no connection, no hub, or an inactive chat scope, nothing loads and onReady is not
        // stored.
        if (ownerConnection == null || ownerEndpoint.isBlank() || !WaveChatScope.active()) return;
        if (onReady != null) readyCallback = onReady;
        // If the roster is already loaded and no load is running, the pending callback is queued
        // now instead of starting another request.
        if (loaded && !LOADING.get()) {
            Runnable ready = readyCallback;
            readyCallback = null;
            if (ready != null) net.minecraft.class_310.method_1551().execute(ready);
            return;
        }
        // Only the caller that flips the flag starts a request. Other callers have left their
        // callback in readyCallback, where the last one registered wins.
        if (!LOADING.compareAndSet(false, true)) return;
        // The completion handler runs on the client thread, where owner() is checked against the
        // generation captured before the request.
        UploadService.discordMembers().whenComplete((result, ex) -> net.minecraft.class_310.method_1551().execute(() -> {
            // The owner changed meanwhile, and owner() has already reset LOADING and the callback,
            // so this result is stale.
            if (owner() != expected) return;
            LOADING.set(false);
            if (ex != null) {
                readyCallback = null;
                WaveMotes.LOGGER.debug("[WaveChat] could not preload Discord mentions: {}", ex.toString());
                return;
            }
            // A null result counts as a successful empty roster. Sorting uses the picker label,
            // ignoring case.
            List<UploadService.DiscordMember> sorted = new ArrayList<>(result == null ? List.of() : result);
            sorted.sort(Comparator.comparing(DiscordMentions::label, String.CASE_INSENSITIVE_ORDER));
            members = List.copyOf(sorted);
            loaded = true;
            Runnable ready = readyCallback;
            readyCallback = null;
            if (ready != null) net.minecraft.class_310.method_1551().execute(ready);
        }));
    }

    public static boolean loaded() {
        owner();
        return loaded;
    }

    /**
     * Members whose @name, Discord display name, Minecraft name, or mention text starts with
     * {@code prefix}, deduplicated by the @name shown. The result is bounded by
     * {@link #MAX_SUGGESTIONS}.
     */
    public static List<Entry> matching(String prefix) {
        owner();
        if (members.isEmpty()) {
            // An empty roster starts a lazy load only if none has succeeded and none is running.
            // An empty roster that did load is therefore not fetched again on every keystroke.
            if (!loaded && !LOADING.get()) refresh();
            return List.of();
        }
        // A null prefix becomes empty, so every member with a non-null field matches, up to the
        // limit.
        String wanted = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (UploadService.DiscordMember m : members) {
            if (!matches(m, wanted)) continue;
            // Members sharing an @name, ignoring case, are listed once; the first in sorted order
            // wins.
            if (!seen.add(m.name().toLowerCase(Locale.ROOT))) continue;
            String detail = "inserta @" + m.mention();
            if (!m.ign().isBlank()) detail += " · Minecraft: " + m.ign();
            out.add(new Entry(m.mention(), label(m), detail));
            if (out.size() >= MAX_SUGGESTIONS) break;
        }
        return out;
    }

    private static boolean matches(UploadService.DiscordMember m, String prefix) {
        return startsWith(m.name(), prefix) || startsWith(m.display(), prefix)
                || startsWith(m.ign(), prefix) || startsWith(m.mention(), prefix);
    }

    private static String label(UploadService.DiscordMember m) {
        String handle = m.name();
        String display = m.display();
        // The display name is shown only when it adds something. Name "wave" with display "Wave"
        // gives "@wave"; with display "W" it gives "@wave (W)".
        if (!display.isBlank() && !display.equalsIgnoreCase(handle)) {
            return "@" + handle + " (" + display + ")";
        }
        return "@" + handle;
    }

    /** Who {@code alias} refers to, from the local caches. */
    public static Target targetOf(String alias) {
        owner();
        String wanted = alias == null ? "" : alias.toLowerCase(Locale.ROOT);
        String self = "";
        // If reading the session name fails, self stays blank, which disables both SELF checks
        // below.
        try {
            self = net.minecraft.class_310.method_1551().method_1548().method_1676();
        } catch (Exception ignored) {
        }
        if (!self.isBlank() && wanted.equals(self.toLowerCase(Locale.ROOT))) return Target.SELF;
        // An alias that maps to more than one member is treated as unknown.
        UploadService.DiscordMember found = null;
        for (UploadService.DiscordMember m : members) {
            if (!equalsAlias(m, wanted)) continue;
            // Several rows with the same id still count as one match. Two different ids make the
            // alias ambiguous.
            if (found != null && !found.id().equals(m.id())) return Target.UNKNOWN;
            found = m;
        }
        if (found == null) return Target.UNKNOWN;
        // A member whose Minecraft name equals the viewer's name is the viewer.
        return !self.isBlank() && found.ign().equalsIgnoreCase(self) ? Target.SELF : Target.OTHER;
    }

    private static boolean equalsAlias(UploadService.DiscordMember m, String wanted) {
        return equalsIgnoreCase(m.name(), wanted) || equalsIgnoreCase(m.display(), wanted)
                || equalsIgnoreCase(m.ign(), wanted) || equalsIgnoreCase(m.mention(), wanted);
    }

    /**
     * The caller must pass wanted already lower-cased with Locale.ROOT. Null fields never match.
     */
    private static boolean equalsIgnoreCase(String value, String lower) {
        return value != null && value.toLowerCase(Locale.ROOT).equals(lower);
    }

    /**
     * Same rule as equalsIgnoreCase: the prefix must already be lower-cased, and null fields never
     * match.
     */
    private static boolean startsWith(String value, String prefix) {
        return value != null && value.toLowerCase(Locale.ROOT).startsWith(prefix);
    }
}
