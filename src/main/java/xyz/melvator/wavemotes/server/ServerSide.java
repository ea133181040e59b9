/*
 * Wires WaveChat into a Fabric server: init registers payload types, commands, packet receivers
 * and lifecycle, chat and connection listeners, and those listeners share the static state below.
 * SERVER_STARTING reloads config, identity pairing and per-player maps, SERVER_STARTED then may
 * start the native relay, and SERVER_STOPPING closes it. Each joining player gets a connection id
 * that the native-ready handshake, chat capture and identity proofs all check against. Because the
 * player object changes on respawn, per-player entries keep the instance they belong to, compared
 * by identity, and are moved on respawn and dropped on disconnect only when they still name that
 * instance.
 */
package xyz.melvator.wavemotes.server;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageDecoratorEvent;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import xyz.melvator.wavemotes.WaveMotes;

/** Everything WaveChat does on a server running it. */
public final class ServerSide {

    private ServerSide() {
    }

    /**
     * Loaded on each SERVER_STARTING; null until the first start, which is why the listeners check
     * it for null.
     */
    private static ServerConfig config;

    /**
     * Set on SERVER_STARTING; vouchFor treats null as having no upload secret.
     */
    private static Path configDir;

    /**
     * Native identity pairing, or null when none is configured or it failed to load; null disables
     * identity announcements and proofs.
     */
    private static IdentityBinding identity;

    /**
     * Running native relay, or null; created on SERVER_STARTED and closed on start and stop, so
     * listeners copy it to a local before use.
     */
    private static NativeServerRelay nativeRelay;

    /**
     * Players whose client recently confirmed native delivery, keyed by UUID; each entry holds the
     * player instance, the connection id it confirmed and a System.nanoTime deadline.
     */
    private static final Map<UUID, ReadyClient> nativeClients = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of each player's last identity request that passed the throttle, used
     * by identify to enforce MIN_GAP_MILLIS.
     */
    private static final Map<UUID, Long> lastIdentityAsked = new ConcurrentHashMap<>();
    /**
     * Connection id assigned on join, used for a player only when PlatformConnections has no
     * shared id for them.
     */
    private static final Map<UUID, ConnectionContext> connectionContexts = new ConcurrentHashMap<>();

    /**
     * Whether this player's client confirmed, on its current connection and
     * within the last few seconds, that it can take native deliveries.
     */
    public static boolean nativeRendererReady(class_3222 player) {
        // All five checks must hold: an entry exists, it was made for this exact player instance,
        // its five-second window has not passed, it confirmed the connection id the player has
        // now, and the client still accepts native deliveries. A confirmation from before a
        // reconnect fails the connection check even within its window.
        ReadyClient ready = nativeClients.get(player.method_5667());
        return ready != null
                && ready.player() == player
                && ready.until() > System.nanoTime()
                && ready.connection().equals(connectionContext(player))
                && ServerPlayNetworking.canSend(player, NativeDelivery.TYPE);
    }

    /**
     * Prefers the id PlatformConnections shares for the player, then the one stored on join if it
     * belongs to this very instance, and otherwise returns an empty string, which never passes the
     * 32-hex-digit checks elsewhere.
     */
    public static String connectionContext(class_3222 player) {
        String shared = PlatformConnections.current(player);
        if (shared != null) {
            return shared;
        }
        ConnectionContext context = connectionContexts.get(player.method_5667());
        return context != null && context.player() == player ? context.id() : "";
    }

    /**
     * Time in milliseconds of each player's last token request that passed the throttle, used by
     * vouchFor.
     */
    private static final Map<UUID, Long> lastAsked = new ConcurrentHashMap<>();

    /**
     * Shortest gap between two requests from the same player that still
     * get an answer.
     */
    private static final long MIN_GAP_MILLIS = 2000;

    /**
     * Null until the server first starts.
     */
    public static ServerConfig config() {
        return config;
    }

    public static IdentityBinding identityBinding() {
        return identity;
    }

