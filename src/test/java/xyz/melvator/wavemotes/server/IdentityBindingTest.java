/*
 * Checks the server's pairing file, identity.json, which IdentityBinding.load reads, and the
 * signed proofs it makes for a player on a connection. A NativeConnection built from the binding's
 * announcement calls a transport lambda in place of the hub. For /hello the lambda gives the hub's
 * description. For any other path it checks the proof's HMAC-SHA256 with the shared secret and
 * echoes the claims back as a session. The tests then check that an unpaired directory gives null,
 * and that a broken pairing or bad proof input throws.
 */
package xyz.melvator.wavemotes.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.melvator.wavemotes.client.hub.NativeConnection;

/** The pairing file and the w4ve1 proofs the hub and the client accept. */
class IdentityBindingTest {
    /**
     * The secret must be long enough for load to accept it, unlike "short" below.
     */
    private static final String SECRET = "0123456789abcdef0123456789abcdef";
    private static final UUID PLAYER = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");
    private static final String CONNECTION = "0123456789abcdef0123456789abcdef";

    @TempDir
    Path dir;

    private IdentityBinding pair(String hub, String secret) throws Exception {
        Files.writeString(dir.resolve("identity.json"), "{\"hub\":\"" + hub + "\",\"community\":\"demo\","
                + "\"instance\":\"srv-a\",\"secret\":\"" + secret + "\"}");
        return IdentityBinding.load(dir);
    }

    @Test
    void aProofOpensANativeSessionOnTheClient() throws Exception {
        IdentityBinding binding = pair("https://hub.example/", SECRET);
        // The time is in seconds, because the proof's exp claim is checked against now + 60.
        long now = System.currentTimeMillis() / 1000;
        String proof = binding.proof(PLAYER, "Steve", CONNECTION, now);
        // A hub that checks the signature with the shared secret and answers with the claims.
        NativeConnection connection = new NativeConnection(binding.announcement(), PLAYER, (url, token, body) -> {
            JsonObject answer = new JsonObject();
            if (url.getPath().equals("/hello")) {
                return JsonParser.parseString("{\"software\":\"wavechat-hub\",\"native_chat\":{\"community\":\"demo\"},"
                        + "\"capabilities\":{\"native_chat\":true},\"endpoints\":{\"chat\":\"/v2/chat\"}}").getAsJsonObject();
            }
            // The proof has three dot-separated parts. The third is the base64url HMAC of the
            // first two joined by a dot.
            String[] part = body.get("proof").getAsString().split("\\.");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            assertArrayEquals(mac.doFinal((part[0] + "." + part[1]).getBytes(StandardCharsets.UTF_8)),
                    Base64.getUrlDecoder().decode(part[2]));
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(part[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // The proof expires 60 seconds after the time it was made.
            assertEquals(now + 60, claims.get("exp").getAsLong());
            answer.addProperty("token", "session-token-0123456789");
            answer.addProperty("expires", now + 900);
            answer.addProperty("community", claims.get("community").getAsString());
            answer.addProperty("origin", claims.get("instance").getAsString());
            // The subject is the player's uuid from the claims with "minecraft:" in front.
            answer.addProperty("subject", "minecraft:" + claims.get("uuid").getAsString());
            answer.addProperty("connection", claims.get("connection").getAsString());
            return answer;
        });
        // verify runs /hello before exchange sends the proof.
        connection.verify();
        connection.exchange(proof);
        assertTrue(connection.ready());
        // The session's connection context is the connection id carried in the proof.
        assertEquals(CONNECTION, connection.connectionContext());
        // The hub base is stored without the trailing slash it was paired with.
        assertEquals("https://hub.example", binding.hub());
    }

    @Test
    void noPairingIsNullAndABrokenOneThrows() throws Exception {
        // An empty directory has no identity.json, so load gives null.
        assertNull(IdentityBinding.load(dir));
        // A hub that is not https and a secret that is too short are both refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> pair("http://hub.example", SECRET));
        assertThrows(IllegalArgumentException.class, () -> pair("https://hub.example", "short"));
    }

    @Test
    void aProofNeedsAConnectionAndAPlayerName() throws Exception {
        IdentityBinding binding = pair("https://hub.example", SECRET);
        // An empty connection id and a player name with spaces are both refused.
        assertThrows(IllegalArgumentException.class, () -> binding.proof(PLAYER, "Steve", "", 1000));
        assertThrows(IllegalArgumentException.class, () -> binding.proof(PLAYER, "no spaces allowed", CONNECTION, 1000));
    }
}
