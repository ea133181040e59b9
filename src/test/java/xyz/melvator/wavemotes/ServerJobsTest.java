package xyz.melvator.wavemotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The server jobs S1-S7, played through the stand-in launcher running in this JVM: one player joins the
 * in-process server with the mod's client, types at the console, and these tests read what was printed (chat,
 * screens, logs) and ask the stand-in hub. Needs -Djdk.net.hosts.file=stubs/hosts.
 */
class ServerJobsTest {

    @Test
    void s1StartReadsTheConfigAndStartsTheRelay() throws Exception {
        try (Game game = new Game()) {
            game.see("W4VE native identity pairing loaded");
            game.see(":shortcodes: will be expanded for everyone, up to 16 per message");
            game.see("native shared-channel relay enabled");
        }
    }

    @Test
    void s2JoinAnnouncesTheHubAndLeavingTellsIt() throws Exception {
        Game.hub("/standin/servers", "{\"instance\":\"s2-other\",\"name\":\"s2other\"}");
        try (Game game = new Game()) {
            game.type(":wait 2000");
            game.type("/wc hub");
            game.see("hub.wavechat.test");
            game.type(":respawn");
            game.type("/chat s2other off");
            game.see("You will not see s2other's chat here until you leave.");
            game.type(":leave");
            game.type(":wait 1500");
        }
        // The hub heard of the leave: a hide that lasts until leaving is gone at the next join.
        try (Game game = new Game()) {
            game.type("/chat s2other");
            game.see("You see s2other's chat here.");
        }
    }

    @Test
    void s3IdentityGrantGivesTheClientItsHubSession() throws Exception {
        try (Game game = new Game()) {
            // The granted proof is exchanged for a hub session, so the native chat lists the hub's channels.
            game.type("/w4vechat");
            game.look("WaveChat · General");
            assertFalse(game.printed().contains("native player session is unavailable"), game.printed());
        }
    }

    @Test
    void s4LinkAndUnlinkAgainstTheHub() throws Exception {
        try (Game game = new Game()) {
            game.type("/link");
            game.see("Getting your link code...");
            game.see("Your link code: ");
            String code = Game.hub("/standin/discord/code", "{\"discord_name\":\"alex_d\"}").get("code").getAsString();
            game.type(":wait 2100");
            game.type("/link " + code);
            game.see("Linked to the Discord account alex_d. /unlink undoes it.");
            game.type(":wait 2100");
            game.type("/link ZZZ-999");
            game.see("That code is not valid or has expired.");
            game.type(":wait 2100");
            game.type("/unlink");
            game.see("Unlinked. Your Minecraft and Discord accounts are separate again.");
        }
    }

    @Test
    void s5ChatListsHidesAndShowsOtherServers() throws Exception {
        Game.hub("/standin/servers", "{\"instance\":\"s5-other\",\"name\":\"s5other\"}");
        try (Game game = new Game()) {
            game.type("/chat");
            game.see("Chat from the other servers:");
            game.see("s5other  shown [hide]");
            game.type(":wait 1100");
            game.type("/chat s5other forever");
            game.see("You will not see s5other's chat here, also next time.");
            game.type(":wait 1100");
            game.type("/chat s5other");
            game.see("You are hiding s5other's chat for good.");
            game.type(":wait 1100");
            game.type("/chat s5other on");
            game.see("You see s5other's chat here again.");
            game.type(":wait 1100");
            game.type("/chat nowhere");
            game.see("There is no server called nowhere");
        }
    }

    @Test
    void s6ChatIsRewrittenAndCaptured() throws Exception {
        try (Game game = new Game()) {
            game.type("it is hot :fire:");
            game.see("<Steve> it is hot \uE103");
            game.type("↪ Alex: I never said that | lol");
            game.see("<Steve> [unverified] Alex: I never said that | lol");
            game.type(":wait 2000");
            game.type("/w4vechat");
            game.look("Steve: it is hot :fire:");
        }
    }

    @Test
    void s7RelayDeliversHubMessagesToTheReadyClientAndJournalsThem() throws Exception {
        Path journal = Game.RUN.resolve("config/wavechat/native-dispatch.log");
        try (Game game = new Game()) {
            // Time for the client's native view to get ready and tell the server so.
            Thread.sleep(8000);
            long before = Files.exists(journal) ? Files.readAllLines(journal).size() : 0;
            Game.hub("/standin/post", "{\"channel\":\"general\",\"name\":\"Dana\",\"body\":\"hello from the hub\"}");
            game.look("[general] Dana: hello from the hub");
            Thread.sleep(3000);
            // The envelope, not the plain line a client that is not ready gets; journalled once, never again.
            assertFalse(game.printed().contains("[discord] Dana"), game.printed());
            assertEquals(before + 1, Files.readAllLines(journal).size());
        }
    }
}
