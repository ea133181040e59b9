/*
 * Connects the game server to the hub relay across two threads. A dedicated worker runs
 * NativeRelay.tick about once a second and reaches game state only through onGame, which hands a
 * task to the server thread and waits up to three seconds. A separate single-thread executor sends
 * chat captures and leaves to the hub, so publish and left return without waiting for it. The
 * shared closed flag stops both paths; a journal failure ends the worker, while other errors only
 * delay the next tick.
 */
package xyz.melvator.wavemotes.server;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import xyz.melvator.wavemotes.WaveMotes;

/** Runs the hub relay on a worker thread and applies audiences on the server thread. */
public final class NativeServerRelay implements AutoCloseable {
    private final MinecraftServer server;
    private final NativeTransport transport;
    private final Thread worker;
    private volatile boolean closed;
    /**
     * One daemon worker thread with room for 256 queued calls; daemon threads do not keep the JVM
     * alive.
     */
    private final ThreadPoolExecutor outgoing = new ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256), task -> {
                Thread thread = new Thread(task, "wavechat-native-publish");
                thread.setDaemon(true);
                return thread;
            });
    private volatile long lastDrop;

    public NativeServerRelay(MinecraftServer server, IdentityBinding binding, Path journalPath) {
        this.server = server;
        this.transport = new NativeTransport(binding);
        // The worker starts inside the constructor, so the relay is live as soon as construction
        // returns.
        this.worker = new Thread(() -> run(binding, journalPath), "wavechat-native-relay");
        this.worker.setDaemon(true);
        worker.start();
    }

    /**
     * Throws TimeoutException when the server thread has not run the task within three seconds;
     * the final cancel marks the future done, so a late task sees isDone and skips its action.
     */
    private <T> T onGame(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        server.execute(() -> {
            // After close, queued tasks cancel themselves, which makes get throw
            // CancellationException on the worker.
            if (closed || result.isDone()) {
                result.cancel(false);
                return;
            }
            try {
                result.complete(action.call());
            } catch (Exception error) {
                result.completeExceptionally(error);
            }
        });
        try {
            return result.get(3, TimeUnit.SECONDS);
        } finally {
            result.cancel(false);
        }
    }

    private void run(IdentityBinding binding, Path path) {
        // try-with-resources closes the journal however the loop ends, and the finally block
        // closes the transport as well.
        try (NativeDispatchJournal journal = new NativeDispatchJournal(
                path, binding.hub(), binding.community(), binding.instance())) {
            NativeRelay.Transport network = new NativeRelay.Transport() {
                @Override public List<NativeTransport.Delivery> claim(Map<UUID, String> roster) throws Exception {
                    return transport.claim(roster);
                }

                @Override public List<UUID> validate(NativeTransport.Delivery delivery, Map<UUID, String> roster)
                        throws Exception {
                    return transport.validate(delivery, roster);
                }

                @Override public void receipt(NativeTransport.Delivery delivery) throws Exception { transport.receipt(delivery); }
            };
            NativeRelay.Game game = new NativeRelay.Game() {
                @Override public Map<UUID, String> roster() throws Exception {
                    return onGame(() -> {
                        HashMap<UUID, String> roster = new HashMap<>();
                        // Only players whose connection context is 32 lowercase hex digits enter
                        // the roster; the others receive nothing from the relay.
                        for (class_3222 player : server.method_3760().method_14571()) {
                            String context = ServerSide.connectionContext(player);
                            if (context.matches("[0-9a-f]{32}")) {
                                roster.put(player.method_5667(), context);
                            }
                        }
                        return Map.copyOf(roster);
                    });
                }

                @Override public void dispatch(NativeTransport.Delivery delivery, List<UUID> allowed) throws Exception {
                    CommunityServers.ensure(delivery.payload().origin());
                    onGame(() -> {
                        class_2561 line = plainLine(delivery);
                        for (UUID id : allowed) {
                            // Close and expiry are checked again per player because this task may
                            // run up to three seconds after NativeRelay checked them; breaking
                            // leaves the rest of the list unsent.
                            if (closed || delivery.expires() <= System.currentTimeMillis() / 1000L) break;
                            class_3222 player = server.method_3760().method_14602(id);
                            // The player must still be online with the same context the delivery
                            // was frozen for; otherwise the player is skipped.
                            if (player != null && Objects.equals(delivery.contexts().get(id),
                                    ServerSide.connectionContext(player))) {
                                // Clients with the native renderer get the full message in a JSON
                                // envelope; others get a plain chat line, or nothing when
                                // plainLine returns null.
                                if (ServerSide.nativeRendererReady(player)) {
                                    JsonObject envelope = new JsonObject();
                                    envelope.addProperty("protocol", 2);
                                    envelope.addProperty("instance", binding.instance());
                                    envelope.addProperty("connection", delivery.contexts().get(id));
                                    envelope.addProperty("kind", delivery.kind());
                                    envelope.add("message", delivery.payload().toJson());
                                    ServerPlayNetworking.send(player, new NativeDelivery(envelope.toString()));
                                } else if (line != null) {
                                    player.method_43496(line);
                                }
                            }
                        }
                        return null;
                    });
                }
            };
            NativeRelay relay = new NativeRelay(network, game, journal);
            long lastWarning = 0L;
            while (!closed) {
                try {
                    relay.tick();
                } catch (NativeRelay.JournalFailure fatal) {
                    throw fatal;
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception unavailable) {
                    long now = System.nanoTime();
                    // The first failure always warns, then at most one warning per 60 seconds
                    // while the hub keeps failing.
                    if (lastWarning == 0L || now - lastWarning > TimeUnit.SECONDS.toNanos(60)) {
                        WaveMotes.LOGGER.warn(
                                "[WaveChat] native relay is waiting for a valid hub response; no unvalidated audience is sent");
                        lastWarning = now;
                    }
                }
                if (!closed) {
                    // An interrupt from close during this sleep throws InterruptedException to the
                    // outer handler, ending the loop at once.
                    Thread.sleep(1_000L);
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception blocked) {
            WaveMotes.LOGGER.error(
                    "[WaveChat] native relay stopped: preserve the dispatch journal; stop the companion and run NativeDispatchDoctor inspect. Never delete the journal or its .lock to recover");
        } finally {
            transport.close();
        }
    }

    private static class_2561 plainLine(NativeTransport.Delivery delivery) {
        NativeMessage message = delivery.payload();
        // Deleted messages and reaction or deletion events have no text fallback, so clients
        // without the renderer see nothing for them.
        if (message.deleted() || delivery.kind().equals("reaction") || delivery.kind().equals("deleted")) return null;
        String origin = CommunityServers.name(message.origin());
        return class_2561.method_43470("[" + origin + "] ")
                .method_27692(class_124.field_1063)
                .method_10852(class_2561.method_43470(message.name()).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(delivery.kind().equals("edited") ? " (edited): " : ": ")
                        .method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(message.body()).method_27692(class_124.field_1068));
    }

    public void publish(UUID player, String name, String connection, String channel, String text) {
        // Closed relays, blank text and text over 8000 chars are dropped without any warning.
        if (closed || text.isBlank() || text.length() > 8000) {
            return;
        }
        // The nonce is 32 lowercase hex digits from a random UUID, made once per call before
        // queueing.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        submit(() -> transport.capture(player, name, connection, channel, text, nonce));
    }

    public void left(UUID player, String connection) {
        // Leaves go out only for a 32-hex connection; a null or malformed one is ignored silently.
        if (!closed && connection != null && connection.matches("[0-9a-f]{32}")) {
            submit(() -> transport.left(player, connection));
        }
    }

    /** Runs a hub call off the game thread; a full queue or a failed call only logs a rate-limited warning. */
    private void submit(Call call) {
        try {
            outgoing.execute(() -> {
                try {
                    call.run();
                } catch (Exception unavailable) {
                    warnDropped();
                }
            });
        } catch (RejectedExecutionException full) {
            warnDropped();
        }
    }

    private void warnDropped() {
        long now = System.nanoTime();
        // The first drop always logs, then at most one per 60 seconds; lastDrop is volatile
        // because both the publish thread and callers of submit reach this method.
        if (lastDrop == 0L || now - lastDrop > TimeUnit.SECONDS.toNanos(60)) {
            lastDrop = now;
            WaveMotes.LOGGER.warn(
                    "[WaveChat] the hub did not take a chat line or a leave; the other servers may miss it");
        }
    }

    @Override public void close() {
        // closed is set first so game-thread tasks and the loop see it; the interrupt then wakes
        // the worker from its sleep or its three-second wait.
        closed = true;
        outgoing.shutdown();
        transport.close();
        worker.interrupt();
    }

    /** False once closed or after the worker has stopped. */
    public boolean running() {
        return !closed && worker.isAlive();
    }

    private interface Call { void run() throws Exception; }
}
