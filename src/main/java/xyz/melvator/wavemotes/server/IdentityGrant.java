package xyz.melvator.wavemotes.server;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * A w4ve1 identity proof for the player, or an empty string when this server cannot give one.
 */
public record IdentityGrant(String proof) implements class_8710 {
    public static final class_8710.class_9154<IdentityGrant> TYPE = new class_8710.class_9154<>(
            class_2960.method_60655("wavechat", "identity_grant"));

    /** The client refuses proofs longer than this, so the codec does too. */
    private static final int MAX = 2048;

    public static final class_9139<class_9129, IdentityGrant> CODEC = class_9139.method_56434(
            class_9135.method_56364(MAX), IdentityGrant::proof, IdentityGrant::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static void register() {
        // Server to client only.
        PayloadTypeRegistry.playS2C().register(TYPE, CODEC);
    }
}
