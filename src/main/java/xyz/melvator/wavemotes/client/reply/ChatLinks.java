package xyz.melvator.wavemotes.client.reply;

import java.net.URI;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

import xyz.melvator.wavemotes.client.Preset;
import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * Clickable web links in chat, as the Chat Links setting says: {@code all} links, only the
 * community's own ({@code minewave}), or none ({@code off}). A link carries its URL in the style's
 * insertion; the screen opens it after vanilla's confirmation.
 */
@Environment(EnvType.CLIENT)
public final class ChatLinks {
    private ChatLinks() {}

    private static final String MARK = "wc:link:";
    /** Stops at spaces, brackets (so an [img:…] token after a link stays out) and quotes. */
    private static final Pattern URL = Pattern.compile("https?://[^\\s\\[\\]<>\"]+");

    /** The line with its links made clickable; the same object when there is nothing to link. */
    public static class_2561 decorate(class_2561 text) {
        String mode = WaveMotesConfig.get().chatLinksMode;
        if ("off".equals(mode) || !text.getString().contains("://")) return text;
        boolean ownOnly = "minewave".equals(mode);
        class_5250 out = class_2561.method_43473();
        boolean[] linked = {false};
        text.method_27658((style, part) -> {
            int last = 0;
            // Runs that already act on a click (or carry a marker) are left alone.
            Matcher m = style.method_10970() != null || style.method_10955() != null ? null : URL.matcher(part);
            while (m != null && m.find()) {
                String url = m.group().replaceFirst("[.,;:!?)'}]+$", "");
                if (ownOnly && !Preset.owns(host(url))) continue;
                if (m.start() > last) out.method_10852(class_2561.method_43470(part.substring(last, m.start())).method_27696(style));
                class_2583 link = style.method_10975(MARK + url).method_30938(true).method_10977(class_124.field_1075)
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(url)));
                out.method_10852(class_2561.method_43470(url).method_27696(link));
                last = m.start() + url.length();
                linked[0] = true;
            }
            if (last < part.length()) out.method_10852(class_2561.method_43470(part.substring(last)).method_27696(style));
            return Optional.empty();
        }, class_2583.field_24360);
        return linked[0] ? out : text;
    }

    /** The URL of a link made here, or null. */
    public static String urlOf(class_2583 style) {
        String insertion = style.method_10955();
        return insertion != null && insertion.startsWith(MARK) ? insertion.substring(MARK.length()) : null;
    }

    private static String host(String url) {
        try {
            return URI.create(url).getHost();
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }
}
