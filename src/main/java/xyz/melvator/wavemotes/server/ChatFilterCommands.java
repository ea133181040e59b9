/*
 * Adds /chat, which takes an optional server name and the choices off, forever and on, and runs
 * each on a background worker that talks to the hub. start checks the player and binding,
 * throttles repeats per player, builds a connection-bound proof and queues ask. ask refreshes the
 * CommunityServers table and resolves the typed name to an instance. It then gets a bearer token
 * and reads or changes this player's filters; every reply carries the full filter list, read into
 * a map from instance to permanence. The message, with clickable buttons that run /chat again,
 * goes back on the server thread only to the same connection.
 */
package xyz.melvator.wavemotes.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * /chat: which chat from the other servers of the community a player sees here.
 *
 * <p>{@code /chat} is the list, with a hide or show button per server.
 *
 * <p>{@code /chat server off} hides the server until the player leaves.
 *
 * <p>{@code /chat server forever} hides it also next time.
 *
 * <p>{@code /chat server on} shows it again in both cases.
 */
public final class ChatFilterCommands {
    private ChatFilterCommands() {}

    /** What the player asked for, in the words the hub's API speaks. */
    private enum Mode {
        /**
         * Hiding until the player leaves is sent to the hub as a "session" filter.
         */
        OFF("session"),
        FOREVER("forever"),
        ON("on"),
        /**
         * LIST's empty wire value is never sent, because the LIST request carries no body.
         */
        LIST("");

        final String wire;

        Mode(String wire) {
            this.wire = wire;
        }
    }

    /**
     * It has the same shape as the link worker but its own thread and a queue of 32, so one
     * request runs, 32 wait, and the next is rejected.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32), task -> {
                Thread thread = new Thread(task, "wavechat-chat-filters");
                // Daemon, so pending filter requests do not hold the JVM open.
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Kept apart from the /link throttle, so the two commands do not block each other.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();
    /**
     * A second /chat within 1,000 ms is dropped without a reply.
     */
    private static final long GAP_MILLIS = 1_000;

    /** Registered on every server; without a community the command explains
     *  itself. */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // A bare /chat is LIST with a null name: the overview of every other server.
            var chat = class_2170.method_9247("chat")
                    .executes(ctx -> start(ctx.getSource(), null, Mode.LIST));

