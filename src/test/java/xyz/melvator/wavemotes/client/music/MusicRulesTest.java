/*
 * Covers the music rules that need no running game. These are safe names for ids and links, jam
 * invite lines, join tickets, queue advance on failure, the advance timeout, saving the queue with
 * a resume point, and the search fallback. MusicQueue is static, so clean empties it after each
 * test and no tracks carry into the next one.
 */
package xyz.melvator.wavemotes.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.melvator.wavemotes.client.WaveOops;

/** The music rules that hold without a running game: names, tickets, the queue, invites and search fallbacks. */
class MusicRulesTest {

    /**
     * A track with a plain id. The search and resolve lambdas below return it.
     */
    private static final Track SONG = new Track("aUr0raStep1", "Aurora Steps", "The Stand-ins", null, 4);

    @AfterEach
    void clean() {
        MusicQueue.clear();
    }

    @Test
    void safeNamesKeepSafeIdsAndTurnLinksIntoStableTokenIds() {
        // An id that is already safe comes back unchanged, and an empty string stays empty.
        assertEquals("aUr0raStep1", MusicService.safeName("aUr0raStep1"));
        assertEquals("", MusicService.safeName(""));
        // A link becomes a token of 1 to 64 letters, digits, '_' or '-'. The same link always
        // gives the same token. The token is already safe, so it passes through unchanged, and a
        // different link gives a different token.
        String link = MusicService.safeName("https://soundcloud.com/port-443/cinder-loop");
        assertTrue(link.matches("[A-Za-z0-9_-]{1,64}"), link);
        assertEquals(link, MusicService.safeName("https://soundcloud.com/port-443/cinder-loop"));
        assertEquals(link, MusicService.safeName(link));
        assertNotEquals(link, MusicService.safeName("https://soundcloud.com/port-443/other"));
    }

    @Test
    void jamInvitesCarryTheSafeIdAndCannotBeSpoofedByTheTitle() {
        String linked = LocalFetch.idOf("https://soundcloud.com/a/b");
        // The title copies an invite tag. The invite must take the track id and ignore the title.
        String line = JamInvite.compose(new Track(linked, "[jam:fake:1234567890]", "", null, 0));
        // find reads the session back: its id is the linked id and its epoch is within a minute of
        // now.
        JamInvite.Session session = JamInvite.find(line);
        assertEquals(linked, session.id());
        assertTrue(Math.abs(System.currentTimeMillis() - session.epoch()) < 60_000);
        // strip drops the real tag and shows the title's brackets as parentheses, so the fake tag
        // no longer has the invite's bracket form.
        assertEquals("\u266a (jam:fake:1234567890)", JamInvite.strip(line));
        // A local file path gives no invite at all, only an empty string.
        assertEquals("", JamInvite.compose(new Track("/home/me/Music/song.ogg", "Song", "", null, 0)));
    }

    @Test
    void aNewerJoinSupersedesAndAManualJoinHoldsOffTheRoomUntilItEnds() {
        long manual = MusicService.claimManualJoin();
        assertTrue(MusicService.current(manual));
        // A plain claimJoin taken while a manual join is running gets a ticket that is not
        // current. The manual ticket stays current.
        long follow = MusicService.claimJoin();
        assertFalse(MusicService.current(follow));
        assertTrue(MusicService.current(manual));
        // Finishing the dead ticket leaves the manual join in place. Only finishing the manual
        // ticket ends it.
        MusicService.finishJoin(follow);
        assertTrue(MusicService.current(manual), "finishing a dead ticket releases nothing");
        MusicService.finishJoin(manual);
        assertFalse(MusicService.current(manual));

        // With no manual join running, a newer claim supersedes the older one.
        long first = MusicService.claimJoin();
        long second = MusicService.claimJoin();
        assertFalse(MusicService.current(first));
        assertTrue(MusicService.current(second));
        MusicService.cancel();
        assertFalse(MusicService.current(second), "a stop or a new choice voids the join");
        MusicService.finishJoin(second);
    }

