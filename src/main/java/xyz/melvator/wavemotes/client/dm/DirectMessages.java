/*
 * Keeps a client-side store of private messages, read marks and friend lists in step with an HTTP
 * relay, and answers UI queries from that store through static methods. Before a network action,
 * refreshContext compares the relay from Hubs.upload() and the value of method_1562() with the
 * last ones seen; on any change it bumps epoch and drops the token, and ensureSession then logs in
 * once and shares that login future. Async callbacks capture epoch and relay first and discard
 * their result unless contextCurrent still matches. Messages and read marks sit in maps guarded by
 * LOCK, while friend and request lists are immutable snapshots swapped through volatile fields.
 * tick drives syncNow every four seconds at most, merge posts chat lines and toasts on the client
 * thread, and changes are written to a JSON cache file keyed by relay and account.
 */
package xyz.melvator.wavemotes.client.dm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;
import net.minecraft.class_642;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatPaths;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.WaveHttp;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.hub.Hubs;
import xyz.melvator.wavemotes.client.reply.NotificationSound;
import xyz.melvator.wavemotes.client.upload.Proof;

/**
 * Cliente de la bandeja privada del mismo WaveMotes Relay.
 */
@Environment(EnvType.CLIENT)
public final class DirectMessages {

    private DirectMessages() {}

    /**
     * id orders messages and also serves as the contact timestamp in contacts(); created is
     * compared against System.currentTimeMillis() in merge, so it holds epoch milliseconds.
     */
    @Environment(EnvType.CLIENT)
    public record Message(long id, String senderUuid, String senderName, String recipientUuid, String recipientName,
                   String body, long created) {}

    /**
     * created holds the id of the newest message with this partner, not a time, and unread counts
     * incoming messages whose id is above the partner's SEEN mark.
     */
    @Environment(EnvType.CLIENT)
    public record Contact(String uuid, String name, String preview, long created, int unread) {}

    /**
     * When read back from the cache, online is forced to false and both server fields to "", so
     * only a live relay response marks a friend online.
     */
    @Environment(EnvType.CLIENT)
    public record Friend(String uuid, String name, boolean online, String serverName, String serverAddress,
                  long lastSeen) {}

    @Environment(EnvType.CLIENT)
    public record FriendRequest(String uuid, String name) {}
    /**
     * friendState tests FRIEND, then INCOMING, then OUTGOING, so a uuid that appears in several
     * lists gets the first state that matches.
     */
    @Environment(EnvType.CLIENT)
    public enum FriendState { NONE, OUTGOING, INCOMING, FRIEND }
    /**
     * Serialized as a whole by Gson; a null relay marks an older file, which cacheCompatible
     * accepts only as the legacy case.
     */
    @Environment(EnvType.CLIENT)
    private record CacheData(String relay, String selfUuid, long cursor, List<Message> messages,
                      Map<String, Long> seen, List<Friend> friends, List<FriendRequest> incoming,
                      List<FriendRequest> outgoing) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Base file name; it is used directly while relay is still null and as the legacy fallback,
     * and per-relay files are created next to it.
     */
    private static final Path CACHE = WaveChatPaths.root().resolve("direct-messages.json");
    /**
     * LOCK guards MESSAGES, SEEN and cursor resets; CACHE_WRITE_LOCK only serializes cache file
     * writes so two saves never share the temp file.
     */
    private static final Object LOCK = new Object();
    private static final Object CACHE_WRITE_LOCK = new Object();
    /**
     * Insertion order matters: merge evicts the earliest inserted entries once the map holds more
     * than 1000 messages.
     */
    private static final LinkedHashMap<Long, Message> MESSAGES = new LinkedHashMap<>();
    /**
     * Partner uuid mapped to the highest message id marked read with that partner.
     */
    private static final Map<String, Long> SEEN = new HashMap<>();
    /**
     * True while a sync is in flight, so overlapping ticks skip instead of posting twice.
     */
    private static final AtomicBoolean SYNCING = new AtomicBoolean();
    private static final class_370.class_9037 DM_TOAST = new class_370.class_9037(7_000L);
    private static final class_370.class_9037 FRIEND_TOAST = new class_370.class_9037(7_000L);
    /**
     * Replaced whole by parseSocial and loadCache and never changed in place, so readers can
     * stream them without a lock.
     */
    private static volatile List<Friend> friends = List.of();
    private static volatile List<FriendRequest> incoming = List.of(), outgoing = List.of();
    /**
     * False after a relay change, so the first social parse fills the lists without raising a
     * friend request toast.
     */
    private static volatile boolean socialLoaded;

