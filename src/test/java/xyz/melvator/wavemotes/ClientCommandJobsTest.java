package xyz.melvator.wavemotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client's own commands and screens (C1-C4, C14-C17), played as the player does in one session of the launcher
 * on the paired server; C3 needs the WaveChat chat renderer, which a paired server's native chat replaces, so it
 * rejoins an unpaired one. The session starts from a broken wavechat.json that the client must repair.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientCommandJobsTest {
    private static final Path RUN = Game.RUN;
    private static final Path CONFIG = RUN.resolve("config/wavechat.json");
    private static Game game;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(RUN.resolve("config/wavechat"));
        Files.writeString(CONFIG, "{\"mediaScalePercent\": 5, \"chatLinksMode\": \"sometimes\", \"notificationSoundSemitone\": 40,"
                + " \"enabledServers\": null, \"promptedServers\": null, \"shelfMode\": 7}");
        Files.deleteIfExists(RUN.resolve("config/wavechat/patch-notes-seen.txt"));
        if (Files.isDirectory(RUN.resolve("mods"))) {
            try (var jars = Files.list(RUN.resolve("mods"))) {
                for (Path jar : jars.toList()) Files.delete(jar);
            }
        }
        game = new Game();
    }

    @AfterAll
    static void quit() throws Exception {
        game.close();
    }

    private static String config() throws Exception {
        return Files.readString(CONFIG);
    }

    /** Waits until wavechat.json holds the text (the console runs typed lines after the test typed them). */
    private static void saved(String text) throws Exception {
        for (int i = 0; i < 50 && !config().contains(text); i++) Thread.sleep(100);
        assertTrue(config().contains(text), config());
    }

    /** Waits until the text was printed at all (things that happen on their own, in any order). */
    private static void printed(String text) throws InterruptedException {
        for (int i = 0; i < 300 && !game.printed().contains(text); i++) Thread.sleep(100);
        assertTrue(game.printed().contains(text), "never printed: " + text + "\n---\n" + game.printed());
    }

    @Test
    @Order(1)
    void c1StartRepairsTheConfigOffersTheScopeAndShowsThePatchNotes() throws Exception {
        game.see("client initialised");
        // localhost was not listed: the scope is offered once, with a link that runs /wc here.
        game.see("[CHAT] WaveChat is off on localhost, so its images are not shown. [Turn it on]");
        printed("[WaveChat] sync: ");
        game.look("== NotesScreen \"WaveChat ");
        game.type(":click Done");
        game.look("== no screen");
        assertTrue(Files.exists(RUN.resolve("config/wavechat/patch-notes-seen.txt")));
        game.type("/wc");
        game.type(":click Chat");
        game.look("Image size: 100%");
        game.look("Chat links: All");
        game.type(":click Notification sound");
        game.look("Pitch: +12");
        game.type(":click Done");
        // At 427x240 the Chat tab's media URL row lies over Done: Esc closes (and saves) the screen.
        game.type(":key escape");
        game.look("== no screen");
        saved("\"shelfMode\": \"always\"");
        assertTrue(config().contains("\"promptedServers\": [\n    \"localhost\"\n  ]"), config());
    }

    @Test
    @Order(2)
    void c14HereAndHub() throws Exception {
        game.type("/wc here");
        game.see("[CHAT] WaveChat is now on for localhost.");
        saved("\"localhost\"\n  ],\n  \"promptedServers");
        game.type("/wc hub");
        game.see("[CHAT] Hub: https://hub.wavechat.test (");
        game.type("/wc hub https://hub.wavechat.test/");
        game.see("[CHAT] Saved hub https://hub.wavechat.test/.");
        saved("\"localhost\": \"https://hub.wavechat.test\"");
        game.type("/wc hub https://nowhere.invalid");
        game.see("[CHAT] No hub answered at https://nowhere.invalid.");
    }

    @Test
    @Order(3)
    void c15UpdateCheckOnJoinAndInstall() throws Exception {
        printed("[TOAST] WaveChat update: WaveChat ");
        printed(" is available. [Update now]");
        printed("[CHAT] Stand-in release ");
        game.type("/wc update now");
        game.see("[CHAT] wc update now<--[HERE]");
        game.type("/wc update");
        game.see("[CHAT] Checking for updates...");
        game.see(" is installed. Restart the game to use it.");
        Path jar;
        try (var jars = Files.list(RUN.resolve("mods"))) {
            jar = jars.filter(p -> p.getFileName().toString().matches("wavechat-[0-9.]+\\+1\\.21\\.1\\.jar")).findFirst().orElseThrow();
        }
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            String meta = new String(zip.getInputStream(zip.getEntry("fabric.mod.json")).readAllBytes());
            assertTrue(jar.getFileName().toString().contains(meta.replaceAll(".*\"version\":\"([^\"]+)\".*", "$1") + "+"), meta);
        }
    }

    @Test
    @Order(4)
    void c2ConfigScreenServersAndNotificationSound() throws Exception {
        game.type("/wavechat");
        game.look("== ConfigScreen");
        game.type(":click Chat");
        game.type(":click Mentions & tags");
        game.look("Mentions & tags: OFF");
        game.type(":click Server list");
        game.look("== ServerScopeScreen");
        assertTrue(config().contains("\"richTagsEnabled\": false"), config());
        game.type(":click Server address");
        game.type(":type play.example.org");
        game.type(":click 328,176");
        // Not a host name: the Add button stays off.
        game.type(":type nohost");
        game.type(":click 328,176");
        game.type(":click Done");
        game.look("== ConfigScreen");
        assertTrue(config().contains("\"play.example.org\""), config());
        assertFalse(config().contains("nohost"), config());
        game.type(":click Notification sound");
        game.type(":click Search sounds");
        game.type(":type creeper");
        game.type(":click minecraft:entity.creeper.primed");
        game.see("Playing PositionedSoundInstance{minecraft:entity.creeper.primed");
        game.type(":click Search sounds");
        game.type(":type zzz");
        game.look("No sounds match");
        game.type(":click Done");
        game.type(":click Mentions & tags");
        game.type(":key escape");
        saved("\"richTagsEnabled\": true");
        assertTrue(config().contains("\"notificationSoundId\": \"minecraft:entity.creeper.primed\""), config());
    }

    @Test
    @Order(5)
    void c4PatchNotesOnDemand() throws Exception {
        game.type("/wc notes");
        game.look("== NotesScreen");
        game.type(":click Done");
        game.type("/wc notes now");
        game.see("[CHAT] wc notes now<--[HERE]");
    }

    @Test
    @Order(6)
    void c16SoundTest() throws Exception {
        game.type("/wc soundtest");
        game.see("Playing PositionedSoundInstance{minecraft:entity.creeper.primed");
        game.see("[CHAT] Playing the notification sound.");
        game.type("/wc soundtest zombie");
        game.see("[CHAT] wc soundtest zombie<--[HERE]");
        game.type("/wc soundtest creeper");
        game.see("Playing PositionedSoundInstance{minecraft:entity.creeper.primed, master, volume=0.8, pitch=1.0");
        game.see("[CHAT] Playing the creeper test sound.");
    }

    @Test
    @Order(7)
    void c17Media() throws Exception {
        game.type("/wc media test pic1 100 50");
        game.see("[CHAT] [img:pic1:100x50]");
        game.type("/wc media clear");
        // The one cached image is the synced animated emote's GIF, fetched to move its glyph in the font sheet.
        game.see("[CHAT] Deleted 1 cached images.");
        game.type("/wc media reset");
        game.see("[CHAT] Reset 0 hidden or resized images.");
        game.type("/wc media test pic1 0 50");
        game.see("Integer must not be less than 1, found 0");
    }

    @Test
    @Order(8)
    void c3ChatJumpVanillaAndWaveChatOnAnUnpairedServer() throws Exception {
        game.close();
        game = new Game("--unpaired");
        game.type(":wait 3000");
        for (int i = 1; i <= 12; i++) game.type("line " + i);
        game.see("[CHAT] <Steve> line 12");
        // The chat-sync service has told the client each line's id by its next poll (every 3 s).
        game.type(":wait 3500");
        game.type("/wc chat jump nosuch");
        game.type(":screen");
        game.see("text (4,192) <Steve> line 12");
        // The chat-sync service numbers the chat it hears from 1000000001 in each JVM: this is "line 2".
        game.type("/wc chat jump 1000000002");
        game.type(":screen");
        game.see("text (4,192) <Steve> line 2");
        game.type("/wc chat vanilla");
        game.type(":screen");
        game.see("text (4,192) <Steve> line 12");
        saved("\"ownChatEnabled\": false");
        game.type("/wc chat wavechat");
        saved("\"ownChatEnabled\": true");
        game.type("/wc chat");
        game.see("[CHAT] wc chat<--[HERE]");
        // Patch notes come once per version: this second join (the screen dumps above were HUDs) did not open them.
        assertFalse(game.printed().contains("== NotesScreen"), game.printed());
    }
}