    @Test
    void aFailedAdvanceGoesBackToTheQueueButASupersededOneDoesNot() {
        Track named = new Track("", "Aurora Steps", "The Stand-ins", null, 0);
        List<Track> restored = new ArrayList<>();
        List<Exception> failed = new ArrayList<>();
        // The arguments are: the requested track, the resolver, the audio fetch, the starter, the
        // still-current check, the restore callback and the failure callback. Here the resolver
        // returns SONG, the fetch throws, and the starter must never run.
        QueueAdvance.<String>run(named, t -> SONG, t -> { throw new IOException("no audio"); },
                (t, audio) -> { throw new AssertionError("must not start"); }, () -> true, restored::add, failed::add);
        // The queue gets back the requested track "named", not the SONG it was resolved to.
        assertEquals(List.of(named), restored, "the requested track goes back, not the resolved one");
        assertEquals("no audio", failed.get(0).getMessage());

        restored.clear();
        boolean[] current = {true};
        // The resolver makes the run stale before the fetch succeeds. Nothing starts and nothing
        // goes back to the queue.
        QueueAdvance.<String>run(named, t -> { current[0] = false; return SONG; }, t -> "audio",
                (t, audio) -> { throw new AssertionError("must not start"); }, () -> current[0], restored::add, failed::add);
        assertTrue(restored.isEmpty());
    }

    @Test
    void anUnfinishedAdvanceHoldsOffTheNextOneUntilItTimesOut() {
        // With both flags true and a start of 0, the next advance is still held at exactly
        // ADVANCE_TIMEOUT_MILLIS. One millisecond later it may go, so the bound is strict.
        assertFalse(MusicPlayer.shouldAdvance(true, true, 0, MusicPlayer.ADVANCE_TIMEOUT_MILLIS));
        assertTrue(MusicPlayer.shouldAdvance(true, true, 0, MusicPlayer.ADVANCE_TIMEOUT_MILLIS + 1));
        assertFalse(MusicPlayer.shouldAdvance(false, false, 0, 0));
    }

    @Test
    void theQueueIsSavedAndReadBackWithTheResumePoint(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("queue.json");
        MusicQueue.add(SONG);
        MusicQueue.add(new Track("", "Cinder Loop", "Port 443", "https://i.ytimg.com/x.jpg", 8));
        // Saving and then loading gives back the upcoming list.
        MusicQueue.save(file);
        assertEquals(MusicQueue.upcoming(), MusicQueue.load(file));
        // The saved entries have no "at" field, so resumeAt returns 0.
        assertEquals(0, MusicQueue.resumeAt(file), "nothing was playing");

        // The first entry carries at = 2.5, which becomes the resume point. The second entry has
        // only an id, and load still accepts both entries.
        Files.writeString(file, "[{\"id\":\"aUr0raStep1\",\"title\":\"Aurora Steps\",\"at\":2.5},{\"id\":\"x\"}]");
        assertEquals(2.5, MusicQueue.resumeAt(file));
        assertEquals(2, MusicQueue.load(file).size());
        // A negative "at" resumes at 0. The bare number 7 is not an entry, so load returns an
        // empty list.
        Files.writeString(file, "[{\"id\":\"a\",\"at\":-3}, 7]");
        assertEquals(0, MusicQueue.resumeAt(file));
        assertTrue(MusicQueue.load(file).isEmpty(), "one bad entry drops the whole file");
    }

    @Test
    void aSongKnownByNameTakesTheFirstSearchThatFindsOneWithAnId() throws Exception {
        // There are three finders: one throws, one finds only a track without an id, and one finds
        // SONG.
        MusicService.Finder broken = (q, n) -> { throw new IOException("YouTube is not answering"); };
        MusicService.Finder idless = (q, n) -> List.of(new Track("", q, "", null, 0));
        MusicService.Finder found = (q, n) -> List.of(SONG);
        // firstFound skips the failure and the result with no id, and returns the first track that
        // has an id.
        assertEquals(SONG, MusicService.firstFound("aurora", List.of(broken, idless, found)));
        // If no finder yields an id, firstFound throws an IOException, and WaveOops.expected
        // counts it as expected.
        IOException none = assertThrows(IOException.class, () -> MusicService.firstFound("aurora", List.of(broken, idless)));
        assertTrue(WaveOops.expected(none), "nothing found is an expected failure");

        // Plain words and a playlist link are searched. A single video link is not searched, and
        // videoId takes the v parameter and leaves out the others.
        assertTrue(YouTubeSearch.isSearchable("aurora steps"));
        assertFalse(YouTubeSearch.isSearchable("https://youtu.be/aUr0raStep1"), "one song is played, not searched");
        assertTrue(YouTubeSearch.isSearchable("https://www.youtube.com/playlist?list=OLAK5uy_x"));
        assertEquals("aUr0raStep1", YouTubeSearch.videoId("https://music.youtube.com/watch?v=aUr0raStep1&si=z"));
    }
}
