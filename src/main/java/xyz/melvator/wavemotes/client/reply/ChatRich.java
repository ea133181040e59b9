package xyz.melvator.wavemotes.client.reply;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

/**
 * Client-only rich text for chat lines: inline markdown (bold/italic/underline/
 * strike/inline code/spoilers) and Discord-style {@code [sticker]} tags, applied
 * to component STYLE rather than characters. The user's words reach the draw
 * pipeline untouched.
 *
 * <p>Runs on the receive side: if nothing would render differently,
 * {@link #decorate} returns the SAME component object.
 *
 * <p>Spoilers: a spoiler span carries a fresh per-span insertion key and
 * hiding is a purely local skin applied at render time (see {@link #mask}):
 * unrevealed spans are drawn obfuscated, and {@link #reveal} marks their keys
 * as revealed until {@link #forgetRevealed} is called.
 */
@Environment(EnvType.CLIENT)
public final class ChatRich {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private ChatRich() {
    }

    /** Insertion-key prefix identifying a spoiler span. */
    private static final String SPOILER = "wc:spoil:";

    /**
     * Never reset, not even by forgetRevealed, so a spoiler key is never reused and revealing one
     * span cannot reveal a later span with the same text.
     */
    private static final AtomicInteger NEXT_SPOILER = new AtomicInteger();
    /**
     * Grows by one key per newly revealed span until forgetRevealed clears it.
     */
    private static final Set<String> REVEALED = ConcurrentHashMap.newKeySet();

    /**
     * Case-sensitive, so only these exact lowercase names in square brackets are marked.
     */
    private static final Pattern TAG = Pattern.compile(
            "\\[(sticker|poll|voice|file|video|"
            + "spoiler|forwarded|pinned|joined|left|boost|thread|channel|server)\\]");

    // One pass: the leftmost match wins; non-spoiler inner text recurses so
    // spans nest.
    private static final Pattern MARKDOWN = Pattern.compile(
            "\\|\\|(.+?)\\|\\|"                                  // 1 spoiler
                    + "|\\*\\*\\*(.+?)\\*\\*\\*"                 // 2 bold+italic
                    + "|\\*\\*(.+?)\\*\\*"                       // 3 bold
                    + "|__(.+?)__"                               // 4 underline
                    + "|~~(.+?)~~"                               // 5 strike
                    + "|`([^`\\n]+)`"                            // 6 code
                    + "|(?<![\\w*])\\*([^*\\s](?:.*?[^*\\s])?)\\*(?![\\w*])" // 7 italic
                    + "|(?<![\\w_])_([^_\\s](?:.*?[^_\\s])?)_(?![\\w_])",    // 8 italic
            Pattern.DOTALL);

    /**
     * At this depth the remaining text is appended verbatim, so markers nested five levels deep
     * show as literal characters.
     */
    private static final int MAX_DEPTH = 4;

    /**
     * The decoration pass. Returns {@code raw} itself (same object) when it has
     * nothing to say, so undecorated lines stay identical.
     */
    public static class_2561 decorate(class_2561 raw) {
        if (raw == null) {
            return raw;
        }
        var flat = raw.getString();
        // Every tag starts with '[' and every markdown form needs one of these characters, so a
        // line without any of them cannot change.
        if (!worthIt(flat)) {
            return raw;
        }
        var out = class_2561.method_43473();
        // A one-element array lets the visitor lambda record a change.
        var touched = new boolean[]{false};
        raw.method_27658((style, text) -> {
            // Only leaves without an insertion or click event are ours to
            // interpret; anything else passes through intact.
            if (style.method_10955() != null || style.method_10970() != null) {
                // Pass-through leaves never set touched, so a line whose only candidates sit in
                // such leaves still comes back as raw.
                out.method_10852(class_2561.method_43470(text).method_27696(style));
                return Optional.empty();
            }
            touched[0] |= append(out, text, style, 0);
            return Optional.empty();
        }, class_2583.field_24360);
        // When nothing was styled the rebuilt copy is discarded, which keeps the caller's object
        // identity.
        return touched[0] ? out : raw;
    }

    private static boolean worthIt(String flat) {
        return flat.indexOf('[') >= 0
                || flat.indexOf('*') >= 0 || flat.indexOf('_') >= 0
                || flat.indexOf('|') >= 0 || flat.indexOf('~') >= 0
                || flat.indexOf('`') >= 0;
    }

