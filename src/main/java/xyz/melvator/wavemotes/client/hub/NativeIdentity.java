/*
 * Binds a native chat session to the player's current game connection and keeps it in step with
 * that connection. Fabric join and disconnect events reset a shared NativeLifecycle, and server
 * payloads announce, grant, acknowledge or deliver native data. An end-of-tick handler drives
 * verification, identity requests, ready pings and view refreshes. The handlers share one volatile
 * State built on a lifecycle lease, and each re-checks that this State is still active and still
 * matches the client before acting. Blocking NativeConnection calls run on a single worker thread
 * and post their results back with client.execute, and verify must succeed before request sends an
 * IdentityRequest.
 */
package xyz.melvator.wavemotes.client.hub;

import com.google.gson.JsonParser;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.chat.NativeChatProjection;
import xyz.melvator.wavemotes.client.chat.NativeChatScreen;
import xyz.melvator.wavemotes.server.IdentityAnnouncement;
import xyz.melvator.wavemotes.server.IdentityGrant;
import xyz.melvator.wavemotes.server.IdentityRequest;
import xyz.melvator.wavemotes.server.NativeDelivery;
import xyz.melvator.wavemotes.server.NativeEnvelope;
import xyz.melvator.wavemotes.server.NativeReady;

/** Owns native wiring to the current player-owned game connection. */
@Environment(EnvType.CLIENT)
public final class NativeIdentity implements ClientModInitializer {
  /**
   * One thread with a four-slot queue serializes blocking connection calls; a further task is
   * rejected, which submit reports as false. The queue is cleared whenever State changes, so tasks
   * queued for an old lease do not run, though a task already running still finishes.
   */
  private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
      1,
      1,
      0L,
      TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(4),
      task -> {
        Thread thread = new Thread(task, "wavechat-native-identity");
        thread.setDaemon(true);
        return thread;
      });
  /**
   * Null while no lease is live; the public accessors may read it from other threads.
   */
  private static volatile State active;
  private static final NativeLifecycle OWNER = new NativeLifecycle();

  @Override
  public void onInitializeClient() {
    ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> dispatcher.register(
        ClientCommandManager.literal("w4vechat").executes(context -> {
          var client = class_310.method_1551();
          client.execute(() -> client.method_1507(new NativeChatScreen()));
          return 1;
        })));
    // Records this handler as the joined network, so a later disconnect from an older handler is
    // ignored.
    ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
      forget();
      OWNER.joined(handler);
    });
    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
      if (OWNER.disconnected(handler)) {
        active = null;
        WORKER.getQueue().clear();
        NativeChatProjection.clear();
      }
    });
    ClientPlayNetworking.registerGlobalReceiver(
        NativeDelivery.TYPE,
        (payload, context) -> {
          // Captured on the receiving thread so the queued task can drop the payload if field_1724
          // changed before it ran.
          Object sender = context.player();
          context.client().execute(() -> {
            State state = active;
            if (state == null
                || context.client().field_1724 != sender
                || !state.matches(context.client())
                || !state.nativeChat.viewReady()) {
              return;
            }
            try {
              // Parsing is tied to this session's community, instance and connection context; any
              // RuntimeException, including from getAsJsonObject on non-object JSON, drops the
              // payload.
              NativeEnvelope envelope = NativeEnvelope.parse(
                  JsonParser.parseString(payload.json()).getAsJsonObject(),
                  state.nativeChat.community(),
                  state.nativeChat.instance(),
                  state.nativeChat.connectionContext());
              NativeChatProjection.accept(state.nativeChat, envelope.message());
            } catch (RuntimeException ignored) {
              // Malformed or stale native text never enters retained peer text.
            }
          });
        });
    ClientPlayNetworking.registerGlobalReceiver(
        NativeReady.TYPE,
        (payload, context) -> {
          Object sender = context.player();
          context.client().execute(() -> {
            State state = active;
            if (state == null
                || context.client().field_1724 != sender
                || !state.matches(context.client())) {
              return;
            }
            // The echoed context must be exactly 32 lowercase hex characters and equal the local
            // one; any mismatch clears the acknowledgement, so rendererReady turns false at once.
            if (!state.nativeChat.viewReady()
                || !payload.connection().matches("[0-9a-f]{32}")
                || !payload.connection().equals(state.nativeChat.connectionContext())) {
              state.acknowledgedContext = "";
              state.acknowledgedUntil = 0L;
              return;
            }
            state.acknowledgedContext = payload.connection();
            // The tick sends NativeReady every two seconds, so a server that keeps echoing renews
            // this five-second window before it lapses.
            state.acknowledgedUntil = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
          });
        });
    ClientPlayNetworking.registerGlobalReceiver(
        IdentityAnnouncement.TYPE,
        (payload, context) -> {
          Object sender = context.player();
          context.client().execute(() -> {
            var client = context.client();
            if (client.field_1724 == null || client.field_1724 != sender
                || client.method_1562() == null) {
              return;
            }
            // Old state is dropped before announce runs, so if announce throws, no earlier session
            // stays active.
            active = null;
            NativeChatProjection.clear();
            WORKER.getQueue().clear();
            State state;
            try {
              // Throws when the same network reports a different account pair, which leaves the
              // lifecycle quarantined.
              state = new State(OWNER.announce(
                  client.method_1562(),
                  client.field_1724,
                  client.method_1548().method_44717(),
                  client.field_1724.method_5667(),
                  payload.json()));
            } catch (RuntimeException invalid) {
              WaveMotes.LOGGER.info("[WaveChat] native discovery was rejected");
              return;
            }
            active = state;
            verify(client, state);
          });
        });
    ClientPlayNetworking.registerGlobalReceiver(
        IdentityGrant.TYPE,
        (payload, context) -> {
          Object sender = context.player();
          context.client().execute(() -> {
            var client = context.client();
            State state = active;
            // Only a grant answering a pending request is used; unsolicited or duplicate grants
            // are ignored.
            if (state == null || !state.pending
                || client.field_1724 != sender
                || !state.matches(client)) {
              return;
            }
            state.pending = false;
            // Any grant, even one with an empty proof, spaces the next request 30 seconds out
            // instead of the 5 that request sets.
            state.nextRequest = System.currentTimeMillis() + 30_000L;
            if (payload.proof().isEmpty()) {
              return;
            }
            submit(() -> {
              try {
                // A failure is only logged; pending is already false, so the tick can request
                // again once nextRequest passes.
                state.nativeChat.exchange(payload.proof());
              } catch (Exception unavailable) {
                WaveMotes.LOGGER.info("[WaveChat] native player session is unavailable");
              }
            });
          });
        });
    ClientTickEvents.END_CLIENT_TICK.register(client -> {
      // Null when nothing is owned, the network or account changed, or there is no player; a
      // changed player object yields a new lease.
      var observed = OWNER.observe(
          client.method_1562(),
          client.field_1724,
          client.method_1548().method_44717(),
          client.field_1724 == null ? null : client.field_1724.method_5667());
      if (observed == null) {
        if (active != null) {
          active = null;
          WORKER.getQueue().clear();
        }
        NativeChatProjection.clear();
        return;
      }
      State state = active;
      // A new lease brings a new connection, so a fresh State starts with zeroed timers and every
      // timed step is due at once.
      if (state == null || state.lease != observed) {
        active = state = new State(observed);
        WORKER.getQueue().clear();
      }
      // Lets the completion clear syncing only for this State, not a successor.
      var expected = state;
      NativeChatProjection.synchronize(state.nativeChat);
      // Sends an empty context until the view is ready.
      if (System.currentTimeMillis() >= state.nextReady
          && ClientPlayNetworking.canSend(NativeReady.TYPE)) {
        state.nextReady = System.currentTimeMillis() + 2_000L;
        ClientPlayNetworking.send(new NativeReady(state.nativeChat.viewReady()
            ? state.nativeChat.connectionContext()
            : ""));
      }
      if (!state.verified && !state.verifying && System.currentTimeMillis() >= state.nextVerify) {
        verify(client, state);
      }
      // Example: a request sent at t=0 is abandoned after t=3000, and request may send again from
      // t=5000.
      if (state.pending && System.currentTimeMillis() > state.deadline) {
        state.pending = false;
      }
      if (state.verified && state.nativeChat.needsRefresh()) {
        request(client, state);
      }
      // At most one refreshView in flight, every three seconds; a rejected submit clears syncing
      // directly.
      if (state.nativeChat.ready()
          && !state.syncing
          && System.currentTimeMillis() >= state.nextSync) {
        state.syncing = true;
        state.nextSync = System.currentTimeMillis() + 3_000L;
        if (!submit(() -> {
          try {
            expected.nativeChat.refreshView();
          } catch (Exception ignored) {
            // Retried on the next sync turn.
          } finally {
            client.execute(() -> {
              if (active == expected) {
                expected.syncing = false;
              }
            });
          }
        })) {
          expected.syncing = false;
        }
      }
    });
  }

  /**
   * Pushes nextVerify 30 seconds ahead and runs verify on the worker. Success, back on the client
   * thread, marks the State verified and requests an identity. Success or failure, the finally
   * clears verifying and publishes services, but only if the State is still active and matching.
   * If the queue is full, verifying is reset so the tick retries later.
   */
  private static void verify(class_310 client, State state) {
    state.verifying = true;
    state.nextVerify = System.currentTimeMillis() + 30_000L;
    if (!submit(() -> {
      try {
        state.nativeChat.verify();
        client.execute(() -> {
          if (active != state || !state.matches(client)) {
            return;
          }
          state.verified = true;
          request(client, state);
        });
      } catch (Exception unavailable) {
        WaveMotes.LOGGER.info("[WaveChat] native chat discovery is unavailable");
      } finally {
        client.execute(() -> {
          if (active == state && state.matches(client)) {
            state.verifying = false;
            OWNER.acceptServices(state.lease);
            Hubs.servicesChanged();
          }
        });
      }
    })) {
      state.verifying = false;
    }
  }

  /**
   * Sends at most one request at a time and arms the three-second deadline that the tick enforces.
   */
  private static void request(class_310 client, State state) {
    long now = System.currentTimeMillis();
    if (active != state
        || !state.matches(client)
        || state.pending
        || now < state.nextRequest
        || !ClientPlayNetworking.canSend(IdentityRequest.TYPE)) {
      return;
    }
    state.pending = true;
    state.deadline = now + 3_000L;
    state.nextRequest = now + 5_000L;
    ClientPlayNetworking.send(new IdentityRequest());
  }

  /**
   * Turns a full queue into false so callers can reset their in-progress flag.
   */
  private static boolean submit(Runnable task) {
    try {
      WORKER.execute(task);
      return true;
    } catch (RejectedExecutionException busy) {
      return false;
    }
  }

  public static NativeConnection connection() {
    State state = active;
    return state != null
        && state.matches(class_310.method_1551())
        && state.nativeChat.ready()
        ? state.nativeChat
        : null;
  }

  public static boolean announced() {
    return OWNER.owned();
  }

  public static Hub services() {
    var client = class_310.method_1551();
    return OWNER.services(
        client.method_1562(),
        client.field_1724,
        client.method_1548().method_44717(),
        client.field_1724 == null ? null : client.field_1724.method_5667());
  }

  /**
   * True only while the server echoed this exact connection context within the last five seconds.
   */
  public static boolean rendererReady() {
    State state = active;
    return state != null
        && state.matches(class_310.method_1551())
        && state.nativeChat.viewReady()
        && state.acknowledgedUntil > System.nanoTime()
        && state.acknowledgedContext.equals(state.nativeChat.connectionContext());
  }

  public static void forget() {
    active = null;
    OWNER.forget();
    WORKER.getQueue().clear();
    NativeChatProjection.clear();
  }

  @Environment(EnvType.CLIENT)
  private static final class State {
    final NativeConnection nativeChat;
    final NativeLifecycle.Lease lease;
    boolean verified;
    boolean verifying;
    boolean pending;
    boolean syncing;
    long nextRequest;
    long deadline;
    long nextVerify;
    long nextSync;
    long nextReady;
    long acknowledgedUntil;
    String acknowledgedContext = "";

    State(NativeLifecycle.Lease lease) {
      this.lease = lease;
      this.nativeChat = lease.nativeChat();
    }

    /**
     * The lease must still be the lifecycle's current one, and the client's network, player and
     * UUIDs must equal it now; a null field_1724 returns false before method_5667 is reached.
     */
    boolean matches(class_310 client) {
      return OWNER.current() == lease
          && client.field_1724 != null
          && lease.matches(
              client.method_1562(),
              client.field_1724,
              client.method_1548().method_44717(),
              client.field_1724.method_5667());
    }
  }
}