    private static volatile String relay;
    /**
     * Incremented on each context change; async work compares the value it captured to tell
     * whether its result is stale.
     */
    private static volatile long epoch;
    private static volatile Object connection;
    private static volatile String token;
    private static volatile String selfUuid;
    /**
     * Sent as "after" in dm_sync and raised to the relay's returned cursor; 0 means no sync has
     * completed since the last reset.
     */
    private static volatile long cursor;
    /**
     * Time in milliseconds before which tick does not sync; setting it to 0 forces a sync on the
     * next tick.
     */
    private static volatile long nextSync;
    private static volatile class_2561 status = class_2561.method_43471("wavechat.dm.connecting");
    private static volatile boolean statusError;
    /**
     * Shared in-flight or finished login; null when none has started or after a failure or context
     * change.
     */
    private static volatile CompletableFuture<String> loginFuture;

    public static void init() {}

    /**
     * nextSync is pushed four seconds ahead before syncNow, so a failing sync can later overwrite
     * it with its own backoff.
     */
    public static void tick(class_310 mc) {
        if (WaveChatScope.active() && Hubs.can("dm") && mc.field_1724 != null && mc.method_1562() != null && System.currentTimeMillis() >= nextSync) {
            refreshContext();
            nextSync = System.currentTimeMillis() + 4_000L;
            syncNow();
        }
    }

    public static class_2561 status() { return status; }
    public static boolean statusError() { return statusError; }
    /**
     * Prefers the uuid confirmed by the relay login, then the local account uuid; "" means
     * unknown, and callers return empty results in that case.
     */
    public static String selfUuid() {
        String known = selfUuid;
        if (known != null && !known.isBlank()) return known;
        try { return cleanUuid(class_310.method_1551().method_1548().method_44717().toString()); }
        catch (Exception ignored) { return ""; }
    }
    @Environment(EnvType.CLIENT)
    public record Partner(String uuid, String name) {}
    /**
     * A message sent by self yields the recipient as partner, any other yields the sender.
     */
    public static Partner partnerOf(Message message) {
        boolean outgoing = message.senderUuid().equals(selfUuid());
        return outgoing
                ? new Partner(message.recipientUuid(), message.recipientName())
                : new Partner(message.senderUuid(), message.senderName());
    }
    public static Message message(long id) { synchronized (LOCK) { return MESSAGES.get(id); } }

    /** Último interlocutor conocido. */
    public static Partner lastPartner() {
        String mine = selfUuid();
        if (mine.isEmpty()) return null;
        synchronized (LOCK) {
            return MESSAGES.values().stream()
                    .filter(m -> m.senderUuid().equals(mine) || m.recipientUuid().equals(mine))
                    .filter(m -> !m.senderUuid().equals(m.recipientUuid()))
                    .max(Comparator.comparingLong(Message::id))
                    .map(DirectMessages::partnerOf)
                    .orElse(null);
        }
    }

    /**
     * Both directions with the given partner, in ascending id order; an invalid uuid on either
     * side gives an empty list.
     */
    public static List<Message> conversation(String otherUuid) {
        String other = cleanUuid(otherUuid), mine = selfUuid();
        if (other.isEmpty() || mine.isEmpty()) return List.of();
        synchronized (LOCK) {
            return MESSAGES.values().stream()
                    .filter(m -> (m.senderUuid().equals(mine) && m.recipientUuid().equals(other))
                            || (m.senderUuid().equals(other) && m.recipientUuid().equals(mine)))
                    .sorted(Comparator.comparingLong(Message::id)).toList();
        }
    }

