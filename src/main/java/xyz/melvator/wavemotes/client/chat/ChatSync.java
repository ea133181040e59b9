/*
 * Keeps the client's chat timeline in step with a hub over HTTP, and sends replies and
 * own-reaction toggles back to it. tick builds or replaces the single Session whenever the
 * connection or hub base changes, and starts at most one background poll every three seconds. poll
 * first gets a token through a Mojang session join, then fetches events from a cursor and
 * generation and applies them to ChatTimeline.LIVE on the client thread. Reaction toggles are
 * shown at once, kept as pending actions in a map, and sent after a delay with a shared spacing
 * between requests. Every background step re-checks live so results from a replaced session are
 * discarded.
 */
package xyz.melvator.wavemotes.client.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;

import xyz.melvator.wavemotes.client.WaveHttp;
import xyz.melvator.wavemotes.client.hub.Hubs;
import xyz.melvator.wavemotes.client.upload.Proof;

@Environment(EnvType.CLIENT)
public final class ChatSync {
    /**
     * Holds only static state and methods.
     */
    private ChatSync() {}

    /** At most one poll in flight at a time. */
    private static final AtomicBoolean polling = new AtomicBoolean();

    /** The single live session. A connection or hub change replaces it, so a token never
     *  follows the user to another server. */
    @Environment(EnvType.CLIENT)
    private static final class Session {
        /**
         * Compared by identity with mc.method_1562() to tell whether the session still belongs to
         * the current connection.
         */
        final Object connection;
        final String base;
        /**
         * Empty means no hub token yet; poll fetches one, and any 401 empties it again so the next
         * poll redoes the handshake.
         */
        volatile String token = "";
        /**
         * Sent back unchanged with each events request; starts empty and is replaced from each
         * successful poll.
         */
        volatile String generation = "";
        /**
         * Starts at 0 and is advanced only after a batch of events has been applied on the client
         * thread.
         */
        volatile long cursor;
        /**
         * Earliest wall-clock millisecond for the next poll: three seconds after a normal start,
         * thirty seconds after a failure.
         */
        volatile long nextPoll;

        Session(Object connection, String base) {
            this.connection = connection;
            this.base = base;
        }
    }

    /**
     * Null whenever the renderer is inactive or there is no connection, which makes every pending
     * task fail its live check.
     */
    private static volatile Session current;

    /** Checked before every state mutation: a session is live only while it is current and still
     *  matches the connection, the hub and the active chat renderer. */
    private static boolean live(Session s, class_310 mc) {
        // Identity checks on both the session and the connection, so an equal-looking new session
        // still counts as different.
        return s == current && s.connection == mc.method_1562()
                && s.base.equals(Hubs.music()) && MinecraftChatRenderer.active();
    }

    public static void tick(class_310 mc) {
        if (!MinecraftChatRenderer.active() || mc.method_1562() == null) {
            current = null;
            return;
        }
        String base = Hubs.music();
        Session s = current;
        // A fresh session starts with an empty token, cursor 0 and empty generation, so nothing
        // carries over to a new server or hub.
        if (s == null || s.connection != mc.method_1562() || !s.base.equals(base)) {
            s = new Session(mc.method_1562(), base);
            current = s;
        }
        long now = System.currentTimeMillis();
        // The time check comes first so the poll flag is not taken when no poll is due; if the
        // flag is taken, nextPoll stays unchanged and a later tick retries.
        if (now < s.nextPoll || !polling.compareAndSet(false, true)) {
            return;
        }
        // Example: a poll started at 10000 ms allows the next one from 13000 ms, unless poll moves
        // it to thirty seconds after a failure.
        s.nextPoll = now + 3000;
        // s is reassigned above, so a final copy is needed for the lambda.
        Session expected = s;
        CompletableFuture.runAsync(() -> poll(mc, expected));
    }

