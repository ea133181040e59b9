/*
 * Records, under one lock, which network connection and account pair owns the native session and
 * the single Lease built for it. joined, disconnected and forget reset ownership, and announce
 * installs an owner from a discovery payload with a fresh NativeConnection. observe is polled to
 * confirm the lease or rebuild it when the player object changes. A quarantine flag blocks leases
 * and services after an account change on the same network or a failed connection build, until
 * forget runs.
 */
package xyz.melvator.wavemotes.client.hub;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Tracks which network connection owns the native connection state. */
@Environment(EnvType.CLIENT)
public final class NativeLifecycle {
  /**
   * Maps announcement text and game-account UUID to a new connection; the second constructor lets
   * callers inject it.
   */
  private final BiFunction<String, UUID, NativeConnection> connections;
  private Owner owner;
  private Lease active;
  private Object joinedNetwork;
  private boolean quarantined;
  private Hub services;

  /**
   * Binds one discovery payload to the authenticated player and current connection identity.
   */
  @Environment(EnvType.CLIENT)
  public record Lease(
      NativeConnection nativeChat,
      Object network,
      Object player,
      UUID account,
      UUID gameAccount) {
    /** Verifies the live identities this lease observed while running. */
    public boolean matches(
        Object currentNetwork, Object currentPlayer, UUID currentAccount, UUID currentGameAccount) {
      // Network and player are compared by identity, so a new connection or player object fails
      // even with unchanged UUIDs.
      return network == currentNetwork
          && player == currentPlayer
          && account.equals(currentAccount)
          && gameAccount.equals(currentGameAccount);
    }
  }

  @Environment(EnvType.CLIENT)
  private record Owner(Object network, UUID account, UUID gameAccount, String announcement) {}

  public NativeLifecycle() {
    this(NativeConnection::new);
  }

  public NativeLifecycle(BiFunction<String, UUID, NativeConnection> connections) {
    this.connections = Objects.requireNonNull(connections);
  }

  public synchronized boolean owned() {
    return owner != null;
  }

  public synchronized Lease current() {
    return active;
  }

  /**
   * Only called from synchronized methods; the field is nulled before close, so a throwing close
   * leaves no lease.
   */
  private void closeLease() {
    var previous = active;
    active = null;
    if (previous != null) previous.nativeChat().close();
  }

  public synchronized void forget() {
    closeLease();
    owner = null;
    services = null;
    quarantined = false;
    joinedNetwork = null;
  }

  /** Clears every retained lease before one authenticated Fabric client connection starts. */
  public synchronized void joined(Object network) {
    forget();
    joinedNetwork = Objects.requireNonNull(network);
  }

  /** Clears only the connection whose Fabric disconnect was delivered. */
  public synchronized boolean disconnected(Object network) {
    // Identity check: a disconnect from an older handler after a newer join changes nothing.
    if (joinedNetwork != network) return false;
    forget();
    return true;
  }

  public synchronized Lease announce(
      Object network,
      Object player,
      UUID account,
      UUID gameAccount,
      String announcement) {
    Objects.requireNonNull(network);
    Objects.requireNonNull(player);
    Objects.requireNonNull(account);
    Objects.requireNonNull(gameAccount);
    // A different network simply replaces the owner; a changed account pair on the same network is
    // refused.
    if (owner != null
        && owner.network() == network
        && (!owner.account().equals(account) || !owner.gameAccount().equals(gameAccount))) {
      closeLease();
      quarantined = true;
      throw new IllegalArgumentException("native account change requires a new network connection");
    }
    closeLease();
    services = null;
    owner = new Owner(network, account, gameAccount, announcement);
    joinedNetwork = network;
    // Stays quarantined if constructing the connection fails.
    quarantined = true;
    // If the factory throws, owner is already set and quarantine stays on, so observe and services
    // return null until forget.
    active = new Lease(connections.apply(announcement, gameAccount), network, player, account,
        gameAccount);
    quarantined = false;
    return active;
  }

  public synchronized void acceptServices(Lease lease) {
    // A null services value never overwrites a stored Hub.
    if (active == lease && !quarantined && lease.nativeChat().services() != null) {
      services = lease.nativeChat().services();
    }
  }

  public synchronized Hub services(
      Object network, Object player, UUID account, UUID gameAccount) {
    // A caller with neither network nor player is checked against the joined network; without a
    // player, the game-account check is skipped.
    if (network == null && player == null) network = joinedNetwork;
    return owner == null
        || quarantined
        || owner.network() != network
        || !owner.account().equals(account)
        || (player != null && !owner.gameAccount().equals(gameAccount))
        ? null
        : services;
  }

  public synchronized Lease observe(
      Object network, Object player, UUID account, UUID gameAccount) {
    if (network == null && player == null) network = joinedNetwork;
    if (owner == null) return null;
    if (owner.network() != network) {
      forget();
      return null;
    }
    if (!owner.account().equals(account)
        || (player != null && !owner.gameAccount().equals(gameAccount))) {
      closeLease();
      quarantined = true;
      return null;
    }
    // Without a player there is nothing to bind a lease to.
    if (player == null) {
      closeLease();
      return null;
    }
    // Checked after the identity tests, so a network change still resets quarantine through
    // forget.
    if (quarantined) return null;
    if (active == null
        || !active.matches(network, player, account, gameAccount)) {
      closeLease();
      quarantined = true;
      active = new Lease(
          connections.apply(owner.announcement(), gameAccount),
          network,
          player,
          account,
          gameAccount);
      quarantined = false;
    }
    return active;
  }
}