    public static List<Friend> friends() { return friends; }
    public static List<FriendRequest> incomingRequests() { return incoming; }
    public static List<FriendRequest> outgoingRequests() { return outgoing; }
    /**
     * null when the uuid is invalid or not in the current friend list.
     */
    public static Friend friend(String uuid) {
        String clean = cleanUuid(uuid);
        return friends.stream().filter(friend -> friend.uuid().equals(clean)).findFirst().orElse(null);
    }
    public static FriendState friendState(String uuid) {
        String clean = cleanUuid(uuid);
        if (clean.isEmpty()) return FriendState.NONE;
        if (friends.stream().anyMatch(friend -> friend.uuid().equals(clean))) return FriendState.FRIEND;
        if (incoming.stream().anyMatch(request -> request.uuid().equals(clean))) return FriendState.INCOMING;
        if (outgoing.stream().anyMatch(request -> request.uuid().equals(clean))) return FriendState.OUTGOING;
        return FriendState.NONE;
    }
    /** Envía una solicitud. Devuelve si el relay aceptó la acción social. */
    public static CompletableFuture<Boolean> requestFriend(String uuid, String name) {
        return socialAction("friend_request", uuid, name);
    }
    public static CompletableFuture<Boolean> acceptFriend(String uuid, String name) {
        return socialAction("friend_accept", uuid, name);
    }
    public static CompletableFuture<Boolean> removeFriend(String uuid, String name) {
        return socialAction("friend_remove", uuid, name);
    }

    /**
     * Rejects an invalid uuid or one's own uuid without any network call. On success the
     * response's social block replaces the lists without a toast, and nextSync is reset so the
     * next tick syncs at once.
     */
    private static CompletableFuture<Boolean> socialAction(String action, String otherUuid, String otherName) {
        String uuid = cleanUuid(otherUuid);
        if (uuid.isEmpty() || uuid.equals(selfUuid())) return CompletableFuture.completedFuture(false);
        refreshContext();
        long expected = epoch; String endpoint = relay;
        status = class_2561.method_43471("wavechat.friends.updating"); statusError = false;
        return ensureSession().thenApplyAsync(activeToken -> {
            // Checked before and after the blocking post: if the relay or connection changed
            // meanwhile, the result is dropped and status is left alone.
            if (!contextCurrent(expected, endpoint)) return false;
            JsonObject root = post(form(Map.of("action", action, "token", activeToken, "otherUuid", uuid,
                    "otherName", safeName(otherName))), endpoint);
            if (!contextCurrent(expected, endpoint)) return false;
            parseSocial(root.getAsJsonObject("social"), false);
            status = class_2561.method_43471("wavechat.dm.ready"); statusError = false; nextSync = 0L;
            saveCache(); return true;
        }).exceptionally(error -> {
            if (!contextCurrent(expected, endpoint)) return false;
            status = class_2561.method_43469("wavechat.dm.error", rootMessage(error)); statusError = true; return false;
        });
    }

    public static int unreadCount() {
        return contacts().stream().mapToInt(Contact::unread).sum();
    }

    /**
     * Groups all messages by partner in one pass. Example with SEEN[B]=6: incoming 5 gives unread
     * 0 and created 5; own 7 keeps unread 0 and becomes preview; incoming 9 is above 6, so the
     * result is Contact(B, body of 9, 9, 1).
     */
    public static List<Contact> contacts() {
        String mine = selfUuid();
        if (mine.isEmpty()) return List.of();
        Map<String, Contact> result = new HashMap<>();
        synchronized (LOCK) {
            for (Message message : MESSAGES.values()) {
                boolean sent = message.senderUuid().equals(mine);
                String uuid = sent ? message.recipientUuid() : message.senderUuid();
                String name = sent ? message.recipientName() : message.senderName();
                long seen = SEEN.getOrDefault(uuid, 0L);
                Contact old = result.get(uuid);
                // Unread is carried from the previous entry, and only incoming messages above the
                // read mark add to it.
                int unread = (old == null ? 0 : old.unread()) + (!sent && message.id() > seen ? 1 : 0);
                // A newer or equal id takes over name and preview, so the partner's name shown is
                // the one from the newest message.
                if (old == null || message.id() >= old.created()) {
                    result.put(uuid, new Contact(uuid, name, message.body(), message.id(), unread));
                } else if (unread != old.unread()) {
                    result.put(uuid, new Contact(uuid, old.name(), old.preview(), old.created(), unread));
                }
            }
        }
        // Newest conversation first, ordered by message id.
        return result.values().stream()
                .sorted(Comparator.comparingLong(Contact::created).reversed())
                .toList();
    }

