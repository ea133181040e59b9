/*
 * Exercises ReplyGuard's record of spoken lines: each test clears that shared record, stores lines
 * with remember, then passes check a reply built by ChatReply.compose and expects GENUINE, or
 * INVENTED for a quote that nobody said.
 */
package xyz.melvator.wavemotes.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xyz.melvator.wavemotes.client.reply.ChatReply;

/** Quoted replies checked against what was said, in the shape the client composes them. */
class ReplyGuardTest {
    @BeforeEach
    void forget() {
        // The record is reached through static calls, so without clearing it one test's remembered
        // lines could make another test's quotes pass.
        ReplyGuard.forgetAll();
    }

    @Test
    void aQuoteOfSomethingSaidPassesWhateverTheCaseOfTheName() {
        ReplyGuard.remember("Alex", "meet me at spawn | bring food");
        assertEquals(ReplyGuard.Verdict.GENUINE, ReplyGuard.check(ChatReply.compose("alex", "meet me at spawn | bring food", "ok")));
    }

    @Test
    void aCutQuoteMatchesTheStartAndOnlyTheAnswerOfAReplyIsQuotable() {
        String longLine = "this is a rather long message that the client will cut short for the quote";
        ReplyGuard.remember("Alex", longLine);
        assertEquals(ReplyGuard.Verdict.GENUINE, ReplyGuard.check(ChatReply.compose("Alex", longLine, "yes")));
        ReplyGuard.remember("Bob", ChatReply.compose("Alex", longLine, "I agree"));
        assertEquals(ReplyGuard.Verdict.GENUINE, ReplyGuard.check(ChatReply.compose("Bob", "I agree", "me too")));
        // Alex's words quoted under Bob's name are rejected, even though they appear inside Bob's
        // stored reply.
        assertEquals(ReplyGuard.Verdict.INVENTED, ReplyGuard.check("\u21AA Bob: this is a rather long | me too"));
    }
}
