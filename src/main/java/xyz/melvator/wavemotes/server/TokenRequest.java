package xyz.melvator.wavemotes.server;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Asks the server to vouch for the player in front of it.
 *
 * <p>Carries nothing. The server builds the card from the player who asked
 * and can never be made to sign someone else's.
 */
public record TokenRequest() implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("wavechat", "token_request");

    public static final class_8710.class_9154<TokenRequest> TYPE =
            new class_8710.class_9154<>(ID);

    /**
     * Encodes no bytes. The handler takes the player from the connection, so nothing in the
     * request can name one.
     */
    public static final class_9139<class_9129, TokenRequest> CODEC = class_9139.method_56431(new TokenRequest());

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static void register() {
        // Registered client to server only, and answered by a TokenGrant.
        PayloadTypeRegistry.playC2S().register(TYPE, CODEC);
    }
}
