/*
 * Adds /link, /link <code> and /unlink, and runs each on a background worker that talks to the
 * hub. start checks the caller and throttles repeats per player. It then builds a proof from the
 * IdentityBinding for the player's current connection and second, and queues ask. ask trades the
 * proof for a bearer token, makes one more request for the chosen action, and turns the JSON reply
 * or a refusal status into a chat message. That message goes back on the server thread and is
 * shown only to the same player on the same connection.
 */
package xyz.melvator.wavemotes.server;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.net.URI;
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
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * /link (link code for Discord) and /unlink (remove it).
 *
 * <p>The server does not send a bare uuid or name to the hub. It sends a proof
 * bound to this player's connection (see {@link IdentityBinding}).
 *
 * <p>/link never applies by itself: it answers with a code that has to be
 * entered in Discord.
 */
public final class AccountLinkCommands {
    private AccountLinkCommands() {}

    /** Which command was run. */
    private enum Action { CODE, CONFIRM, UNLINK }

    /** Calls to the hub never run on the server thread. The queue is small and
     *  anything past it is rejected instead of growing. */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), task -> {
                Thread thread = new Thread(task, "wavechat-account-link");
                // Daemon, so a queued or running hub call does not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            });

    /** The last command per player, in ms. */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();
    /**
     * A second command from one player within 2,000 ms of the last accepted one is dropped. For
     * example, runs at 10,000 ms and 11,500 ms: the second returns 0 with no message.
     */
    private static final long GAP_MILLIS = 2_000;

    /** Registered on every server, so /link explains itself where linking is
     *  not set up. */
    public static void register() {
        // The registry and environment arguments are ignored, so both commands exist in every
        // environment the callback reports.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(class_2170.method_9247("link")
                    // /link asks for a code...
                    .executes(ctx -> start(ctx.getSource(), Action.CODE, null))
                    // ...and /link <code> confirms one. No suggestions are
                    // offered for the code.
                    .then(class_2170.method_9244("code", StringArgumentType.greedyString())
                            .executes(ctx -> start(ctx.getSource(), Action.CONFIRM,
                                    StringArgumentType.getString(ctx, "code")))));
            dispatcher.register(class_2170.method_9247("unlink")
                    .executes(ctx -> start(ctx.getSource(), Action.UNLINK, null)));
        });
    }

    /**
     * Runs on the thread that executes the command. Returns 1 once the request is queued and 0
     * when it stops early: no player, no binding, throttled, proof refused or worker full. Only
     * the throttled case stops without telling the caller.
     */
    private static int start(class_2168 source, Action action, String code) {
        class_3222 player = source.method_44023();
        // A source with no player behind it gets the message, and nothing is sent to the hub.
        if (player == null) {
            source.method_9213(class_2561.method_43470("Only a player can link their own account."));
            return 0;
        }
        IdentityBinding binding = ServerSide.identityBinding();
        // A null binding means linking is not configured here; the command still answers with an
        // explanation.
        if (binding == null) {
            source.method_9213(class_2561.method_43470(
                    "This server's WaveChat is not set up yet, so accounts cannot be linked here."));
            return 0;
        }

        long now = System.currentTimeMillis();
        final Long previous = LAST.get(player.method_5667());
        // Measured from the last accepted command; a throttled attempt returns before the stamp is
        // written, so it does not extend the wait.
        if (previous != null && now - previous < GAP_MILLIS) {
            return 0;
        }
        // Stamped before the proof and the queue, so an attempt that fails later still counts
        // toward the gap.
        LAST.put(player.method_5667(), now);

        // Bound to this connection and to this second.
        String connection = ServerSide.connectionContext(player);
        final String proof;
        try {
            // The time goes in as whole seconds: now = 5,999 ms gives 5.
            proof = binding.proof(player.method_5667(), player.method_7334().getName(),
                    connection, now / 1000);
        } catch (IllegalArgumentException bad) {
            // The stamp in LAST stays, so a retry still has to wait out the gap.
            source.method_9213(class_2561.method_43470("Linking is not available right now."));
            return 0;
        }

        MinecraftServer server = source.method_9211();
        // Only the uuid, the connection string and the proof travel with the task; the worker
        // never touches the player object.
        UUID who = player.method_5667();
        try {
            // Throws RejectedExecutionException once the single thread is busy and 16 tasks
            // already wait, that is, on the 18th outstanding request.
            WORKER.execute(() -> {
                // ask catches Refused and every other Exception, so it returns a message rather
                // than throwing.
                class_2561 answer = ask(binding.hub(), proof, action, code);
                // The player may have logged out or reconnected meanwhile.
                server.execute(() -> {
                    // The player is looked up again by uuid on the server thread.
                    class_3222 still = server.method_3760().method_14602(who);
                    // Both the lookup and an equal connection string must hold; otherwise the
                    // answer is dropped silently.
                    if (still != null && ServerSide.connectionContext(still).equals(connection)) {
                        still.method_43496(answer);
                    }
                });
            });
        } catch (RejectedExecutionException rejected) {
            source.method_9213(class_2561.method_43470("Linking is busy, try again in a moment."));
            return 0;
        }

        // Only the code request gets an immediate note; confirm and unlink stay silent until the
        // hub answers.
        if (action == Action.CODE) {
            source.method_45068(class_2561.method_43470("Getting your link code...")
                    .method_27692(class_124.field_1080));
        }
        return 1;
    }

    /** The two round trips to the hub, turned into the message for the player. */
    static class_2561 ask(String hub, String proof, Action action, String code) {
        // Runs on the worker thread. It first gets a session token from /v2/chat/session with an
        // empty bearer, then calls one link endpoint with that token.
        try {
            JsonObject session = new JsonObject();
            session.addProperty("proof", proof);
            JsonObject token = NativeHttp.request(URI.create(hub + "/v2/chat/session"), "", session);
            // A reply without a token field throws here and falls into the general catch below.
            String bearer = token.get("token").getAsString();

            return switch (action) {
                case CODE -> {
                    JsonObject answer = NativeHttp.request(
                            URI.create(hub + "/v2/link/code"), bearer, new JsonObject());
                    yield codeMessage(answer.get("code").getAsString());
                }
                case CONFIRM -> {
                    JsonObject body = new JsonObject();
                    // A null code becomes an empty string, and spaces at either end are cut, so "
                    // 4K7-29P " is sent as "4K7-29P". The format itself is judged by the hub,
                    // whose 400 maps to the format hint below.
                    body.addProperty("code", code == null ? "" : code.trim());
                    JsonObject link = NativeHttp.request(
                            URI.create(hub + "/v2/link/confirm"), bearer, body);
                    yield class_2561.method_43470("Linked to the Discord account ")
                            .method_10852(class_2561.method_43470(link.get("discord_name").getAsString())
                                    .method_27692(class_124.field_1075))
                            .method_27693(". /unlink undoes it.")
                            .method_27692(class_124.field_1060);
                }
                case UNLINK -> {
                    JsonObject removed = NativeHttp.request(
                            URI.create(hub + "/v2/link/remove"), bearer, new JsonObject());
                    // The hub's removed flag picks between the two texts; unlinking an unlinked
                    // account is not an error.
                    boolean wasLinked = removed.get("removed").getAsBoolean();
                    yield class_2561.method_43470(wasLinked
                            ? "Unlinked. Your Minecraft and Discord accounts are separate again."
                            : "This account is not linked to any Discord account.");
                }
            };
        } catch (NativeHttp.Refused refused) {
            // 400, 403 and 429 get specific hints; any other refusal status, such as 500, gets the
            // general one.
            String reason = switch (refused.status) {
                case 400 -> "A link code is six letters and numbers, like 4K7-29P.";
                case 403 -> "That code is not valid or has expired. Run /link in Discord to get a new one.";
                case 429 -> "Too many wrong codes. Wait a few minutes and try again.";
                default -> "Linking is not available right now. Try again in a minute.";
            };
            return class_2561.method_43470(reason).method_27692(class_124.field_1061);
        } catch (Exception unreachable) {
            return class_2561.method_43470("Linking is not available right now. Try again in a minute.")
                    .method_27692(class_124.field_1061);
        }
    }

    /** The message with a new code. Clicking the code copies it. */
    static class_2561 codeMessage(String code) {
        // The code is styled on its own, so the click action copies just the code and not the
        // surrounding text.
        class_5250 copyable = class_2561.method_43470(code).method_27694(style -> style
                .method_10977(class_124.field_1075)
                .method_10982(true)
                .method_10958(new class_2558(class_2558.class_2559.field_21462, code))
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470("Click to copy"))));
        // "(10 minutes)" is fixed text, not read from the hub reply; the Discord command is
        // spelled out with the same code.
        return class_2561.method_43470("Your link code: ")
                .method_10852(copyable)
                .method_10852(class_2561.method_43470(" (10 minutes)\nIn Discord, run ")
                        .method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470("/link " + code).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" to finish.").method_27692(class_124.field_1080));
    }
}
