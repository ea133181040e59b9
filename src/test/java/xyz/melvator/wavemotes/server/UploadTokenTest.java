/*
 * Tests UploadToken's HMAC-SHA256 tokens: secret reads upload-secret.txt from a folder, and mint
 * builds a token of base64url JSON claims, a dot and a signature, which the test recomputes
 * itself. The loaded secret outlives a test until forget is called, which is why forget runs after
 * each test.
 */
package xyz.melvator.wavemotes.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Upload vouch tokens signed with upload-secret.txt. */
class UploadTokenTest {
    @TempDir
    Path dir;

    @AfterEach
    void forget() {
        UploadToken.forget();
    }

    @Test
    void aMintedTokenIsSignedWithTheSecretAndLasts120Seconds() throws Exception {
        // The surrounding spaces and newline are trimmed, so the key checked below is the bare
        // text.
        Files.writeString(dir.resolve("upload-secret.txt"), "  a-long-enough-secret \n");
        byte[] key = UploadToken.secret(dir);
        // mint takes the key, a 32-hex-character id, the player name and the issue time in
        // seconds.
        String[] part = UploadToken.mint(key, "0123456789abcdef0123456789abcdef", "Steve", 1000).split("\\.");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("a-long-enough-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signature covers the base64url payload text itself, not the decoded JSON.
        assertArrayEquals(mac.doFinal(part[0].getBytes(StandardCharsets.UTF_8)), Base64.getUrlDecoder().decode(part[1]));
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(part[0]),
                StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals("Steve", claims.get("name").getAsString());
        // The expiry is the issue time plus 120 seconds: 1000 + 120 = 1120.
        assertEquals(1120, claims.get("exp").getAsLong());
    }

    @Test
    void aMissingOrShortSecretIsNoneUntilForgotten() throws Exception {
        assertNull(UploadToken.secret(dir));
        Files.writeString(dir.resolve("upload-secret.txt"), "short");
        // A five-character secret is rejected as too short.
        assertNull(UploadToken.secret(dir));
        Files.writeString(dir.resolve("upload-secret.txt"), "a-long-enough-secret");
        // Read once per start: the new file counts only after forget().
        assertNull(UploadToken.secret(dir));
        UploadToken.forget();
        assertArrayEquals("a-long-enough-secret".getBytes(StandardCharsets.UTF_8), UploadToken.secret(dir));
    }
}
