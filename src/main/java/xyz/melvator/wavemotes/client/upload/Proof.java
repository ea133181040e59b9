package xyz.melvator.wavemotes.client.upload;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_634;

import xyz.melvator.wavemotes.client.hub.ServerVouch;

/** Proof that the account exists, in the same two forms {@link UploadService} already speaks: a
 *  server vouch token, or vanilla's Mojang-session handshake. */
@Environment(EnvType.CLIENT)
public record Proof(String vouch, String username, String serverId) {
    /**
     * The id, connection and profile fields change only inside synchronized mojangServerId().
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Object proofConnection;
    private static UUID proofProfile;
    private static String sharedServerId;

    /**
     * A vouch token if one is available, otherwise a Mojang session join under the shared server id
     * of the current connection.
     */
    public static Proof obtain() throws Exception {
        String vouch = ServerVouch.obtain();
        // A blank vouch counts as none. A vouch proof leaves username and serverId empty, and
        // signed() tells the two forms apart by the vouch alone.
        if (vouch != null && !vouch.isBlank()) return new Proof(vouch, "", "");

        class_310 mc = class_310.method_1551();
        class_320 user = mc.method_1548();
        String id = mojangServerId();
        MinecraftSessionService sessions = mc.method_1495();
        // Joins under the same id the proof then carries, so the username and serverId sent
        // together always refer to this one join.
        sessions.joinServer(user.method_44717(), user.method_1674(), id);
        return new Proof("", user.method_1676(), id);
    }

    /**
     * One vanilla-style server id for one Minecraft connection and profile. A new id is created on
     * reconnect or when the profile changes.
     */
    public static synchronized String mojangServerId() {
        class_310 mc = class_310.method_1551();
        UUID profile = mc.method_1548().method_44717();
        class_634 connection = mc.method_1562();
        // The connection is compared by reference, so any new connection object gets a fresh id,
        // even for the same server. Otherwise every proof on one connection reuses the id.
        if (sharedServerId == null || connection != proofConnection || !profile.equals(proofProfile)) {
            sharedServerId = randomServerId();
            proofConnection = connection;
            proofProfile = profile;
        }
        return sharedServerId;
    }

    /**
     * True only for a vouch proof. A session proof always has an empty vouch.
     */
    public boolean signed() { return !vouch.isEmpty(); }

    /** URL-encoded form fields of the active proof — the query-parameter twin of {@link #writeTo}. */
    public String asForm() {
        if (signed()) return "vouch=" + encode(vouch);
        return "username=" + encode(username) + "&serverId=" + encode(serverId);
    }

    private static String encode(String s) {
        // A null value is sent as an empty field, not as the text "null".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** Adds the active proof as multipart fields. */
    public void writeTo(ByteArrayOutputStream out, String boundary) throws Exception {
        if (signed()) {
            out.write(UploadService.field(boundary, "vouch", vouch));
            return;
        }
        out.write(UploadService.field(boundary, "username", username));
        out.write(UploadService.field(boundary, "serverId", serverId));
    }

    private static String randomServerId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The 0xf mask stops sign extension: byte 0xF0 >> 4 is -1 unmasked. 16 bytes give 32
            // lowercase hex digits, e.g. 0x3A becomes "3a".
            out.append(Character.forDigit((b >> 4) & 0xf, 16));
            out.append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }
}
