/*
 * Defines the server-to-client payload that answers a TokenRequest with a token, or with an empty
 * string when the server cannot vouch for the player; register must run before vouchFor sends one.
 */
package xyz.melvator.wavemotes.server;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * The signed card, or an empty string when this server cannot vouch for
 * the player.
 */
public record TokenGrant(String token) implements class_8710 {

    public static final class_2960 ID = class_2960.method_60655("wavechat", "token_grant");

    public static final class_8710.class_9154<TokenGrant> TYPE =
            new class_8710.class_9154<>(ID);

    /** Longest token the codec accepts. */
    public static final int MAX = 1024;

    /**
     * Encodes the single token string with a length limit of MAX, 1024.
     */
    public static final class_9139<class_9129, TokenGrant> CODEC = class_9139.method_56434(
            class_9135.method_56364(MAX),
            TokenGrant::token,
            TokenGrant::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static void register() {
        PayloadTypeRegistry.playS2C().register(TYPE, CODEC);
    }
}