    /**
     * Payload types are registered before the receivers that use them; each receiver hands its
     * work to context.server().execute, so the handlers and the shared state they touch run on the
     * server thread.
     */
    public static void init() {
        HubAnnouncement.register();
        TokenRequest.register();
        TokenGrant.register();
        IdentityRequest.register();
        IdentityGrant.register();
        IdentityAnnouncement.register();
        NativeReady.register();
        NativeDelivery.register();
        AccountLinkCommands.register();
        ChatFilterCommands.register();
        ServerPlayNetworking.registerGlobalReceiver(NativeReady.TYPE, (payload, context) -> context.server().execute(() -> {
            class_3222 player = context.player();
            // The client must echo the connection id this server holds for it, written as 32
            // lowercase hex digits, and a relay must be running; otherwise the request is refused.
            boolean accepted = nativeRelay != null
                    && nativeRelay.running()
                    && payload.connection().matches("[0-9a-f]{32}")
                    && payload.connection().equals(connectionContext(player));
            if (accepted) {
                // Readiness lasts five seconds from now, so the client has to repeat the handshake
                // to stay eligible for native delivery.
                nativeClients.put(player.method_5667(), new ReadyClient(
                        player, payload.connection(), System.nanoTime() + TimeUnit.SECONDS.toNanos(5)));
            } else {
                // On refusal, an existing entry is dropped only if it was made for this same
                // player instance.
                nativeClients.computeIfPresent(player.method_5667(), (id, ready) -> ready.player() == player ? null : ready);
            }
            // The reply echoes the accepted id, or an empty string on refusal, and is sent only if
            // the client registered the channel.
            if (ServerPlayNetworking.canSend(player, NativeReady.TYPE)) {
                ServerPlayNetworking.send(
                        player, new NativeReady(accepted ? payload.connection() : ""));
            }
        }));
        ServerPlayNetworking.registerGlobalReceiver(IdentityRequest.TYPE, (payload, context) -> context.server().execute(() -> identify(context)));

        ServerPlayNetworking.registerGlobalReceiver(TokenRequest.TYPE, (payload, context) -> context.server().execute(() -> vouchFor(context)));

        // Runs before each start, including a restart in the same process, so everything from the
        // previous run is closed or cleared before the new config is read.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            if (nativeRelay != null) {
                nativeRelay.close();
                nativeRelay = null;
            }
            configDir = FabricLoader.getInstance().getConfigDir().resolve("wavechat");
            config = ServerConfig.load(configDir);
            // Cleared first so a failed load below leaves no pairing from the previous run.
            identity = null;
            CommunityServers.forget();
            lastIdentityAsked.clear();
            connectionContexts.clear();
            nativeClients.clear();
            try {
                identity = IdentityBinding.load(configDir);
                if (identity != null) {
                    WaveMotes.LOGGER.info("[WaveChat] W4VE native identity pairing loaded");
                }
            } catch (Exception invalid) {
                WaveMotes.LOGGER.warn("[WaveChat] W4VE identity pairing is invalid; run w4ve configure wavechat-server");
            }

            UploadToken.forget();

            // Without a secret, clients prove who they are to the hub via
            // Mojang instead.
            if (UploadToken.secret(configDir) == null) {
                if (identity != null) {
                    WaveMotes.LOGGER.info("[WaveChat] native identity is ready; legacy upload signing is configured separately");
                } else {
                    WaveMotes.LOGGER.info("[WaveChat] no upload secret, so clients will prove who they are to the hub " +
                            "the old way (via Mojang). See config/wavechat/upload-secret.txt");
                }
            }

            if (config.checkReplies()) {
                ReplyGuard.forgetAll();
                WaveMotes.LOGGER.info("[WaveChat] quoted replies will be checked against what was actually said");
            }

            if (config.expandShortcodes()) {
                // ServerEmotes.load reads the file only once per process, so a restart does not
                // reload the emotes.
                ServerEmotes.load();
                WaveMotes.LOGGER.info(
                        "[WaveChat] :shortcodes: will be expanded for everyone, up to {} per message. " +
                                "They need the emote font (a resource pack) or they will see empty squares.",
                        config.maxEmotes());
            }

