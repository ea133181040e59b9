package xyz.melvator.wavemotes.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This server's pairing with its community hub, read from {@code config/wavechat/identity.json}:
 * <pre>{"hub": "https://...", "community": "...", "instance": "...", "secret": "..."}</pre>
 * The secret (at least 32 characters, shared with the hub) signs the w4ve1 proofs:
 * {@code "w4ve1." + base64url(claims JSON) + "."
 * + base64url(HMAC-SHA256(secret, "w4ve1." + claims part))}.
 */
public final class IdentityBinding {
    private static final String FILE = "identity.json";

    private static final String KEY = "[A-Za-z0-9_.:-]{1,128}";
    /** A player proof is good for this many seconds after it is made. */
    private static final long PROOF_SECONDS = 60;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String hub;
    private final String community;
    private final String instance;
    private final byte[] secret;

    private IdentityBinding(String hub, String community, String instance, byte[] secret) {
        this.hub = hub;
        this.community = community;
        this.instance = instance;
        this.secret = secret;
    }

    /**
     * Null when there is no pairing file; throws when there is one but it is unreadable or
     * invalid, so a broken pairing is never mistaken for none.
     */
    public static IdentityBinding load(Path configDir) throws IOException {
        Path file = configDir.resolve(FILE);
        if (!Files.exists(file)) {
            return null;
        }
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        String hub = text(root, "hub").replaceAll("/+$", "");
        URI target = URI.create(hub);
        // The same rules the client applies to the announced hub.
        if (!"https".equals(target.getScheme()) || target.getHost() == null || target.getUserInfo() != null
                || target.getQuery() != null || target.getFragment() != null || hub.length() > 512) {
            throw new IllegalArgumentException("pairing hub must be a plain HTTPS address");
        }
        String community = text(root, "community");
        String instance = text(root, "instance");
        String secret = text(root, "secret");
        if (!community.matches(KEY) || !instance.matches(KEY) || secret.length() < 32) {
            throw new IllegalArgumentException("invalid pairing");
        }
        return new IdentityBinding(hub, community, instance, secret.getBytes(StandardCharsets.UTF_8));
    }

    public String hub() {
        return hub;
    }

    public String community() {
        return community;
    }

    public String instance() {
        return instance;
    }

    /** The discovery JSON sent to clients in an IdentityAnnouncement. */
    public String announcement() {
        JsonObject value = new JsonObject();
        value.addProperty("protocol", 2);
        value.addProperty("proof", "w4ve1");
        value.addProperty("hub", hub);
        value.addProperty("community", community);
        value.addProperty("instance", instance);
        return value.toString();
    }

    /**
     * A proof that this server has the player connected now on this connection: signed claims
     * good for 60 seconds from {@code nowSeconds}, with a random nonce so no two are alike.
     *
     * @throws IllegalArgumentException for a connection that is not 32 hex or an invalid name
     */
    public String proof(UUID player, String name, String connection, long nowSeconds) {
        if (player == null || name == null || !name.matches("[A-Za-z0-9_]{1,16}")
                || connection == null || !connection.matches("[0-9a-f]{32}") || nowSeconds <= 0) {
            throw new IllegalArgumentException("cannot prove this player");
        }
        JsonObject claims = claims("wavechat", nowSeconds, PROOF_SECONDS);
        claims.addProperty("uuid", player.toString().replace("-", ""));
        claims.addProperty("name", name);
        claims.addProperty("connection", connection);
        return sign(claims);
    }

    /** The relay's own bearer for hub calls: server claims only, good for 60 seconds. */
    String relayToken(long nowSeconds) {
        return sign(claims("wavechat-relay", nowSeconds, PROOF_SECONDS));
    }

    private JsonObject claims(String audience, long now, long seconds) {
        JsonObject claims = new JsonObject();
        claims.addProperty("audience", audience);
        claims.addProperty("community", community);
        claims.addProperty("instance", instance);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + seconds);
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        claims.addProperty("nonce", HexFormat.of().formatHex(nonce));
        return claims;
    }

    private String sign(JsonObject claims) {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String signed = "w4ve1." + url.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + url.encodeToString(hmac(secret, signed));
    }

    static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException unavailable) {
            throw new IllegalStateException("HmacSHA256 unavailable", unavailable);
        }
    }

    private static String text(JsonObject root, String name) {
        JsonElement item = root.get(name);
        if (item == null || !item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("pairing needs a string " + name);
        }
        return item.getAsString().trim();
    }
}
