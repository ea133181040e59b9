package xyz.melvator.wavemotes.server;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Native readiness handshake. The client sends the connection id its native view is ready with
 * (or ""), and the server echoes it when accepted (or sends "" when not).
 */
public record NativeReady(String connection) implements class_8710 {
    public static final class_8710.class_9154<NativeReady> TYPE = new class_8710.class_9154<>(
            class_2960.method_60655("wavechat", "native_ready"));

    /** A connection id is 32 hex characters; anything longer cannot be one. */
    public static final class_9139<class_9129, NativeReady> CODEC = class_9139.method_56434(
            class_9135.method_56364(64), NativeReady::connection, NativeReady::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static void register() {
        // Both directions: the client announces, the server answers.
        PayloadTypeRegistry.playC2S().register(TYPE, CODEC);
        PayloadTypeRegistry.playS2C().register(TYPE, CODEC);
    }
}
