package xyz.melvator.wavemotes.server;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Asks the server for a signed identity proof for the player in front of it.
 *
 * <p>Carries nothing: the server takes the player from the connection.
 */
public record IdentityRequest() implements class_8710 {
    public static final class_8710.class_9154<IdentityRequest> TYPE = new class_8710.class_9154<>(
            class_2960.method_60655("wavechat", "identity_request"));

    public static final class_9139<class_9129, IdentityRequest> CODEC = class_9139.method_56431(new IdentityRequest());

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static void register() {
        // Client to server only, answered by an IdentityGrant.
        PayloadTypeRegistry.playC2S().register(TYPE, CODEC);
    }
}