    /**
     * Returns true when any markdown or tag in text was styled.
     */
    private static boolean append(class_5250 out, String text, class_2583 style, int depth) {
        if (depth >= MAX_DEPTH) {
            out.method_10852(class_2561.method_43470(text).method_27696(style));
            return false;
        }
        boolean touched = false;
        var matcher = MARKDOWN.matcher(text);
        int last = 0;
        while (matcher.find()) {
            // Any markdown match counts as a change, even when the recursive call below styles
            // nothing more.
            touched = true;
            appendPlain(out, text.substring(last, matcher.start()), style);
            int group = firstGroup(matcher);
            var inner = matcher.group(group);
            var childStyle = styleFor(group, style);
            if (group == 1) {
                // Spoiler: tagged with a fresh key so reveals are tracked per span.
                var key = SPOILER + NEXT_SPOILER.incrementAndGet();
                childStyle = childStyle.method_10975(key);
                // Spoiler text is not recursed into, so markdown and tags inside a spoiler stay
                // literal.
                out.method_10852(class_2561.method_43470(inner).method_27696(childStyle));
            } else {
                // Nested spans stack styles: "**__x__**" gives x both bold and underline.
                append(out, inner, childStyle, depth + 1);
            }
            last = matcher.end();
        }
        // With no markdown match, only tags can make the text differ.
        if (last == 0) {
            return appendPlain(out, text, style) || touched;
        }
        appendPlain(out, text.substring(last), style);
        return true;
    }

    private static boolean appendPlain(class_5250 out, String text, class_2583 style) {
        if (text.isEmpty()) {
            return false;
        }
        return appendTags(out, text, style);
    }

    private static boolean appendTags(class_5250 out, String text, class_2583 style) {
        var matcher = TAG.matcher(text);
        int last = 0;
        boolean touched = false;
        while (matcher.find()) {
            touched = true;
            if (matcher.start() > last) {
                out.method_10852(class_2561.method_43470(text.substring(last, matcher.start())).method_27696(style));
            }
            // Tags read as a muted marker: dark gray italic over the surrounding style.
            out.method_10852(class_2561.method_43470(matcher.group())
                    .method_27696(style.method_27706(class_124.field_1063).method_10978(true)));
            last = matcher.end();
        }
        if (last < text.length()) {
            out.method_10852(class_2561.method_43470(text.substring(last)).method_27696(style));
        }
        return touched;
    }

    /**
     * Returns the number of the alternative that matched; every alternative needs at least one
     * character, so one group is always set after a successful find.
     */
    private static int firstGroup(Matcher matcher) {
        for (int i = 1; i <= matcher.groupCount(); i++) {
            if (matcher.group(i) != null) {
                return i;
            }
        }
        return 1;
    }

    private static class_2583 styleFor(int group, class_2583 base) {
        return switch (group) {
            case 1 -> base.method_27706(class_124.field_1063);
            case 2 -> base.method_10982(true).method_10978(true);
            case 3 -> base.method_10982(true);
            case 4 -> base.method_30938(true);
            case 5 -> base.method_36140(true);
            case 6 -> base.method_27706(class_124.field_1080);
            // Groups 7 and 8 are both italic.
            default -> base.method_10978(true);
        };
    }

    // ---- spoiler skin (render-time only, never the stored component) ---------

    /**
     * Returns a masked view of {@code line} that draws unrevealed spoilers
     * obfuscated when any is present, or {@code line} unchanged.
     */
    public static class_5481 mask(class_5481 line) {
        if (line == null) {
            return line;
        }
        var any = new boolean[]{false};
        // Returning false stops the walk at the first hidden code point.
        line.accept((index, style, codepoint) -> {
            if (hidden(style)) {
                any[0] = true;
                return false;
            }
            return true;
        });
        if (!any[0]) {
            return line;
        }
        // The view checks REVEALED on every draw, so a later reveal takes effect through the same
        // returned object.
        return sink -> line.accept((index, style, codepoint) ->
                sink.accept(index, hidden(style) ? style.method_36141(true) : style, codepoint));
    }

    /** Reveals EVERY spoiler key present in {@code line}; true if any was newly revealed. */
    public static boolean reveal(class_5481 line) {
        if (line == null) {
            return false;
        }
        var hit = new boolean[]{false};
        line.accept((index, style, codepoint) -> {
            var key = keyOf(style);
            // add returns false for keys already revealed, so only a first reveal sets hit.
            if (key != null && REVEALED.add(key)) {
                hit[0] = true;
            }
            return true;
        });
        return hit[0];
    }

    public static boolean hasHidden(class_5481 line) {
        if (line == null) {
            return false;
        }
        var any = new boolean[]{false};
        line.accept((index, style, codepoint) -> {
            if (hidden(style)) {
                any[0] = true;
                return false;
            }
            return true;
        });
        return any[0];
    }

    private static boolean hidden(class_2583 style) {
        var key = keyOf(style);
        return key != null && !REVEALED.contains(key);
    }

    private static String keyOf(class_2583 style) {
        var insertion = style.method_10955();
        // Any insertion carrying the prefix counts as a spoiler key.
        return insertion != null && insertion.startsWith(SPOILER) ? insertion : null;
    }

    /** Re-hides every spoiler. */
    public static void forgetRevealed() {
        // Keys stay on the components, so every spoiler shown again draws hidden.
        REVEALED.clear();
    }
}
