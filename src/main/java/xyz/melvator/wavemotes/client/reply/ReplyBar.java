package xyz.melvator.wavemotes.client.reply;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

import xyz.melvator.wavemotes.client.dm.DirectMessages;

/**
 * The small "replying to" strip drawn just above the chat input while a reply is armed.
 * Clicking the x cancels the reply. Layout and painting only.
 */
@Environment(EnvType.CLIENT)
public final class ReplyBar {
    public static final int HEIGHT = 12;
    private static final int GAP = 2;          // small gap above the input
    private static final int CLOSE_W = 10;     // the x hit width
    private final String author;
    private final String quoted;
    /** Id of the quoted message; "" when unknown. */
    private String targetId = "";
    /** Partner of the private conversation being replied in; null for a public reply. */
    private DirectMessages.Partner privateTo;

    /** Random id of this bar; {@link #nonce(String)} derives per-message ids from it. */
    private final String nonce = UUID.randomUUID().toString();

    /** Correlation id for a sent message: stable per (nonce, body). */
    public String nonce(String body) {
        // Sending the same body from the same bar gives the same id, and another bar gives a
        // different one. nameUUIDFromBytes builds a name-based (MD5) UUID.
        return UUID.nameUUIDFromBytes((nonce + body).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Binds the id of the replied message. */
    public void targetId(String id) { this.targetId = id == null ? "" : id; }
    public String targetId() { return targetId; }

    /** Set when replying inside a private conversation; null means a public reply. */
    public void privateTo(DirectMessages.Partner partner) { this.privateTo = partner; }
    public DirectMessages.Partner privateTo() { return privateTo; }
    public boolean isPrivate() { return privateTo != null; }

    public ReplyBar(String author, String quoted) {
        this.author = author;
        // A null quote is stored as ""; the author is kept as given.
        this.quoted = quoted == null ? "" : quoted;
    }

    public String author() { return author; }
    public String quoted() { return quoted; }

    /** The bar's top edge: above the 12 px input row, separated by GAP. */
    public static int top(int screenHeight) {
        // Example: a 240 px screen puts the top at 240 - 12 - 2 - 12 = 214.
        return screenHeight - 12 - GAP - HEIGHT;
    }

    private int width(class_327 font, int screenWidth) {
        // 6 px left padding, the label, 4 px space, then the close area; capped at screenWidth -
        // 8.
        int wanted = 6 + font.method_27525(label()) + 4 + CLOSE_W;
        return Math.min(screenWidth - 8, wanted);
    }

    private class_2561 label() {
        return class_2561.method_43469(isPrivate() ? "wavechat.reply.replying_privately" : "wavechat.reply.replying_to", author, quoted);
    }

    public void render(class_332 g, class_327 font,
                       int screenWidth, int screenHeight, int mouseX, int mouseY) {
        int y = top(screenHeight);
        int w = width(font, screenWidth);
        int x = GAP;
        g.method_25294(x, y, x + w, y + HEIGHT, 0x90000000);
        g.method_25294(x, y, x + 1, y + HEIGHT, 0xFF777777);

        int textW = w - 6 - 4 - CLOSE_W;
        // At least 8 px is offered to the label so a very narrow screen still shows something.
        String text = font.method_27523(label().getString(), Math.max(8, textW));
        g.method_51433(font, text, x + 5, y + 2, 0xFFAAAAAA, false);

        // the close x at the far right
        boolean hover = onClose(mouseX, mouseY, screenWidth, screenHeight);
        int cx = x + w - CLOSE_W;
        g.method_51433(font, "x", cx + 2, y + 2, hover ? 0xFFFFFFFF : 0xFF888888, false);
    }

    /** True when the point ({@code mouseX},{@code mouseY}) lies on the bar's x close. */
    public boolean onClose(double mouseX, double mouseY, int screenWidth, int screenHeight) {
        int y = top(screenHeight);
        // This width must match the one render computes, otherwise the hit area and the drawn x
        // drift apart; render uses the font passed in, this uses the client's font.
        int right = GAP + width(class_310.method_1551().field_1772, screenWidth);
        return mouseY >= y && mouseY < y + HEIGHT
                && mouseX >= right - CLOSE_W && mouseX < right;
    }
}
