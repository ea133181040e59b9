package xyz.melvator.wavemotes.server;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checks inline reply quotes against what was actually said here.
 *
 * <p>A client composes a reply as {@code "↪ <author>: <quote> | <message>"} (see the client's
 * ChatReply.compose), where the quote may be cut short with a trailing "…". A quote that matches
 * none of the author's recent lines is invented: it would put words in someone's mouth, so it is
 * defused into plain text.
 */
public final class ReplyGuard {
    /** NONE: no reply quote. GENUINE: the author said it. INVENTED: nobody said it. */
    public enum Verdict { NONE, GENUINE, INVENTED }

    private static final String ARROW = "↪";
    private static final String SEPARATOR = " | ";
    /** Lines kept per speaker, and speakers kept, least recently heard dropped first. */
    private static final int LINES = 64;
    private static final int SPEAKERS = 512;

    private static final Map<String, Deque<String>> SAID = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Deque<String>> eldest) {
            return size() > SPEAKERS;
        }
    };

    private ReplyGuard() {
    }

    public static synchronized Verdict check(String text) {
        Quote quote = quote(text);
        if (quote == null) {
            return Verdict.NONE;
        }
        Deque<String> lines = SAID.get(quote.author.toLowerCase(Locale.ROOT));
        if (lines != null) {
            for (String line : lines) {
                if (quote.cut ? line.startsWith(quote.text) : line.equals(quote.text)) {
                    return Verdict.GENUINE;
                }
            }
        }
        return Verdict.INVENTED;
    }

    /** The same words without the reply arrow, so no client shows them as a quote. */
    public static String defuse(String text) {
        return text.startsWith(ARROW) ? "[unverified] " + text.substring(ARROW.length()).stripLeading() : text;
    }

    /** Keeps what a player said, without any quote of theirs, as typed and as shown with emotes. */
    public static synchronized void remember(String playerName, String plainText) {
        if (playerName == null || playerName.isEmpty() || plainText == null) {
            return;
        }
        String said = plainText;
        Quote own = quote(plainText);
        if (own != null) {
            said = plainText.substring(plainText.indexOf(SEPARATOR) + SEPARATOR.length());
        }
        Deque<String> lines = SAID.computeIfAbsent(playerName.toLowerCase(Locale.ROOT), name -> new ArrayDeque<>());
        lines.addFirst(normal(said));
        String shown = normal(ServerEmotes.expand(said, Integer.MAX_VALUE));
        if (!shown.equals(lines.peekFirst())) {
            lines.addFirst(shown);
        }
        while (lines.size() > LINES) {
            lines.removeLast();
        }
    }

    public static synchronized void forgetAll() {
        SAID.clear();
    }

    private record Quote(String author, String text, boolean cut) {
    }

    /** The quote at the start of a line, or null when the line is no reply. */
    private static Quote quote(String text) {
        if (text == null || !text.startsWith(ARROW)) {
            return null;
        }
        int end = text.indexOf(SEPARATOR);
        String head = (end < 0 ? text : text.substring(0, end)).substring(ARROW.length()).trim();
        int colon = head.indexOf(':');
        if (end < 0 || colon <= 0) {
            return null;
        }
        String author = head.substring(0, colon).trim();
        if (author.startsWith("<") && author.endsWith(">")) {
            author = author.substring(1, author.length() - 1);
        }
        String quoted = normal(head.substring(colon + 1));
        boolean cut = quoted.endsWith("…") || quoted.endsWith("...");
        if (cut) {
            quoted = quoted.substring(0, quoted.length() - (quoted.endsWith("…") ? 1 : 3)).stripTrailing();
        }
        return author.isEmpty() ? null : new Quote(author, quoted, cut);
    }

    /** As a client writes a quote: one line, single spaces, and '|' as '¦' so it cannot end the quote. */
    private static String normal(String text) {
        return text.replaceAll("\\s+", " ").replace('|', '\u00A6').strip();
    }
}