    private static void poll(class_310 mc, Session s) {
        try {
            if (!live(s, mc)) {
                return;
            }
            if (s.token.isEmpty()) {
                // The same serverId is given to joinServer and to the hub, so the hub can match
                // the two.
                String serverId = Proof.mojangServerId();
                // Join the Mojang session so the hub can verify the account.
                class_320 account = mc.method_1548();
                mc.method_1495().joinServer(account.method_44717(), account.method_1674(), serverId);
                JsonObject data = new JsonObject();
                data.addProperty("username", account.method_1676());
                data.addProperty("serverId", serverId);
                // The session header goes out empty on this call, because no token exists yet.
                HttpResponse<String> response = send(s, "session", data);
                if (response.statusCode() != 200) {
                    // The token stays empty, so the handshake is tried again after thirty seconds.
                    s.nextPoll = System.currentTimeMillis() + 30_000;
                    return;
                }
                if (!live(s, mc)) {
                    return; // the route moved while the token was in flight: discard it
                }
                // Expects a JSON object with a string field named token.
                s.token = JsonParser.parseString(response.body()).getAsJsonObject().get("token").getAsString();
            }
            // The first request after a new session sends cursor=0 and an empty generation.
            HttpResponse<String> response = send(s, "events?cursor=" + s.cursor + "&generation=" + s.generation, null);
            if (response.statusCode() != 200) {
                if (response.statusCode() == 401) {
                    s.token = "";
                }
                s.nextPoll = System.currentTimeMillis() + 30_000;
                return;
            }
            // Parsing happens on the background thread; only the timeline changes are queued for
            // the client thread.
            JsonObject data = JsonParser.parseString(response.body()).getAsJsonObject();
            mc.execute(() -> {
                if (!live(s, mc)) {
                    return; // the session may have changed before this ran
                }
                // Called once before any entry in the batch changes.
                MinecraftChatRenderer.anchorScroll();
                for (JsonElement value : data.getAsJsonArray("events")) {
                    JsonObject event = value.getAsJsonObject();
                    // Sorted by emoji key; an event without reactions yields an empty map.
                    TreeMap<String, Integer> reactions = new TreeMap<>();
                    if (event.has("reactions")) {
                        for (var item : event.getAsJsonObject("reactions").entrySet()) {
                            reactions.put(item.getKey(), item.getValue().getAsInt());
                        }
                    }
                    // Missing or JSON-null fields become empty strings through text, and edited
                    // defaults to false.
                    ChatTimeline.LIVE.update(text(event, "id"), text(event, "author"), text(event, "body"),
                            text(event, "reply_to"), reactions,
                            event.has("edited") && event.get("edited").getAsBoolean());
                    HashSet<String> own = new HashSet<>();
                    if (event.has("own_reactions")) {
                        for (JsonElement emoji : event.getAsJsonArray("own_reactions")) {
                            own.add(emoji.getAsString());
                        }
                    }
                    ChatTimeline.LIVE.own(text(event, "id"), own);
                    // Passing echoed as true lets server state that matches a pending action
                    // remove that action.
                    overlay(s, text(event, "id"), own, true);
                }
                // Stored only after the whole batch has been applied, so the next poll resumes
                // after these events.
                s.generation = text(data, "generation");
                s.cursor = data.get("cursor").getAsLong();
            });
        } catch (Exception ignored) {
            // Any exception here, from the join, the network or parsing, backs off for thirty
            // seconds and keeps the token.
            s.nextPoll = System.currentTimeMillis() + 30_000;
        } finally {
            // Cleared when the background work ends, which can be before the queued client-thread
            // update has run.
            polling.set(false);
        }
    }