    /**
     * Only ever raises the mark, and writes the cache only when it moved; an invalid uuid gives
     * newest 0, which changes nothing.
     */
    public static void markRead(String otherUuid) {
        String other = cleanUuid(otherUuid);
        long newest = conversation(other).stream().mapToLong(Message::id).max().orElse(0L);
        boolean changed;
        synchronized (LOCK) {
            changed = newest > SEEN.getOrDefault(other, 0L);
            if (changed) SEEN.put(other, newest);
        }
        if (changed) saveCache();
    }

    public static CompletableFuture<Boolean> send(String recipientUuid, String recipientName, String rawBody) {
        String uuid = cleanUuid(recipientUuid);
        // Collapses runs of whitespace into single spaces: "  hi \n  there " becomes "hi there". A
        // null body becomes "" and is rejected below; the 500 limit applies after collapsing.
        String body = String.join(" ", rawBody == null ? new String[0] : rawBody.strip().split("\\s+")).strip();
        if (uuid.isEmpty() || body.isEmpty() || body.length() > 500) {
            return CompletableFuture.completedFuture(false);
        }
        refreshContext();
        long expected = epoch; String endpoint = relay;
        status = class_2561.method_43471("wavechat.dm.sending"); statusError = false;
        return ensureSession().thenApplyAsync(activeToken -> {
            if (!contextCurrent(expected, endpoint)) return false;
            JsonObject root = post(form(Map.of("action", "dm_send", "token", activeToken, "recipientUuid", uuid,
                    "recipientName", safeName(recipientName), "body", body)), endpoint);
            if (!contextCurrent(expected, endpoint)) return false;
            Message sent = parseMessage(root.getAsJsonObject("message"));
            // Passing false makes merge echo the sent message into chat when it is new, and never
            // raise a toast for it.
            merge(List.of(sent), false);
            status = class_2561.method_43471("wavechat.dm.ready"); nextSync = 0L; return true;
        }).exceptionally(error -> {
            if (!contextCurrent(expected, endpoint)) return false;
            status = class_2561.method_43469("wavechat.dm.error", rootMessage(error));
            statusError = true; return false;
        });
    }

    /**
     * The relay context is captured before the SYNCING check, so a changed context is seen even
     * when this call then returns early.
     */
    public static void syncNow() {
        refreshContext();
        long expected = epoch; String endpoint = relay;
        if (!SYNCING.compareAndSet(false, true)) return;
        // Presence is fetched on the calling thread; private sync itself remains asynchronous.
        String[] presence = presenceOf(class_310.method_1551());
        ensureSession().thenAcceptAsync(activeToken -> {
            try {
                if (!contextCurrent(expected, endpoint)) return;
                // The relay's reply must contain a cursor field; without it the get below throws
                // and the sync ends in the offline branch.
                JsonObject root = post(form(Map.of("action", "dm_sync", "token", activeToken, "after", String.valueOf(cursor),
                        "serverName", presence[0], "serverAddress", presence[1])), endpoint);
                List<Message> fresh = new ArrayList<>();
                JsonArray list = root.getAsJsonArray("messages");
                if (list != null) for (JsonElement element : list) fresh.add(parseMessage(element.getAsJsonObject()));
                // Parsing happens before this check, so a stale response is never merged.
                if (!contextCurrent(expected, endpoint)) return;
                merge(fresh, true);
                // Math.max keeps the cursor from going backward if the relay returns a lower
                // value.
                cursor = Math.max(cursor, root.get("cursor").getAsLong());
                parseSocial(root.getAsJsonObject("social"), true);
                status = class_2561.method_43471("wavechat.dm.ready"); statusError = false; saveCache();
            } catch (Exception e) {
                if (!contextCurrent(expected, endpoint)) return;
                // Relies on post's "HTTP <code>" message text: a 401 drops token and login so the
                // retry one second later logs in again; other errors back off fifteen seconds.
                if (e.getMessage() != null && e.getMessage().contains("HTTP 401")) { token = null; loginFuture = null; nextSync = System.currentTimeMillis() + 1_000L; }
                else nextSync = System.currentTimeMillis() + 15_000L;
                status = class_2561.method_43469("wavechat.dm.offline", rootMessage(e)); statusError = true;
            } finally {
                SYNCING.set(false);
            }
        });
    }

