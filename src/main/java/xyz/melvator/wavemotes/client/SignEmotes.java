/*
 * Wraps sign text so that private-use code points are drawn white while every other character
 * keeps its own style. active() simply defers to WaveChatScope.
 */
package xyz.melvator.wavemotes.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2583;
import net.minecraft.class_5251;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public final class SignEmotes {

    private SignEmotes() {
    }

    private static final class_5251 WHITE = class_5251.method_27717(0xFFFFFF);

    public static boolean active() {
        return WaveChatScope.active();
    }

    // Private-use glyphs (emotes) are drawn white so the sign text colour does not tint them
    public static class_5481 colour(class_5481 line) {
        if (line == null) {
            return null;
        }
        // The result is lazy: each code point is passed on with its index unchanged, and only its
        // style is replaced, when the sequence is visited.
        return sink -> line.accept((index, style, codepoint) -> sink.accept(index,
                Character.getType(codepoint) == Character.PRIVATE_USE ? style.method_27703(WHITE) : style, codepoint));
    }

    public static class_5481 colour(String line) {
        // Wraps the plain string with style field_24360 and then applies the same recolouring.
        return colour(class_5481.method_30747(line, class_2583.field_24360));
    }
}