            // Suggestions come from the cached server table, so typing never
            // waits on the hub.
            chat.then(class_2170.method_9244("server", StringArgumentType.word())
                    .suggests((ctx, typed) -> class_2172.method_9265(
                                    CommunityServers.others(), typed))
                    .executes(ctx -> start(ctx.getSource(),
                            StringArgumentType.getString(ctx, "server"), Mode.LIST))
                    .then(class_2170.method_9247("off")
                            .executes(ctx -> start(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "server"),
                                    Mode.OFF)))
                    .then(class_2170.method_9247("forever")
                            .executes(ctx -> start(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "server"),
                                    Mode.FOREVER)))
                    .then(class_2170.method_9247("on")
                            .executes(ctx -> start(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "server"),
                                    Mode.ON))));
            // Only the root is registered; the name argument and its three literals hang under it,
            // so "/chat lobby" alone is LIST for one server.
            dispatcher.register(chat);
        });
    }

    /**
     * Returns 1 once queued and 0 otherwise. The name is null only for a bare /chat.
     */
    private static int start(class_2168 source, String name, Mode mode) {
        class_3222 player = source.method_44023();
        if (player == null) {
            source.method_9213(class_2561.method_43470(
                    "Only a player can choose which chat they see."));
            return 0;
        }
        IdentityBinding binding = ServerSide.identityBinding();
        if (binding == null) {
            source.method_9213(class_2561.method_43470(
                    "This server is not part of a community, so there is no other chat to hide."));
            return 0;
        }

        long now = System.currentTimeMillis();
        final Long previous = LAST.get(player.method_5667());
        // A throttled attempt returns before the stamp, so it does not push the next allowed time
        // later.
        if (previous != null && now - previous < GAP_MILLIS) {
            return 0;
        }
        // Stamped before the proof, so a refused proof or a full queue still counts.
        LAST.put(player.method_5667(), now);

        // Kept so the answer later reaches only a player still on this connection.
        String connection = ServerSide.connectionContext(player);
        final String proof;
        try {
            // The time goes in as whole seconds: now = 2,500 ms gives 2.
            proof = binding.proof(player.method_5667(), player.method_7334().getName(),
                    connection, now / 1000);
        } catch (IllegalArgumentException bad) {
            source.method_9213(class_2561.method_43470(
                    "Chat choices are not available right now."));
            return 0;
        }

        MinecraftServer server = source.method_9211();
        UUID who = player.method_5667();
        try {
            WORKER.execute(() -> {
                // ask catches every Exception, so the task always produces a message.
                class_2561 answer = ask(binding, proof, name, mode);
                server.execute(() -> {
                    // Looked up again on the server thread; the answer is dropped if the player is
                    // gone or the connection string differs.
                    class_3222 still = server.method_3760().method_14602(who);
                    if (still != null && ServerSide.connectionContext(still).equals(connection)) {
                        still.method_43496(answer);
                    }
                });
            });
        } catch (RejectedExecutionException rejected) {
            // Reached when the one thread is busy and 32 tasks already wait.
            source.method_9213(class_2561.method_43470("Busy, try again in a moment."));
            return 0;
        }
        return 1;
    }

    /** The round trip for the chat filter, rendered into the message the player
     *  gets. */
    static class_2561 ask(IdentityBinding binding, String proof, String name, Mode mode) {
        // Runs on the worker. refresh blocks this thread on a request and keeps the last table if
        // it fails, so the lookup below still works on older data.
        try {
            // A fresh table, so a server added or renamed lately is found.
            CommunityServers.refresh();
            // origin stays null for a bare /chat, and no name check runs; every change mode comes
            // with a name.
            String origin = null;
            if (name != null) {
                // The typed name is lowercased before matching, so "Lobby" finds "lobby".
                origin = CommunityServers.instance(name);
                if (origin == null) {
                    // An unknown name is answered locally, before any token request.
                    return unknown(name);
                }
                // Hiding this server's own chat is refused by comparing instances, not names.
                if (origin.equals(binding.instance())) {
                    return class_2561.method_43470("That is this server. /chat "
                            + name + " is for hiding another server's chat here.")
                            .method_27692(class_124.field_1054);
                }
            }

            JsonObject session = new JsonObject();
            session.addProperty("proof", proof);
            JsonObject token = NativeHttp.request(
                    URI.create(binding.hub() + "/v2/chat/session"), "", session);
            String bearer = token.get("token").getAsString();

            JsonObject state;
            // LIST reads with no body, while a change sends origin and wire mode. Both replies are
            // read the same way below, as a filters array.
            if (mode == Mode.LIST) {
                state = NativeHttp.request(
                        URI.create(binding.hub() + "/v2/chat/filters"), bearer, null);
            } else {
                JsonObject body = new JsonObject();
                body.addProperty("origin", origin);
                body.addProperty("mode", mode.wire);
                state = NativeHttp.request(
                        URI.create(binding.hub() + "/v2/chat/filters"), bearer, body);
            }

            // What this player hides, from the one answer that lists every
            // filter of theirs.
            Map<String, Boolean> hidden = new HashMap<>();
            // A reply without a filters array throws here and ends in the general message.
            for (JsonElement row : state.getAsJsonArray("filters")) {
                JsonObject filter = row.getAsJsonObject();
                // Keyed by instance: true means forever and false means until the player leaves.
                // An instance listed twice keeps its last row.
                hidden.put(filter.get("origin").getAsString(), filter.get("permanent").getAsBoolean());
            }

            // Only LIST reads the map; the change modes answer from the requested mode alone.
            return switch (mode) {
                case OFF -> class_2561.method_43470("You will not see " + name + "'s chat here until you leave. ")
                        .method_27692(class_124.field_1080).method_10852(undo(name));
                case FOREVER -> class_2561.method_43470("You will not see " + name + "'s chat here, also next time. ")
                        .method_27692(class_124.field_1080).method_10852(undo(name));
                case ON -> class_2561.method_43470("You see " + name + "'s chat here again.")
                        .method_27692(class_124.field_1060);
                // hidden.get(origin) is null for a shown server, and one() reads null as shown.
                case LIST -> name == null
                        ? list(hidden)
                        : one(name, hidden.get(origin));
            };
        } catch (NativeHttp.Refused refused) {
            String reason = switch (refused.status) {
                // 404 and 409 get specific hints; any other status gets the general one.
                case 404 -> "This community's hub is too old for /chat. Its operator can update WaveChat.";
                case 409 -> "You are hiding too many servers already. Turn one back on with /chat <server> on.";
                default -> "Chat choices are not available right now. Try again in a minute.";
            };
            return class_2561.method_43470(reason).method_27692(class_124.field_1061);
        } catch (Exception unreachable) {
            return class_2561.method_43470("Chat choices are not available right now. Try again in a minute.")
                    .method_27692(class_124.field_1061);
        }
    }

    private static class_2561 unknown(String name) {
        List<String> others = CommunityServers.others();
        // With no other server in the table, an unknown name gets this note instead of an empty
        // list.
        if (others.isEmpty()) {
            return class_2561.method_43470("There is no other server in this community yet.")
                    .method_27692(class_124.field_1054);
        }
        return class_2561.method_43470("There is no server called " + name
                + ". The others are: " + String.join(", ", others) + ".")
                .method_27692(class_124.field_1054);
    }

    /** The answer to "/chat <name>": the state of this one server. A shown
     *  server gets a button to hide it, a hidden one the undo button. */
    private static class_2561 one(String name, Boolean permanent) {
        // null means shown; the hide button always offers "off" (until leaving), never "forever".
        if (permanent == null) {
            return class_2561.method_43470("You see " + name + "'s chat here. ")
                    .method_27692(class_124.field_1080)
                    .method_10852(button("[hide]", "/chat " + name + " off", "Until you leave"));
        }
        // true reads "for good" and false reads "until you leave", both followed by the show-again
        // button.
        return class_2561.method_43470("You are hiding " + name + "'s chat"
                + (permanent ? " for good. " : " until you leave. "))
                .method_27692(class_124.field_1080).method_10852(undo(name));
    }

    /** The answer to a bare "/chat": every other server with its state and a
     *  button to change it. */
    private static class_2561 list(Map<String, Boolean> hidden) {
        // Names come from others() in alphabetical order. For example, hidden {abc: false} with
        // lobby at instance abc gives the line "lobby  hidden until you leave [show again]".
        List<String> others = CommunityServers.others();
        if (others.isEmpty()) {
            return class_2561.method_43470("There is no other server in this community yet.")
                    .method_27692(class_124.field_1080);
        }
        class_5250 out = class_2561.method_43470("Chat from the other servers:")
                .method_27692(class_124.field_1080);
        for (String name : others) {
            // Each name is mapped back to its instance, because the filter map is keyed by
            // instance.
            Boolean permanent = hidden.get(CommunityServers.instance(name));
            out.method_10852(class_2561.method_43470("\n  " + name + "  ")
                    .method_27692(class_124.field_1068));
            if (permanent == null) {
                out.method_10852(class_2561.method_43470("shown ").method_27692(class_124.field_1060))
                        .method_10852(button("[hide]", "/chat " + name + " off", "Until you leave"));
            } else {
                out.method_10852(class_2561.method_43470(permanent ? "hidden for good "
                        : "hidden until you leave ").method_27692(class_124.field_1063))
                        .method_10852(undo(name));
            }
        }
        // One line per other server, each with exactly one button.
        return out;
    }

    /** A button that turns a hidden server back on. */
    private static class_2561 undo(String name) {
        // The hover text repeats the command the button runs.
        return button("[show again]", "/chat " + name + " on", "/chat " + name + " on");
    }

    private static class_5250 button(String label, String command, String hover) {
        // The click action carries the full command, such as "/chat lobby on", so clicking goes
        // back through /chat and its throttle.
        return class_2561.method_43470(label).method_27694(style -> style
                .method_10977(class_124.field_1075)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470(hover))));
    }
}