    /** Captures server presence before private transport starts. */
    private static String[] presenceOf(class_310 mc) {
        try {
            class_642 server = mc.method_1558();
            if (server != null) {
                return new String[]{server.field_3752 == null ? "Servidor" : server.field_3752,
                        server.field_3761 == null ? "" : server.field_3761};
            }
            if (mc.method_1496() && mc.method_1576() != null) {
                return new String[]{mc.method_1576().method_27728().method_150(), "singleplayer"};
            }
        } catch (Exception ignored) {}
        return new String[]{"Minecraft", ""};
    }

    /**
     * Synchronized on the class, the same monitor as ensureSession's login block. A new connection
     * alone only invalidates the session; a new relay also clears the stored data and loads that
     * relay's cache.
     */
    private static synchronized void refreshContext() {
        class_310 mc = class_310.method_1551();
        String endpoint = Hubs.upload();
        if (Objects.equals(relay, endpoint) && connection == mc.method_1562()) return;
        boolean changedRelay = !Objects.equals(relay, endpoint);

        // Bumping epoch makes every in-flight callback fail contextCurrent, and clearing
        // loginFuture makes the next call log in against the new relay.
        epoch++; token = null; loginFuture = null;
        connection = mc.method_1562(); relay = endpoint;
        if (changedRelay) {
            synchronized (LOCK) {
                MESSAGES.clear();
                SEEN.clear();
                cursor = 0L;
            }
            friends = List.of(); incoming = List.of(); outgoing = List.of(); socialLoaded = false;
            // Runs after relay is assigned, so cachePath picks the new relay's file.
            loadCache();
        }
    }

    /**
     * Fast path returns the stored token; otherwise all concurrent callers share one login future
     * until it is cleared.
     */
    private static CompletableFuture<String> ensureSession() {
        refreshContext();
        long expected = epoch; String endpoint = relay;
        if (token != null && !token.isBlank()) return CompletableFuture.completedFuture(token);
        synchronized (DirectMessages.class) {
            if (loginFuture != null) return loginFuture;
            status = class_2561.method_43471("wavechat.dm.connecting"); statusError = false;
            loginFuture = CompletableFuture.supplyAsync(() -> {
                try {
                    Proof proof = Proof.obtain();
                    // A signed proof sends only its vouch; otherwise username and serverId are
                    // sent instead.
                    JsonObject root = post(proof.signed()
                            ? form(Map.of("vouch", proof.vouch(), "action", "dm_login"))
                            : form(Map.of("username", proof.username(), "serverId", proof.serverId(), "action", "dm_login")), endpoint);
                    if (!contextCurrent(expected, endpoint)) throw new IllegalStateException("server changed during private session login");
                    String loggedUuid = cleanUuid(root.get("uuid").getAsString());
                    if (loggedUuid.isEmpty()) throw new IllegalStateException("UUID invalido del relay");
                    synchronized (LOCK) {
                        // A different account than the one already known clears messages, read
                        // marks and cursor so two accounts' data never mix.
                        if (selfUuid != null && !selfUuid.isBlank() && !selfUuid.equals(loggedUuid)) {
                            MESSAGES.clear();
                            SEEN.clear();
                            cursor = 0L;
                        }
                        selfUuid = loggedUuid;
                    }
                    // token is set only after selfUuid, so code reached through the token already
                    // has the confirmed uuid.
                    token = root.get("token").getAsString(); status = class_2561.method_43471("wavechat.dm.ready"); statusError = false; return token;
                } catch (Exception e) { throw new CompletionException(e); }
            });
            loginFuture.whenComplete((ok, error) -> {
                // The sync body never runs when login fails, so its finally never clears SYNCING.
                // Clear it here, also when the context changed, or every later sync would return
                // early at the compareAndSet.
                if (error != null) SYNCING.set(false);
                // A stale failure stops here: refreshContext already cleared loginFuture, so
                // nothing else is reset.
                if (error == null || !contextCurrent(expected, endpoint)) return;
                status = class_2561.method_43469("wavechat.dm.offline", rootMessage(error)); statusError = true;
                // A current failure waits a minute, and clearing loginFuture lets that next
                // attempt start a new login.
                nextSync = System.currentTimeMillis() + 60_000L;
                synchronized (DirectMessages.class) { loginFuture = null; }
            });
            return loginFuture;
        }
    }

