/*
 * Covers inline replies. compose builds "↪ author: quote | answer", and the readers get the
 * author, the wire body and the answer back from a chat line. A budget keeps the whole reply
 * within 256 chars, and repliesTo decides who gets pinged. decorate moves the quote above the
 * line. ChatEdit parses edit notices, applies them to the shown line and makes fingerprints.
 */
package xyz.melvator.wavemotes.client.reply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

/** Inline replies: composing, reading back, the 256-char budget and edit notices. */
class ChatReplyTest {
    @Test
    void aComposedReplyReadsBack() {
        String sent = ChatReply.compose("Alex", "hello there", "hi");
        assertEquals("\u21AA Alex: hello there | hi", sent);
        // Chat shows "<Steve> " before the body. authorOf reads the name in the angle brackets,
        // and wireBodyOf returns the text after it.
        String line = "<Steve> " + sent;
        assertEquals("Steve", ChatReply.authorOf(line));
        assertEquals(sent, ChatReply.wireBodyOf(line));
        // replyTargetBody keeps only the answer after " | ".
        assertEquals("hi", ChatReply.replyTargetBody(ChatReply.bodyOf(line)));
        // A line with no angle-bracket author has a null author, and the whole line counts as its
        // body.
        assertNull(ChatReply.authorOf("Server restarting"));
        assertEquals("Server restarting", ChatReply.wireBodyOf("Server restarting"));
    }

    @Test
    void quotesNeverNestOrBreakTheSeparator() {
        // A quote that is itself a reply keeps only its answer "yo", so quotes never pile up.
        assertEquals("\u21AA Alex: yo | hi", ChatReply.compose("Alex", "\u21AA Bob: x | yo", "hi"));
        // A '|' inside the quote becomes '¦', so " | " stays the only separator.
        assertEquals("\u21AA Alex: a \u00A6 b | hi", ChatReply.compose("Alex", "a | b", "hi"));
    }

    @Test
    void theBudgetKeepsQuoteAndAnswerWithinTheChatLimit() {
        String quote = "x".repeat(100);
        // The prefix "↪ Alex: " is 8 chars, the quote is cut to 47 chars plus "…", and " | " adds
        // 3. That makes 59, so the budget is 256 − 59 = 197.
        int budget = ChatReply.budgetFor("Alex", quote);
        String sent = ChatReply.compose("Alex", quote, "m".repeat(budget));
        assertEquals(256, sent.length());
        assertTrue(sent.startsWith("\u21AA Alex: " + "x".repeat(47) + "\u2026 | "));
        // No room for any quote: the answer goes out alone.
        assertEquals("m".repeat(250), ChatReply.compose("Alex", quote, "m".repeat(250)));
    }

    @Test
    void onlySomeoneElsesReplyToMePings() {
        // The quoted name matches without regard to case. The author of the reply, someone
        // replying to themselves, and a plain mention do not ping.
        assertTrue(ChatReply.repliesTo("<Steve> \u21AA Alex: hi | yo", "alex"));
        assertFalse(ChatReply.repliesTo("<Steve> \u21AA Alex: hi | yo", "Steve"));
        assertFalse(ChatReply.repliesTo("<Alex> \u21AA Alex: me | again", "Alex"));
        assertFalse(ChatReply.repliesTo("<Steve> hello Alex", "Alex"));
    }

    @Test
    void aDecoratedReplyShowsItsQuoteAboveAndReadsTheSame() {
        // Decorating puts the quote on its own line above "<Steve> hi". authorOf and wireBodyOf
        // still recover the original author and wire body.
        String shown = ChatReply.decorate(class_2561.method_43470("<Steve> \u21AA Alex: hello there | hi")).getString();
        assertEquals("\u21AA Alex: hello there\n<Steve> hi", shown);
        assertEquals("Steve", ChatReply.authorOf(shown));
        assertEquals("\u21AA Alex: hello there | hi", ChatReply.wireBodyOf(shown));
        class_2561 plain = class_2561.method_43470("<Steve> hi");
        // A line that is not a reply comes back as the same object.
        assertSame(plain, ChatReply.decorate(plain));
    }

    @Test
    void editNoticesAreReadWithOrWithoutFingerprint() {
        // A notice has the form "✎ name #fingerprint: text". Without "#…" the fingerprint is null,
        // and a line that starts with a player's "<name>" is not a notice.
        assertEquals(new ChatEdit.Notice("Steve", "1a2b3c4d", "fixed it"), ChatEdit.noticeOf("\u270E Steve #1a2b3c4d: fixed it"));
        assertEquals(new ChatEdit.Notice("Steve", null, "x"), ChatEdit.noticeOf("\u270E Steve: x"));
        assertNull(ChatEdit.noticeOf("<Steve> \u270E Steve: x"));
    }

    @Test
    void anEditedReplyKeepsItsQuoteAndItsFingerprintIgnoresTheMark() {
        class_2561 previous = class_2561.method_43470("<Steve> \u21AA Alex: hi | yo");
        // The edit replaces only the answer, keeps the quote and adds " ✎" at the end.
        String shown = ChatEdit.displayed(ChatEdit.noticeOf("\u270E Steve: yes"), previous).getString();
        assertEquals("<Steve> \u21AA Alex: hi | yes \u270E", shown);
        assertEquals("yes", ChatReply.replyTargetBody(ChatReply.wireBodyOf(shown)));
        // The fingerprint ignores the trailing mark. The expected text with a double space before
        // the bar also gives the same value.
        assertEquals(ChatEdit.fingerprint("\u21AA Alex: hi  | yes"), ChatEdit.fingerprint(ChatReply.wireBodyOf(shown)));
        // Adding one character gives a different fingerprint.
        assertFalse(ChatEdit.fingerprint("yes").equals(ChatEdit.fingerprint("yes!")));
    }
}
