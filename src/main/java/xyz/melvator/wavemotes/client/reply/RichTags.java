package xyz.melvator.wavemotes.client.reply;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_5250;
import net.minecraft.class_746;

import xyz.melvator.wavemotes.client.DiscordMentions;

/**
 * Chat substitutions in both directions.
 *
 * <ul>
 *   <li>{@link #expand} — placeholders expanded into the outgoing text:
 *       {@code <item>} (the held stack), {@code <entity>} (what the crosshair rests on) and
 *       {@code <player:NAME>} (reduced to {@code @NAME}).</li>
 *   <li>{@link #decorate} — recolors mentions in received lines: the player's own name and
 *       mentions resolving to self in gold and bold, other known targets in the mention color.</li>
 *   <li>{@link #mentionsSelf} — whether a received line mentions the player.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class RichTags {
    private RichTags() {
    }

    /** A player name typed by hand — only names made of Minecraft name characters match. */
    private static final Pattern PLAYER = Pattern.compile("<player:([A-Za-z0-9_]{1,16})>");
    /** A mention in received text: '@' followed by a mention-sized token. */
    private static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_.]{1,32})");
    private static final int MENTION_COLOR = 0x55FFFF;
    private static final int SELF_COLOR = 0xFFD700;

    /** Placeholders rewritten into the outgoing text before it is sent. */
    public static String expand(String message) {
        /* A message without '<' has no tags and is returned unchanged. */
        if (message == null || message.indexOf('<') < 0) {
            return message;
        }
        String out = message;
        if (out.contains("<item>")) {
            // Every occurrence gets the same name. The player tag runs after this, so a
            // <player:NAME> inside the inserted names is rewritten too.
            out = out.replace("<item>", "[" + heldName() + "]");
        }
        if (out.contains("<entity>")) {
            out = out.replace("<entity>", "[" + lookedAtName() + "]");
        }
        Matcher m = PLAYER.matcher(out);
        if (m.find()) {
            // $1 is the captured name, so <player:Steve> becomes @Steve.
            out = m.replaceAll("@$1");
        }
        return out;
    }

    /** The held stack (main hand, else off hand), "empty hand" when both are empty, "nothing" without a player. */
    private static String heldName() {
        class_746 p = class_310.method_1551().field_1724;
        if (p == null) {
            return "nothing";
        }
        class_1799 stack = p.method_6047();
        if (stack.method_7960()) {
            stack = p.method_6079();
        }
        if (stack.method_7960()) {
            return "empty hand";
        }
        String name = stack.method_7964().getString();
        // Example: a stack of 16 torches gives "16x Torch".
        return stack.method_7947() > 1 ? stack.method_7947() + "x " + name : name;
    }

    /** What the crosshair rests on: a targeted entity, else a targeted block's name, else "nothing". */
    private static String lookedAtName() {
        class_310 mc = class_310.method_1551();
        class_1297 target = mc.field_1692;
        if (target != null) {
            return target.method_5476().getString();
        }
        // A targeted entity wins over a block; the block path also needs a loaded world.
        if (mc.field_1765 instanceof class_3965 hit && mc.field_1687 != null) {
            class_2680 state = mc.field_1687.method_8320(hit.method_17777());
            if (!state.method_26215()) {
                return state.method_26204().method_9518().getString();
            }
        }
        return "nothing";
    }

    /**
     * Recolors mentions inside a received line, keeping the other styles. Lines without a
     * mention are returned as they are.
     */
    public static class_2561 decorate(class_2561 in) {
        String flat = in.getString();
        // The indexOf check skips the regex for the common line without '@'.
        if (flat.indexOf('@') < 0 || !MENTION.matcher(flat).find()) {
            return in;
        }
        String self = selfName();
        class_5250 out = class_2561.method_43473();
        // An array so the lambda can set the flag.
        boolean[] touched = {false};
        // The visitor always returns empty, so every styled segment is visited and rebuilt in
        // order.
        in.<class_5250>method_27658((style, text) -> {
            Matcher m = MENTION.matcher(text);
            int last = 0;
            while (m.find()) {
                if (m.start() > last) {
                    out.method_10852(class_2561.method_43470(text.substring(last, m.start())).method_27696(style));
                }
                /* Only the player's own name or a resolved mention target is recolored;
                 * unknown names stay plain text. The text itself never changes. */
                DiscordMentions.Target target = DiscordMentions.targetOf(m.group(1));
                // The own-name comparison ignores case.
                boolean isSelf = (self != null && m.group(1).equalsIgnoreCase(self))
                        || target == DiscordMentions.Target.SELF;
                // Unknown names are copied unchanged and do not count as a change.
                if (!isSelf && target == DiscordMentions.Target.UNKNOWN) {
                    out.method_10852(class_2561.method_43470(m.group(0)).method_27696(style));
                    last = m.end();
                    continue;
                }
                int color = isSelf ? SELF_COLOR : MENTION_COLOR;
                class_2583 mentionStyle = style.method_36139(color);
                if (isSelf) {
                    mentionStyle = mentionStyle.method_10982(true);
                }
                out.method_10852(class_2561.method_43470(m.group(0)).method_27696(mentionStyle));
                touched[0] = true;
                last = m.end();
            }
            if (last < text.length()) {
                out.method_10852(class_2561.method_43470(text.substring(last)).method_27696(style));
            }
            return Optional.empty();
        }, class_2583.field_24360);
        // When nothing was recolored, the original is returned and the rebuilt copy is discarded.
        return touched[0] ? out : in;
    }

    /** True when a received line mentions the player's name or a mention resolving to self. */
    public static boolean mentionsSelf(class_2561 in) {
        String self = selfName();
        // Without a player this is always false, even for mentions resolving to self.
        if (self == null) {
            return false;
        }
        Matcher m = MENTION.matcher(in.getString());
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(self)
                    || DiscordMentions.targetOf(m.group(1)) == DiscordMentions.Target.SELF) {
                return true;
            }
        }
        return false;
    }

    private static String selfName() {
        try {
            class_746 p = class_310.method_1551().field_1724;
            return p == null ? null : p.method_7334().getName();
        } catch (Throwable e) {
            return null;
        }
    }
}