    /**
     * Adds or overwrites messages by id. A new message involving self is echoed to chat, but
     * during a sync with cursor still 0 only if it was created within ten minutes; merge runs
     * before syncNow raises the cursor.
     */
    private static void merge(List<Message> fresh, boolean notifyIncoming) {
        boolean notify = false; Message newestIncoming = null;
        List<Message> shownInChat = new ArrayList<>();
        long expected = epoch; String endpoint = relay; String mine = selfUuid();
        synchronized (LOCK) {
            for (Message message : fresh) {
                boolean isNew = !MESSAGES.containsKey(message.id());
                MESSAGES.put(message.id(), message);
                if (isNew && (message.senderUuid().equals(mine) || message.recipientUuid().equals(mine))
                        && (!notifyIncoming || cursor > 0L
                        || System.currentTimeMillis() - message.created() < 600_000L)) {
                    shownInChat.add(message);
                }
                // Only incoming messages raise a toast, and of several only the last one in the
                // list is shown.
                if (isNew && notifyIncoming && message.recipientUuid().equals(mine)
                        && (cursor > 0L || System.currentTimeMillis() - message.created() < 600_000L)) {
                    notify = true; newestIncoming = message;
                }
            }
            while (MESSAGES.size() > 1_000) MESSAGES.remove(MESSAGES.keySet().iterator().next());
        }
        if (!shownInChat.isEmpty()) {
            // Runs later on the client thread, so context, connection and WaveChatScope are
            // checked again there before posting.
            class_310.method_1551().execute(() -> {
                class_310 mc = class_310.method_1551();
                if (!contextCurrent(expected, endpoint) || mc.method_1562() != connection
                        || !WaveChatScope.active()) return;
                for (Message item : shownInChat) {
                    mc.field_1705.method_1743().method_1812(WhisperCommands.displayed(item, mine));
                }
            });
        }
        if (notify) {
            Message shown = newestIncoming;
            class_310.method_1551().execute(() -> {
                if (!contextCurrent(expected, endpoint) || class_310.method_1551().method_1562() != connection) return;
                NotificationSound.playConfigured();
                class_370.method_1990(class_310.method_1551().method_1566(), DM_TOAST,
                        class_2561.method_43469("wavechat.dm.received", shown.senderName()),
                        class_2561.method_43470(shown.body()));
            });
        }
        // Saves even when fresh is empty or adds nothing.
        saveCache();
    }

    /**
     * A null social block leaves all three lists as they were. Otherwise they are replaced whole,
     * and a toast is raised only when requested, after an earlier load, and for the first newly
     * seen incoming uuid.
     */
    private static void parseSocial(JsonObject social, boolean notifyRequests) {
        if (social == null) return;
        Set<String> previousIncoming = new HashSet<>();
        for (FriendRequest request : incoming) previousIncoming.add(request.uuid());
        List<Friend> parsedFriends = new ArrayList<>();
        JsonArray friendList = social.getAsJsonArray("friends");
        if (friendList != null) for (JsonElement element : friendList) {
            JsonObject item = element.getAsJsonObject();
            String uuid = cleanUuid(string(item, "uuid"));
            if (!uuid.isEmpty()) parsedFriends.add(new Friend(uuid, safeName(string(item, "name")),
                    bool(item, "online"), string(item, "serverName"), string(item, "serverAddress"), number(item, "lastSeen")));
        }
        List<FriendRequest> parsedIncoming = parseRequests(social.getAsJsonArray("incoming"));
        List<FriendRequest> parsedOutgoing = parseRequests(social.getAsJsonArray("outgoing"));
        friends = List.copyOf(parsedFriends);
        incoming = List.copyOf(parsedIncoming);
        outgoing = List.copyOf(parsedOutgoing);
        if (notifyRequests && socialLoaded) {
            FriendRequest added = parsedIncoming.stream().filter(candidate -> !previousIncoming.contains(candidate.uuid()))
                    .findFirst().orElse(null);
            if (added != null) class_310.method_1551().execute(() -> {
                NotificationSound.playConfigured();
                class_370.method_1990(class_310.method_1551().method_1566(), FRIEND_TOAST,
                        class_2561.method_43471("wavechat.friends.request_title"),
                        class_2561.method_43469("wavechat.friends.request_received", added.name()));
            });
        }
        socialLoaded = true;
    }

