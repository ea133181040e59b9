/*
 * Sends the community identity, as a JSON string, from server to client as one play payload with
 * id wavechat:identity_announcement. The codec carries only that string, limited to 2048, and
 * register adds the type to Fabric's server-to-client payload registry.
 */
package xyz.melvator.wavemotes.server;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * The community identity as JSON, sent from the server to the client.
 */
public record IdentityAnnouncement(String json) implements class_8710 {
    public static final class_8710.class_9154<IdentityAnnouncement> TYPE = new class_8710.class_9154<>(
            class_2960.method_60655("wavechat", "identity_announcement"));

    public static final class_9139<class_9129, IdentityAnnouncement> CODEC = class_9139.method_56434(
            class_9135.method_56364(2048), IdentityAnnouncement::json,
            IdentityAnnouncement::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(TYPE, CODEC);
    }
}
