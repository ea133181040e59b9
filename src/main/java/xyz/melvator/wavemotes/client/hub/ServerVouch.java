package xyz.melvator.wavemotes.client.hub;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.server.TokenGrant;
import xyz.melvator.wavemotes.server.TokenRequest;

/**
 * Asks the server to sign a token for the current account.
 *
 * <p>The whole feature is one round trip and a short, bounded wait. If the server answers inside
 * that wait the caller gets a token; if it does not, the caller gets null.
 */
@Environment(EnvType.CLIENT)
public final class ServerVouch {
  private static final long WAIT_MILLIS = 1_500L;
  /**
   * A token is presented for at most 120 s minus this margin, so for 105 s after it arrives.
   */
  private static final long SAFETY_MILLIS = 15_000L;

  /** A token we were handed and have not yet spent, or null. */
  private static volatile String token;

  /** When {@link #token} stops being worth presenting. */
  private static volatile long goodUntil;

  /** Set when the current request has heard back, so the waiter stops early. */
  private static volatile boolean answered;

  /** True until a reply shows the server would sign nothing. */
  private static volatile boolean signs = true;

  /** The thread waiting for that reply. */
  private static volatile Thread waiting;

  private ServerVouch() {}

  /** Registers the token receiver and clears the token on disconnect. */
  public static void register() {
    ClientPlayNetworking.registerGlobalReceiver(TokenGrant.TYPE, (payload, context) -> {
      String granted = payload.token();

      answered = true;
      if (granted == null || granted.isBlank()) {
        // An empty reply is the server refusing to sign.
        signs = false;
        token = null;
      } else {
        signs = true;
        token = granted;
        goodUntil = System.currentTimeMillis() + 120_000L - SAFETY_MILLIS;
      }

      // Wakes obtain early once a reply has been recorded.
      Thread sleeper = waiting;
      if (sleeper != null) LockSupport.unpark(sleeper);
    });

    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> forget());
  }

  /** A token must never outlive the connection that earned it. */
  public static void forget() {
    token = null;
    goodUntil = 0L;
    answered = false;
    signs = true;
  }

  /** Takes the token for one lookup, and spends it. */
  public static String obtain() {
    long now = System.currentTimeMillis();

    String have = token;
    // A cached token is handed out once and then cleared.
    if (have != null && now < goodUntil) {
      token = null;
      return have;
    }

    // After a refusal, no request is sent until forget or a later non-empty grant resets signs.
    if (!signs) return null;
    if (!ClientPlayNetworking.canSend(TokenRequest.TYPE)) return null;

    // Published before sending, so a fast reply can still unpark this thread.
    waiting = Thread.currentThread();
    try {
      answered = false;
      ClientPlayNetworking.send(new TokenRequest());

      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WAIT_MILLIS);
      // Blocks the caller for up to 1.5 s. The loop absorbs early returns from parkNanos.
      while (!answered && System.nanoTime() < deadline) {
        LockSupport.parkNanos(deadline - System.nanoTime());
      }
    } catch (Exception bad) {
      // The lookup carries on without a token.
      WaveMotes.LOGGER.debug("[WaveChat] could not ask the server to vouch: {}", bad.toString());
      return null;
    } finally {
      waiting = null;
    }

    // Null if the wait timed out or the server refused.
    String got = token;
    if (got == null) return null;
    token = null;
    return got;
  }

  /** Whether the server still looks as though it might answer. */
  public static boolean serverSigns() {
    return signs;
  }
}
