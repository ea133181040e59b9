package xyz.melvator.wavemotes.client.reply;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

/**
 * Inline replies as they travel in plain chat: {@code <Steve> ↪ Alex: quoted words | my answer}.
 * The quote is the author replied to and a short copy of their message; everything after the first
 * {@code " | "} is the answer. On screen the quote becomes a header line above the message:
 * {@code ↪ Alex: quoted words} then {@code <Steve> my answer}, and both forms read back alike.
 */
@Environment(EnvType.CLIENT)
public final class ChatReply {
    private ChatReply() {}

    private static final String ARROW = "\u21AA ";
    private static final String SEPARATOR = " | ";
    /** Vanilla's chat limit. */
    private static final int LIMIT = 256;
    /** Longest quote, in chars, before it is cut with "…". */
    private static final int QUOTE_MAX = 48;

    /** A chat line: {@code <author> body}. */
    private static final Pattern LINE = Pattern.compile("<([^<>\\n]{1,48})> (.*)", Pattern.DOTALL);
    /** A reply body: {@code ↪ author: quote | answer}; the quote never holds " | ". */
    private static final Pattern REPLY = Pattern.compile("\u21AA ([^:\\n]{1,48}): (.*?) \\| (.*)", Pattern.DOTALL);

    private record Line(String author, String wire) {}

    /** Reads a plain line, or a decorated one whose first line is the quote header. */
    private static Line parse(String line) {
        if (line == null) return null;
        String header = null;
        int newline = line.indexOf('\n');
        if (line.startsWith(ARROW) && newline > 0) {
            header = line.substring(0, newline);
            line = line.substring(newline + 1);
        }
        Matcher m = LINE.matcher(line);
        if (!m.matches()) return null;
        return new Line(m.group(1), header == null ? m.group(2) : header + SEPARATOR + m.group(2));
    }

    /** The author of a chat line, or null when the line has none. */
    public static String authorOf(String line) {
        Line parsed = parse(line);
        return parsed == null ? null : parsed.author();
    }

    /** The body as it was sent, quote included; a line without an author is its own body. */
    public static String wireBodyOf(String line) {
        Line parsed = parse(line);
        return parsed != null ? parsed.wire() : line == null ? "" : line;
    }

    /** The body as it was sent, or null when the line has no author. */
    public static String bodyOf(String line) {
        Line parsed = parse(line);
        return parsed == null ? null : parsed.wire();
    }

    /** Whether the line is someone else's reply quoting {@code selfName}. */
    public static boolean repliesTo(String line, String selfName) {
        Line parsed = parse(line);
        if (parsed == null || selfName == null || plainName(parsed.author()).equalsIgnoreCase(selfName)) return false;
        Matcher m = REPLY.matcher(parsed.wire());
        return m.matches() && plainName(m.group(1)).equalsIgnoreCase(selfName);
    }

    /** A body without its reply quote and without the edit mark: the words themselves. */
    public static String replyTargetBody(String body) {
        if (body == null) return "";
        Matcher m = REPLY.matcher(body);
        String words = m.matches() ? m.group(3) : body;
        return words.endsWith(ChatEdit.MARK) ? words.substring(0, words.length() - ChatEdit.MARK.length()) : words;
    }

    /** How long an answer may be so that quote and answer fit in one chat message. */
    public static int budgetFor(String author, String quoted) {
        return LIMIT - header(author, quote(quoted, QUOTE_MAX)).length();
    }

    /**
     * The message that replies to {@code author}'s {@code quoted} with {@code message}. The quote is
     * cut further when needed to stay within the chat limit; with no room at all the message goes
     * out without it.
     */
    public static String compose(String author, String quoted, String message) {
        int room = LIMIT - message.length() - header(author, "").length();
        if (room < 1) return message;
        return header(author, quote(quoted, Math.min(QUOTE_MAX, room))) + message;
    }

    private static String header(String author, String quote) {
        return ARROW + plainName(author) + ": " + quote + SEPARATOR;
    }

    /** One line, no " | ", at most {@code max} chars ending in "…" when cut. */
    private static String quote(String quoted, int max) {
        String text = replyTargetBody(quoted).replaceAll("\\s+", " ").replace('|', '\u00A6').strip();
        if (text.length() <= max) return text;
        int cut = max - 1;
        // A surrogate pair is never split.
        if (cut > 0 && Character.isHighSurrogate(text.charAt(cut - 1))) cut--;
        return text.substring(0, cut) + "\u2026";
    }

    /** The name without a " [tag]" suffix and without colons, which would end the header's name. */
    private static String plainName(String author) {
        return author == null ? "" : author.replaceFirst("\\s+\\[[^]]+]$", "").replace(":", "");
    }

    /**
     * Puts the quote of a reply on its own grey header line above {@code <author> answer}. Other
     * lines are returned as they are.
     */
    public static class_2561 decorate(class_2561 text) {
        String flat = text.getString();
        Matcher line = LINE.matcher(flat);
        if (!line.matches()) return text;
        Matcher reply = REPLY.matcher(line.group(2));
        if (!reply.matches()) return text;
        int wire = line.start(2);
        class_5250 out = class_2561.method_43473();
        out.method_10852(class_2561.method_43470(ARROW + reply.group(1) + ": " + reply.group(2))
                .method_27692(class_124.field_1080));
        out.method_27693("\n");
        out.method_10852(slice(text, 0, wire));
        out.method_10852(slice(text, wire + reply.start(3), flat.length()));
        return out;
    }

    /** Chars [from, to) of the flat text, each run keeping its style. */
    private static class_2561 slice(class_2561 text, int from, int to) {
        class_5250 out = class_2561.method_43473();
        int[] offset = {0};
        text.method_27658((style, part) -> {
            int start = Math.max(0, from - offset[0]);
            int end = Math.min(part.length(), to - offset[0]);
            if (end > start) out.method_10852(class_2561.method_43470(part.substring(start, end)).method_27696(style));
            offset[0] += part.length();
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }
}
