package xyz.melvator.wavemotes.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

/**
 * The font WaveChat draws emoji in. Only text in the default font is moved onto it; any other
 * font is left unchanged.
 */
@Environment(EnvType.CLIENT)
public final class EmojiFont {

    private EmojiFont() {
    }

    /** The font every emoji draws with. */
    public static final net.minecraft.class_2960 ID = net.minecraft.class_2960.method_60655("wavechat", "emoji");

    /** Whether the style uses the default font. */
    private static boolean isDefault(net.minecraft.class_2583 style) {
        return net.minecraft.class_2583.field_24359.equals(style.method_27708());
    }

    /** Whether the style already uses the emoji font. */
    private static boolean isEmoji(net.minecraft.class_2583 style) {
        return ID.equals(style.method_27708());
    }

    public static boolean drawsEmotes(net.minecraft.class_2583 style) {
        // True for text that may hold emotes: the default font, which style() moves onto emoji, or
        // the emoji font itself.
        return isDefault(style) || isEmoji(style);
    }

    private static net.minecraft.class_2583 withEmoji(net.minecraft.class_2583 style) {
        return style.method_27704(ID);
    }

    /** Moves a default-font style onto the emoji font; other styles pass through unchanged. */
    public static net.minecraft.class_2583 style(net.minecraft.class_2583 style) {
        // Emoji-font styles come back unchanged, so applying this twice has the same effect as
        // once.
        return isDefault(style) ? withEmoji(style) : style;
    }

    /** A copy of {@code text} in the emoji font if it uses the default font, otherwise {@code text}. */
    public static net.minecraft.class_2561 apply(net.minecraft.class_2561 text) {
        if (text == null || !isDefault(text.method_10866())) {
            return text;
        }
        net.minecraft.class_5250 out = text.method_27661();
        out.method_10862(withEmoji(text.method_10866()));
        return out;
    }

    /** Literal text in the emoji font. */
    public static net.minecraft.class_5250 literal(String text) {
        return net.minecraft.class_2561.method_43470(text).method_27696(style(net.minecraft.class_2583.field_24360));
    }

    /** Wraps a formatted char sequence so every default-font character is visited in the emoji font. */
    public static net.minecraft.class_5481 apply(net.minecraft.class_5481 line) {
        // A null line stays null instead of becoming a sequence that fails when visited.
        if (line == null) {
            return null;
        }
        // Each character is restyled as the line is visited. Index and code point pass through,
        // and non-default fonts keep their own font.
        return sink -> line.accept((i, s, cp) -> sink.accept(i, style(s), cp));
    }
}
