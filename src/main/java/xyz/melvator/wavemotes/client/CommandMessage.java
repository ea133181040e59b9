package xyz.melvator.wavemotes.client;

import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Where the <em>message part</em> of a chat command starts.
 * <p>
 * Only a fixed set of message-taking commands is recognised; each one skips its declared number of
 * leading arguments (a target selector {@code @x[...]} counts as one argument up to its closing bracket).
 * Any other command yields -1, so its text is never touched.
 * <p>
 * Everything here is pure - a cheap string scan.
 */
@Environment(EnvType.CLIENT)
public final class CommandMessage {

    private CommandMessage() {}

    /** Commands whose message argument starts after N leading arguments. */
    private static final Map<String, Integer> ARGUMENTS_BEFORE_TEXT = Map.of(
            "msg", 1, "tell", 1, "w", 1, "r", 0,
            "teammsg", 0, "tm", 0, "me", 0, "say", 0);

    /**
     * The index (into the full chat line, leading {@code /} included) where the chat message part starts,
     * if the line is a command that takes a message.
     *
     * @return start index of the message part, or -1 when there is no editable message part
     */
    public static int inChatLine(String chatLine) {
        if (chatLine == null) return -1;
        int lead = 0;
        while (lead < chatLine.length() && Character.isWhitespace(chatLine.charAt(lead))) lead++;
        // Leading whitespace before the slash is skipped, but the returned index still counts from
        // the start of the original line.
        return chatLine.startsWith("/", lead) ? find(chatLine, lead + 1) : -1;
    }

    /** Same as {@link #inChatLine} but for text already starting after the {@code /}. */
    public static int inCommand(String afterSlash) {
        return afterSlash == null ? -1 : find(afterSlash, 0);
    }

    /**
     * An emote shortcode that is <em>closed</em> ({@code :code:}) and sits at the end of the text,
     * at the start or after whitespace.
     */
    private static final Pattern CLOSED_SHORTCODE =
            Pattern.compile("(?s).*?(?:^|\\s):[A-Za-z0-9_+\\-]{1,64}:$");

    public static boolean endsWithShortcode(String s) {
        return s != null && CLOSED_SHORTCODE.matcher(s).matches();
    }

    /**
     * Apply a message-text transformation to a chat line, touching only the message part.
     */
    public static String mapText(String chatLine, int messageStart, UnaryOperator<String> transform) {
        // An index at or past the end means the message part is empty, so the line comes back
        // unchanged.
        if (chatLine == null || messageStart < 0 || messageStart >= chatLine.length()) return chatLine;
        String text = chatLine.substring(messageStart);
        String out = transform.apply(text);
        // A null or unchanged result returns the same chatLine instance rather than a rebuilt
        // copy.
        return (out == null || out.equals(text)) ? chatLine : chatLine.substring(0, messageStart) + out;
    }

    /** @param i index where the command name starts @return start of the message part, or -1 */
    private static int find(String s, int i) {
        int first = wordEnd(s, i);
        // A line with no space makes the whole rest the command name. Any name not in the table
        // gives -1.
        int before = ARGUMENTS_BEFORE_TEXT.getOrDefault(s.substring(i, first), -1);
        if (before < 0) return -1; // unknown command: never guess
        int end = first;
        for (int a = 0; a < before; a++) {
            // Exactly one space must come before each argument. A double space or a tab gives -1
            // rather than being skipped.
            if (end >= s.length() || s.charAt(end) != ' ') return -1;
            end = argumentEnd(s, end + 1);
            if (end < 0) return -1;
        }
        // A single space must follow, and the message starts after it. Example: "/msg bob hi"
        // gives 9.
        return end < s.length() && s.charAt(end) == ' ' ? end + 1 : -1;
    }

    /** End of one argument; a selector {@code @x[...]} stops at its closing bracket, -1 if unterminated. */
    private static int argumentEnd(String s, int i) {
        if (i >= s.length() || s.charAt(i) == ' ') return -1;
        if (s.charAt(i) != '@') return wordEnd(s, i);
        int j = i + 1;
        while (j < s.length() && Character.isLetter(s.charAt(j))) j++;
        // A bare selector such as @a ends after its letters, and the caller checks the character
        // there.
        if (j >= s.length() || s.charAt(j) != '[') return j;
        int depth = 0; char quote = 0;
        for (; j < s.length(); j++) {
            char c = s.charAt(j);
            if (quote != 0) {
                // Inside quotes, a backslash skips the next character, so an escaped quote does
                // not end the string.
                if (c == '\\') j++;
                else if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') quote = c;
            else if (c == '[' || c == '{') depth++;
            else if (c == ']' || c == '}') {
                // Brackets and braces share one depth counter, so "@e[nbt={a:[1]}]" ends only at
                // the outer bracket.
                if (--depth == 0) return j + 1;
            }
        }
        return -1;
    }

    private static int wordEnd(String s, int i) {
        while (i < s.length() && s.charAt(i) != ' ') i++;
        return i;
    }
}