            if (identity != null) {
                WaveMotes.LOGGER.info("[WaveChat] native hub discovery is ready for compatible players");
            } else if (!config.hub().isEmpty()) {
                WaveMotes.LOGGER.info("[WaveChat] telling clients our WaveChat is at {}", config.hub());
            } else {
                WaveMotes.LOGGER.info("[WaveChat] no hub set, so nothing is announced (config/wavechat/wavechat-server.json)");
            }
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // The relay needs both a loaded pairing and the nativeRelay setting.
            if (identity == null || config == null || !config.nativeRelay()) {
                return;
            }
            nativeRelay = new NativeServerRelay(
                    server,
                    identity,
                    configDir.resolve("native-dispatch.log"));
            // Community servers are refreshed on a daemon thread so the server thread is not held
            // up and the thread does not keep the JVM alive at shutdown.
            Thread names = new Thread(CommunityServers::refresh, "wavechat-community-servers");
            names.setDaemon(true);
            names.start();
            WaveMotes.LOGGER.info("[WaveChat] native shared-channel relay enabled (plain chat adapter)");
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (nativeRelay != null) {
                nativeRelay.close();
                nativeRelay = null;
            }
        });

        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            // Read once so the check and the publish below use the same relay even if a stop
            // clears the field meanwhile.
            NativeServerRelay relay = nativeRelay;
            if (relay == null || config == null || config.nativeCaptureChannel().isEmpty() || sender == null) {
                return;
            }
            String connection = connectionContext(sender);
            // Only senders with a well-formed 32-hex-digit connection id are published; the empty
            // id from connectionContext is skipped here.
            if (!connection.matches("[0-9a-f]{32}")) {
                return;
            }
            relay.publish(
                    sender.method_5667(),
                    sender.method_7334().getName(),
                    connection,
                    config.nativeCaptureChannel(),
                    message.method_44862());
        });

        // Rewrites the content of each chat message: a quote of something
        // nobody said is defused, and shortcodes are expanded.
        ServerMessageDecoratorEvent.EVENT.register(ServerMessageDecoratorEvent.CONTENT_PHASE, (player, message) -> {
            if (config == null) {
                return message;
            }
            // plain keeps the message as sent so the final comparison can tell whether anything
            // changed; out collects the rewrites.
            String plain = message.getString();
            String out = plain;
            if (config.checkReplies()) {
                ReplyGuard.Verdict verdict = ReplyGuard.check(out);
                if (verdict == ReplyGuard.Verdict.INVENTED) {
                    out = ReplyGuard.defuse(out);
                    WaveMotes.LOGGER.info(
                            "[WaveChat] {} quoted something nobody said",
                            player == null ? "?" : player.method_7334().getName());
                }
                // The original text is remembered, not the defused one, and a message without a
                // player is recorded under an empty name.
                ReplyGuard.remember(player == null ? "" : player.method_7334().getName(), plain);
            }
            if (config.expandShortcodes()) {
                // Expansion runs after defusing, on the possibly defused text, and stops after
                // maxEmotes shortcodes per message.
                out = ServerEmotes.expand(out, config.maxEmotes());
            }

            // Only build a new text when something changed.
            return plain.equals(out) ? message : class_2561.method_43470(out);
        });

        // The player object is replaced on respawn. Move server-owned
        // per-player facts to the new instance and announce the identity again.
        ServerPlayerEvents.AFTER_RESPAWN.register((previous, replacement, alive) -> {
            // PlatformConnections returns the shared id for the new instance, or null, in which
            // case the previously stored id is kept.
            String shared = PlatformConnections.respawn(previous, replacement);
            connectionContexts.computeIfPresent(previous.method_5667(), (id, context) ->
                    context.player() == previous
                            ? new ConnectionContext(replacement, shared == null ? context.id() : shared)
                            : context);
            // The confirmed connection and readiness deadline carry over unchanged; entries made
            // for another instance are left alone.
            nativeClients.computeIfPresent(previous.method_5667(), (id, ready) -> ready.player() == previous
                    ? new ReadyClient(replacement, ready.connection(), ready.until()) : ready);
            // The identity is announced again to the new instance if its client takes that
            // channel.
            if (identity != null && ServerPlayNetworking.canSend(replacement, IdentityAnnouncement.TYPE)) {
                ServerPlayNetworking.send(replacement, new IdentityAnnouncement(identity.announcement()));
            }
        });

        // Announce on join only: a client that cannot talk to us declines the
        // channel, and say nothing at all if no hub is set.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Without a shared id, a random UUID stripped of its dashes serves as the connection
            // id: 32 lowercase hex digits, the form the native checks require.
            String shared = PlatformConnections.joined(handler.field_14140);
            connectionContexts.put(handler.field_14140.method_5667(), new ConnectionContext(
                    handler.field_14140,
                    shared == null ? UUID.randomUUID().toString().replace("-", "") : shared));
            // The identity announcement goes out whether or not a hub is configured.
            if (identity != null && ServerPlayNetworking.canSend(handler.field_14140, IdentityAnnouncement.TYPE)) {
                ServerPlayNetworking.send(handler.field_14140, new IdentityAnnouncement(identity.announcement()));
            }
            if (config == null || config.hub().isEmpty()) {
                return;
            }
            if (!ServerPlayNetworking.canSend(handler.field_14140, HubAnnouncement.TYPE)) {
                return;
            }
            ServerPlayNetworking.send(handler.field_14140, new HubAnnouncement(config.hub()));
        });

        // Forget the per-player state of a player who leaves.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // The throttle maps are cleared by UUID alone, while the instance-bound maps below are
            // cleared only if they still hold this instance, so a newer connection under the same
            // UUID keeps its entries.
            lastAsked.remove(handler.field_14140.method_5667());
            nativeClients.computeIfPresent(
                    handler.field_14140.method_5667(),
                    (id, ready) -> ready.player() == handler.field_14140 ? null : ready);
            lastIdentityAsked.remove(handler.field_14140.method_5667());
            NativeServerRelay relay = nativeRelay;
            if (relay != null) {
                // Must run before the stored connection context is removed below, since
                // connectionContext would otherwise fall back to the empty string.
                relay.left(handler.field_14140.method_5667(), connectionContext(handler.field_14140));
            }
            connectionContexts.computeIfPresent(
                    handler.field_14140.method_5667(), (id, context) -> context.player() == handler.field_14140 ? null : context);
        });
    }

    /**
     * Answers an identity request with a proof bound to the player's UUID, name, current
     * connection id and the time in seconds, or with an empty grant when no proof can be made.
     */
    private static void identify(ServerPlayNetworking.Context context) {
        class_3222 player = context.player();
        if (player == null || !ServerPlayNetworking.canSend(player, IdentityGrant.TYPE)) {
            return;
        }
        // Without a pairing the empty grant goes out at once, before the throttle.
        if (identity == null) {
            ServerPlayNetworking.send(player, new IdentityGrant(""));
            return;
        }

        long now = System.currentTimeMillis();
        Long previous = lastIdentityAsked.get(player.method_5667());
        // Requests within 2000 ms of the last accepted one get no reply: one at 0 ms is answered,
        // one at 1500 ms is dropped, one at 2100 ms is answered. The time is stored before the
        // proof is attempted, so a failed attempt also starts the gap.
        if (previous != null && now - previous < MIN_GAP_MILLIS) {
            return;
        }
        lastIdentityAsked.put(player.method_5667(), now);

        try {
            String connection = connectionContext(player);
            // An empty id means neither a shared nor a stored connection context exists for this
            // instance.
            if (connection.isEmpty()) {
                ServerPlayNetworking.send(player, new IdentityGrant(""));
                return;
            }
            String proof = identity.proof(
                    player.method_5667(), player.method_7334().getName(), connection, now / 1000);
            ServerPlayNetworking.send(player, new IdentityGrant(proof));
        } catch (IllegalArgumentException invalid) {
            ServerPlayNetworking.send(player, new IdentityGrant(""));
        }
    }

    /**
     * Answers a token request with a token minted from the upload secret, the player's dashless
     * UUID, name and the time in seconds, or with an empty grant when there is no secret.
     */
    private static void vouchFor(ServerPlayNetworking.Context context) {
        class_3222 player = context.player();
        if (player == null) {
            return;
        }

        // configDir is null before the first server start, which counts as having no secret.
        byte[] key = configDir == null ? null : UploadToken.secret(configDir);
        if (key == null) {
            // An empty grant tells the client this server cannot vouch for it.
            ServerPlayNetworking.send(player, new TokenGrant(""));
            return;
        }

        long now = System.currentTimeMillis();
        Long previous = lastAsked.get(player.method_5667());
        // Same 2000 ms throttle as identify but with its own map, so identity and token requests
        // do not limit each other.
        if (previous != null && now - previous < MIN_GAP_MILLIS) {
            return;
        }
        lastAsked.put(player.method_5667(), now);

        String token = UploadToken.mint(
                key, player.method_5667().toString().replace("-", ""), player.method_7334().getName(), now / 1000);
        ServerPlayNetworking.send(player, new TokenGrant(token));
    }

    /**
     * player is held as Object and only compared by identity, so an entry belongs to one player
     * instance; until is a System.nanoTime deadline.
     */
    private record ReadyClient(Object player, String connection, long until) {
    }

    /**
     * Connection id bound to one player instance, compared by identity like ReadyClient.
     */
    private record ConnectionContext(Object player, String id) {
    }
}
