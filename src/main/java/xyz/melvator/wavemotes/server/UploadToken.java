package xyz.melvator.wavemotes.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The legacy upload vouch token: this server signs "this player is connected here" with the
 * secret in {@code config/wavechat/upload-secret.txt}, which the upload service also holds.
 * Format: {@code base64url(claims JSON) + "." + base64url(HMAC-SHA256(secret, claims part))},
 * claims {@code {"uuid": 32 hex, "name", "iat", "exp": iat + 120}}.
 */
public final class UploadToken {
    private static final String FILE = "upload-secret.txt";
    /** Shorter secrets are too easy to guess and count as none. */
    private static final int MIN_SECRET = 16;
    /** Matches the 120 s the client assumes a token is good for. */
    private static final long LIFETIME_SECONDS = 120;

    /** The secret per config directory; an empty value means there is none. */
    private static final Map<Path, Optional<byte[]>> SECRETS = new ConcurrentHashMap<>();

    private UploadToken() {
    }

    /** The signing secret, or null when the file is missing, unreadable or too short. Read once until {@link #forget}. */
    public static byte[] secret(Path configDir) {
        Optional<byte[]> known = SECRETS.computeIfAbsent(configDir.toAbsolutePath(), dir -> {
            try {
                String text = Files.readString(dir.resolve(FILE), StandardCharsets.UTF_8).trim();
                return text.length() < MIN_SECRET ? Optional.empty() : Optional.of(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException missing) {
                return Optional.empty();
            }
        });
        return known.map(byte[]::clone).orElse(null);
    }

    /** Drops the cached secrets, so the next start reads the file again. */
    public static void forget() {
        SECRETS.clear();
    }

    public static String mint(byte[] key, String uuid, String name, long nowSeconds) {
        JsonObject claims = new JsonObject();
        claims.addProperty("uuid", uuid);
        claims.addProperty("name", name);
        claims.addProperty("iat", nowSeconds);
        claims.addProperty("exp", nowSeconds + LIFETIME_SECONDS);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String body = url.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + url.encodeToString(IdentityBinding.hmac(key, body));
    }
}