    /** Sends a reply: true only when the server accepted it and the session is still live. */
    public static CompletableFuture<Boolean> reply(String target, String body, String nonce) {
        Session s = current;
        class_310 mc = class_310.method_1551();
        // Fails at once, with no request, when there is no token or the session is not live.
        if (s == null || s.token.isEmpty() || !live(s, mc)) {
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Checked again because the session can change between the call and this task
                // running.
                if (!live(s, mc)) {
                    return false;
                }
                JsonObject data = new JsonObject();
                data.addProperty("reply_to", target);
                data.addProperty("body", body);
                data.addProperty("nonce", nonce);
                HttpResponse<String> response = send(s, "reply", data);
                // A 401 empties the token so the next poll fetches a new one; the reply itself
                // still reports false.
                if (response.statusCode() == 401) {
                    s.token = "";
                }
                // live is checked after the response too, so a reply that completes after a
                // session switch reports false.
                return response.statusCode() == 200 && live(s, mc);
            } catch (Exception ignored) {
                return false;
            }
        });
    }

    /**
     * Desired and confirmed state of one own reaction. {@code wanted} is read when the request is
     * sent, so a change made while waiting is picked up by that same dispatch.
     */
    @Environment(EnvType.CLIENT)
    private static final class ReactionAction {
        /**
         * Owning session; actions from any other session are dropped by overlay and submit.
         */
        final Session session;
        final String id;
        final String emoji;
        /**
         * What the user last asked for; it can change while a request is in flight.
         */
        boolean wanted;
        /**
         * Last state the server reported for this emoji, or the entry's state when the action was
         * created.
         */
        boolean confirmed;
        /**
         * True from schedule until submit finds nothing to send, finds the session stale, or gets
         * its response back.
         */
        boolean flight;
        long expires;       // after this the overlay drops the action

        ReactionAction(Session s, String id, String emoji, boolean confirmed) {
            this.session = s;
            this.id = id;
            this.emoji = emoji;
            // Starting with wanted equal to confirmed means a new action has nothing to send until
            // react sets wanted.
            this.wanted = confirmed;
            this.confirmed = confirmed;
        }
    }

    // Pending reaction actions by hub, message and emoji; actions of an old session are dropped.
    private static final Map<String, ReactionAction> reacting = new HashMap<>();
    /**
     * Shared across all actions: earliest wall-clock millisecond for the next react request,
     * spaced 650 ms apart and pushed back further after a 429.
     */
    private static long nextReactionSend;

    private static String reactionKey(Session s, String id, String emoji) {
        // Example: base B, message 42 and emoji E give the key B:42:E, so two sessions on the same
        // hub share a key.
        return s.base + ":" + id + ":" + emoji;
    }

    /**
     * Re-applies this session's pending reactions on top of the server state of a message. An
     * action that is not in flight is dropped once an echo agrees with it or once it has expired.
     */
    private static void overlay(Session s, String id, Set<String> serverOwn, boolean echoed) {
        // Iterates a copy so entries can be removed during the loop without a concurrent
        // modification error.
        for (var item : List.copyOf(reacting.entrySet())) {
            ReactionAction action = item.getValue();
            if (action.session != s) {
                if (!action.flight) {
                    // The two-argument remove deletes the entry only if it still maps to this
                    // exact action, so a newer action under the same key stays.
                    reacting.remove(item.getKey(), action); // belongs to a stale session
                }
                continue;
            }
            if (!action.id.equals(id)) {
                continue;
            }
            // Example: with wanted true and an echo that lists the emoji, the action is done and
            // dropped; with echoed false only the fifteen-second expiry can drop it.
            if (!action.flight
                    && ((echoed && serverOwn.contains(action.emoji) == action.wanted)
                    || System.currentTimeMillis() > action.expires)) {
                reacting.remove(item.getKey(), action);
                continue;
            }
            // Otherwise the pending wish is laid over the server state just applied.
            ChatTimeline.LIVE.reaction(id, action.emoji, action.wanted);
        }
    }

    /** Toggles an own reaction: the local state is shown at once, the request follows shortly. */
    public static void react(String id, String emoji) {
        Session s = current;
        class_310 mc = class_310.method_1551();
        ChatTimeline.Entry entry = ChatTimeline.LIVE.find(id);
        // Toggles on private messages, unknown entries, or while there is no token, do nothing.
        if (s == null || s.token.isEmpty() || !live(s, mc) || entry == null || entry.privateMessage()) {
            return;
        }
        String key = reactionKey(s, id, emoji);
        ReactionAction action = reacting.get(key);
        // An action left over from an older session on the same hub is replaced, not reused.
        if (action == null || action.session != s) {
            action = new ReactionAction(s, id, emoji, entry.ownReactions.contains(emoji));
            reacting.put(key, action);
        }
        // wanted is the inverse of what the entry currently lists; if that list already shows a
        // first quick toggle, a second toggle sets wanted back to confirmed and submit sends
        // nothing.
        action.wanted = !entry.ownReactions.contains(emoji);
        // Each toggle gives the action another fifteen seconds before overlay may drop it.
        action.expires = System.currentTimeMillis() + 15_000;
        MinecraftChatRenderer.anchorScroll();
        ChatTimeline.LIVE.reaction(id, emoji, action.wanted);
        // If a dispatch is already pending, schedule does nothing and that dispatch will read the
        // new wanted.
        schedule(action);
    }

    /** Submits the action on the client thread after a short delay. */
    private static void schedule(ReactionAction action) {
        if (action.flight) {
            return; // only one dispatch per action at a time
        }
        action.flight = true;
        // Waits 150 ms on a background timer, then moves to the client thread, so submit always
        // runs there.
        CompletableFuture.delayedExecutor(150, TimeUnit.MILLISECONDS)
                .execute(() -> class_310.method_1551().execute(() -> submit(action)));
    }

    private static void submit(ReactionAction action) {
        class_310 mc = class_310.method_1551();
        Session s = action.session;
        if (!live(s, mc)) {
            // A stale action is removed and freed so nothing is sent for an old session.
            reacting.remove(reactionKey(s, action.id, action.emoji), action);
            action.flight = false;
            return;
        }
        boolean requested = action.wanted; // snapshot: a change during flight reschedules later
        // Covers toggles that cancel out before the request leaves.
        if (requested == action.confirmed) {
            action.flight = false; // nothing to send
            return;
        }
        // Example: a send at 1000 ms sets the next slot to 1650 ms, so a submit at 1200 ms waits
        // 450 ms; flight stays true while waiting, so no second dispatch starts.
        long wait = nextReactionSend - System.currentTimeMillis();
        if (wait > 0) {
            CompletableFuture.delayedExecutor(wait, TimeUnit.MILLISECONDS)
                    .execute(() -> mc.execute(() -> submit(action)));
            return;
        }
        // The slot is reserved before the request starts, so other actions queue behind it.
        nextReactionSend = System.currentTimeMillis() + 650;
        CompletableFuture.runAsync(() -> {
            JsonObject result = null;
            boolean throttled = false;
            try {
                JsonObject data = new JsonObject();
                data.addProperty("id", action.id);
                data.addProperty("emoji", action.emoji);
                data.addProperty("active", requested);
                HttpResponse<String> response = send(s, "react", data);
                if (response.statusCode() == 401) {
                    s.token = "";
                }
                // Only a 429 counts as throttled; other statuses and exceptions leave result null
                // and end in the revert branch below.
                throttled = response.statusCode() == 429;
                if (response.statusCode() == 200) {
                    result = JsonParser.parseString(response.body()).getAsJsonObject();
                }
            } catch (Exception ignored) {
            }
            // Final copies for use inside the client-thread lambda.
            JsonObject answer = result;
            boolean retryLater = throttled;
            mc.execute(() -> {
                // Cleared first so any schedule call below can start a new dispatch.
                action.flight = false;
                if (!live(s, mc)) {
                    return;
                }
                if (answer != null) {
                    HashSet<String> own = new HashSet<>();
                    for (JsonElement value : answer.getAsJsonArray("own_reactions")) {
                        own.add(value.getAsString());
                    }
                    TreeMap<String, Integer> counts = new TreeMap<>();
                    for (var item : answer.getAsJsonObject("reactions").entrySet()) {
                        counts.put(item.getKey(), item.getValue().getAsInt());
                    }
                    // confirmed comes from the server's own list, and expiry is refreshed so the
                    // action outlives the wait for a poll echo.
                    action.confirmed = own.contains(action.emoji); // confirmation never changes `wanted`
                    action.expires = System.currentTimeMillis() + 15_000;
                    ChatTimeline.Entry entry = ChatTimeline.LIVE.find(action.id);
                    if (entry != null) {
                        // Applies the new counts with empty author and body and the entry's
                        // existing replyTo.
                        ChatTimeline.LIVE.update(action.id, "", "", entry.replyTo, counts);
                        ChatTimeline.LIVE.own(action.id, own);
                        // echoed is false, so this answer alone never removes the action; a later
                        // poll echo or expiry does.
                        overlay(s, action.id, own, false);
                    }
                    if (action.wanted != action.confirmed) {
                        // The user toggled again while the request was out, so the new wish is
                        // sent too.
                        schedule(action);
                    }
                } else if (retryLater) {
                    // Throttled: keep the desired state and retry once the limit has passed.
                    nextReactionSend = Math.max(nextReactionSend, System.currentTimeMillis() + 1_500);
                    // Example: throttled at 5000 ms with the slot at 5650 ms moves it to 6500 ms;
                    // schedule then adds its 150 ms and submit waits for the rest.
                    schedule(action);
                } else if (action.wanted != requested) {
                    schedule(action); // the user changed intent during a rejected request
                } else {
                    // A rejected request with no change of mind restores the last confirmed state
                    // and posts a translated failure line to the chat.
                    ChatTimeline.LIVE.reaction(action.id, action.emoji, action.confirmed); // revert
                    reacting.remove(reactionKey(s, action.id, action.emoji), action);
                    mc.field_1705.method_1743().method_1812(class_2561.method_43471("wavechat.reaction.failed")
                            .method_27692(class_124.field_1080));
                }
            });
        });
    }

    private static String text(JsonObject o, String key) {
        // Missing keys and JSON nulls both give an empty string.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static HttpResponse<String> send(Session s, String endpoint, JsonObject data) throws Exception {
        // Adds a slash only when the base lacks one: base B and endpoint react give B/chat/react.
        HttpRequest.Builder request = HttpRequest
                .newBuilder(URI.create((s.base.endsWith("/") ? s.base : s.base + "/") + "chat/" + endpoint))
                .timeout(Duration.ofSeconds(20)).header("X-WaveChat-Session", s.token);
        // A null body means a GET; any other body is posted as JSON.
        if (data == null) {
            request.GET();
        } else {
            request.header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(data.toString()));
        }
        return WaveHttp.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
