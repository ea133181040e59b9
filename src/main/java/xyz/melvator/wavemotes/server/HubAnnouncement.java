/*
 * Sends the hub address from server to client as one play payload with id wavechat:hub. Its codec
 * writes and reads only the url, built from the url accessor, the constructor and MAX as the
 * length limit. register adds the type to Fabric's server-to-client payload registry.
 */
package xyz.melvator.wavemotes.server;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * The hub address, sent from the server to the client.
 */
public record HubAnnouncement(String url) implements class_8710 {
    public static final class_2960 ID = class_2960.method_60655("wavechat", "hub");
    public static final class_8710.class_9154<HubAnnouncement> TYPE = new class_8710.class_9154<>(ID);

    /** The longest address accepted. */
    public static final int MAX = 512;

    public static final class_9139<class_9129, HubAnnouncement> CODEC = class_9139.method_56434(
            class_9135.method_56364(MAX), HubAnnouncement::url,
            HubAnnouncement::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(TYPE, CODEC);
    }
}
