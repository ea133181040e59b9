package xyz.melvator.wavemotes.client.reply;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;

/**
 * Edit notices: after a relayed message is edited, the chat receives
 * {@code ✎ Steve #1a2b3c4d: the new words}, where the optional fingerprint names the old body
 * (see {@link #fingerprint}); without it the author's newest line is meant. The notice then takes
 * that line's place, marked as edited.
 */
@Environment(EnvType.CLIENT)
public final class ChatEdit {
    private ChatEdit() {}

    /** Appended to an edited line; ignored when bodies are compared. */
    static final String MARK = " \u270E";

    private static final Pattern NOTICE = Pattern.compile("\u270E ([^\\n:#]{1,48}?)(?: #([0-9a-f]{8}))?: (.+)", Pattern.DOTALL);

    /** Who edited, which body ({@code null}: their newest), and the new words. */
    @Environment(EnvType.CLIENT)
    public record Notice(String author, String fingerprint, String replacement) {}

    /** The notice in that line, or null when it is not one. */
    public static Notice noticeOf(String line) {
        if (line == null) return null;
        Matcher m = NOTICE.matcher(line.strip());
        return m.matches() ? new Notice(m.group(1), m.group(2), m.group(3).strip()) : null;
    }

    /**
     * Eight hex digits of SHA-256 over the body with its edit mark dropped and its spacing
     * collapsed, so the same words give the same fingerprint wherever they were read.
     */
    public static String fingerprint(String body) {
        String text = body == null ? "" : body.strip();
        if (text.endsWith(MARK.strip())) text = text.substring(0, text.length() - 1);
        text = text.replaceAll("\\s+", " ").strip();
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 4);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * The line shown in place of the edited one: {@code <author> new words ✎}. An edited reply
     * keeps the quote it had, so it still shows as a reply.
     */
    public static class_2561 displayed(Notice notice, class_2561 previous) {
        String old = previous == null ? null : previous.getString();
        String author = old == null ? null : ChatReply.authorOf(old);
        String body = notice.replacement();
        if (author != null) {
            String wire = ChatReply.wireBodyOf(old);
            String words = ChatReply.replyTargetBody(wire);
            // The wire body ends with its words, so what comes before them is the quote.
            if (!words.equals(wire) && wire.startsWith("\u21AA ") && wire.contains(words)) {
                body = wire.substring(0, wire.lastIndexOf(words)) + body;
            }
        }
        return class_2561.method_43470("<" + (author == null ? notice.author() : author) + "> " + body)
                .method_10852(class_2561.method_43470(MARK).method_27692(class_124.field_1080));
    }
}
