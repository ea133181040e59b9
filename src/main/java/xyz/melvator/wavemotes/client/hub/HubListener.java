package xyz.melvator.wavemotes.client.hub;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.server.HubAnnouncement;

/** Receives the hub address a server sends on join ({@code wavechat:hub}). */
@Environment(EnvType.CLIENT)
public final class HubListener {
  private HubListener() {}

  /**
   * Registering the receiver is also what tells the server this client takes the payload. The
   * address counts for this connection only and is dropped on disconnect.
   */
  public static void register() {
    ClientPlayNetworking.registerGlobalReceiver(HubAnnouncement.TYPE, (payload, context) -> {
      String base = Hubs.base(payload.url());
      if (base == null) {
        WaveMotes.LOGGER.info("[WaveChat] ignored the server's hub address: it is not an https URL");
        return;
      }
      HubDirectory.announce(WaveChatScope.currentHost(), base);
      Hubs.servicesChanged();
    });
    ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> HubDirectory.announce(null, null));
  }
}