    /**
     * Entries with an invalid uuid are dropped and names go through safeName.
     */
    private static List<FriendRequest> parseRequests(JsonArray items) {
        if (items == null) return List.of();
        List<FriendRequest> parsed = new ArrayList<>();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String uuid = cleanUuid(string(item, "uuid"));
            if (!uuid.isEmpty()) parsed.add(new FriendRequest(uuid, safeName(string(item, "name"))));
        }
        return parsed;
    }

    /**
     * Missing key, JSON null or null root give "", and the two helpers below give false and 0 in
     * the same cases.
     */
    private static String string(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
    private static boolean bool(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }
    private static long number(JsonObject root, String key) {
        JsonElement value = root == null ? null : root.get(key);
        return value == null || value.isJsonNull() ? 0L : value.getAsLong();
    }

    /**
     * Any status other than 200 throws "HTTP <code> <body>", the text syncNow checks for 401. All
     * errors are wrapped in CompletionException so they fail the enclosing future, and rootMessage
     * unwraps them for display.
     */
    private static JsonObject post(String body, String endpoint) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("User-Agent", "WaveChat/wavechat")
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            HttpResponse<String> response = WaveHttp.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode() + " "
                    + (response.body() == null ? "" : response.body().strip()));
            // A body that is not a JSON object also throws here.
            return JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (Exception e) { throw new CompletionException(e); }
    }

    /**
     * URL-encodes each key and value and joins them with '&': {"a":"x y"} gives "a=x+y". Pair
     * order follows the map.
     */
    private static String form(Map<String, String> values) {
        return values.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .reduce((a, b) -> a + "&" + b).orElse("");
    }

    /**
     * Every field is required and a missing one throws; invalid uuids become "".
     */
    private static Message parseMessage(JsonObject item) {
        return new Message(item.get("id").getAsLong(), cleanUuid(item.get("senderUuid").getAsString()),
                item.get("senderName").getAsString(), cleanUuid(item.get("recipientUuid").getAsString()),
                item.get("recipientName").getAsString(), item.get("body").getAsString(), item.get("created").getAsLong());
    }
    /**
     * Example: "123E4567-E89B-12D3-A456-426614174000" becomes "123e4567e89b12d3a456426614174000";
     * null or anything but 32 hex digits gives "".
     */
    private static String cleanUuid(String value) { String clean = value == null ? "" : value.replace("-", "").toLowerCase();
        return clean.matches("[0-9a-f]{32}") ? clean : ""; }
    /**
     * Names of 1 to 16 letters, digits or underscores pass after strip; anything else, including
     * null, becomes "Jugador".
     */
    private static String safeName(String value) { String name = value == null ? "Jugador" : value.strip();
        return name.matches("[A-Za-z0-9_]{1,16}") ? name : "Jugador"; }
    /**
     * Follows the cause chain to its end and uses that message, or the exception's simple class
     * name when it is blank.
     */
    private static String rootMessage(Throwable error) {
        Throwable current = error; while (current.getCause() != null) current = current.getCause();
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message; }

    /**
     * A file without a stored relay is accepted only in the legacy case; otherwise the stored and
     * current relay must be equal.
     */
    private static boolean cacheCompatible(String storedRelay, String currentRelay, boolean legacy) {
        return storedRelay == null ? legacy : Objects.equals(storedRelay, currentRelay);
    }

    /**
     * Stale if the epoch moved, Hubs.upload() no longer matches, or method_1562() returns a
     * different object.
     */
    private static boolean contextCurrent(long expected, String endpoint) {
        return expected == epoch && Objects.equals(endpoint, Hubs.upload())
                && connection == class_310.method_1551().method_1562();
    }

    /**
     * File name uses the first 16 hex digits of SHA-256 over "relay|account uuid", giving each
     * relay and account its own file; errors surface as IllegalStateException, which both callers
     * catch.
     */
    private static Path cachePath() {
        String currentRelay = relay;
        if (currentRelay == null) return CACHE;
        try {
            String currentUuid = String.valueOf(class_310.method_1551().method_1548().method_44717());
            String key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((currentRelay + "|" + currentUuid).getBytes(StandardCharsets.UTF_8))).substring(0, 16);
            return CACHE.resolveSibling("direct-messages-" + key + ".json");
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Falls back to the base file only when relay equals the configured uploadUrl. A file from
     * another relay is copied once to a ".before-relay-fix" sibling and ignored; a file for
     * another account is ignored.
     */
    private static void loadCache() {
        Path cache = cachePath();
        try {
            if (!Files.isRegularFile(cache)) {
                boolean legacyCompatible = Objects.equals(relay, WaveMotesConfig.get().uploadUrl);
                if (!legacyCompatible || !Files.isRegularFile(CACHE)) return;
                cache = CACHE;
            }
            CacheData data = GSON.fromJson(Files.readString(cache), CacheData.class);
            if (data == null) return;
            boolean legacy = cache.equals(CACHE) && Objects.equals(relay, WaveMotesConfig.get().uploadUrl);
            if (!cacheCompatible(data.relay(), relay, legacy)) {
                Path backup = cache.resolveSibling(cache.getFileName() + ".before-relay-fix");
                if (!Files.exists(backup)) Files.copy(cache, backup);
                return;
            }
            // If the local account uuid cannot be read, the exception is ignored and the cached
            // data is loaded anyway.
            try {
                if (!cleanUuid(data.selfUuid()).equals(
                        cleanUuid(class_310.method_1551().method_1548().method_44717().toString()))) return;
            } catch (Exception ignored) {}
            synchronized (LOCK) {
                selfUuid = cleanUuid(data.selfUuid()); cursor = Math.max(0L, data.cursor());
                // Messages are added without clearing first; refreshContext clears before calling
                // this.
                if (data.messages() != null) for (Message message : data.messages()) MESSAGES.put(message.id(), message);
                if (data.seen() != null) SEEN.putAll(data.seen());
            }
            if (data.friends() != null) friends = data.friends().stream()
                    .map(friend -> new Friend(friend.uuid(), friend.name(), false, "", "", friend.lastSeen())).toList();
            incoming = data.incoming() == null ? List.of() : List.copyOf(data.incoming());
            outgoing = data.outgoing() == null ? List.of() : List.copyOf(data.outgoing());
        } catch (Exception e) { WaveMotes.LOGGER.warn("[WaveChat] unreadable DM cache: {}", e.toString()); }
    }

    /**
     * Builds the snapshot under LOCK and writes it outside it, through a temp file and an atomic
     * move so the cache file is replaced in one step; failures are only logged at debug level.
     */
    private static void saveCache() {
        synchronized (CACHE_WRITE_LOCK) {
            try {
                Path cache;
                CacheData data;
                synchronized (LOCK) {
                    cache = cachePath();
                    data = new CacheData(relay, selfUuid, cursor, List.copyOf(MESSAGES.values()), Map.copyOf(SEEN),
                            friends, incoming, outgoing);
                }
                Files.createDirectories(cache.getParent());
                Path tmp = cache.resolveSibling(cache.getFileName() + ".tmp");
                Files.writeString(tmp, GSON.toJson(data), StandardCharsets.UTF_8);
                Files.move(tmp, cache, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) { WaveMotes.LOGGER.debug("[WaveChat] could not save the DM cache: {}", e.toString()); }
        }
    }
}
