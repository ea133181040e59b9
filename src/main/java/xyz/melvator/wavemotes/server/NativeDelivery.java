package xyz.melvator.wavemotes.server;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * One relayed hub message for a client with a ready native renderer: the JSON envelope that
 * {@link NativeEnvelope} parses.
 */
public record NativeDelivery(String json) implements class_8710 {
    public static final class_8710.class_9154<NativeDelivery> TYPE = new class_8710.class_9154<>(
            class_2960.method_60655("wavechat", "native_delivery"));

    /**
     * A body of 8000 code points can grow to six characters each once escaped in JSON, plus the
     * envelope and the other message fields.
     */
    private static final int MAX = 65_536;

    public static final class_9139<class_9129, NativeDelivery> CODEC = class_9139.method_56434(
            class_9135.method_56364(MAX), NativeDelivery::json, NativeDelivery::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static void register() {
        // Server to client only.
        PayloadTypeRegistry.playS2C().register(TYPE, CODEC);
    }
}
