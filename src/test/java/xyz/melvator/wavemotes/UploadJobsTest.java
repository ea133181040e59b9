package xyz.melvator.wavemotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client jobs C13 (emote sync), C18 (sending images) and C20 (screenshots), played in one game session: the
 * player types at the console, and these tests read what was printed, the files written, and what the stand-in
 * upload endpoint took in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UploadJobsTest {
    private static final Path RUN = Game.RUN;
    private static Game game;

    @BeforeAll
    static void join() throws Exception {
        game = new Game();
        // The patch notes open once, a moment after the first join.
        game.look("== NotesScreen");
        game.type(":click Done");
    }

    @AfterAll
    static void leave() throws Exception {
        game.close();
    }

    @Test
    @Order(1)
    void c13SyncWritesAndLoadsTheEmotePackOnce() throws Exception {
        // The join's sync downloads the service's three extra emotes and reloads resources with the new pack; the hub
        // announced meanwhile names its own manifest, which syncs into its own folder once that sync has ended.
        for (int i = 0; i < 300 && game.printed().split("\\(3 new\\)").length < 3; i++) Thread.sleep(100);
        assertEquals(3, game.printed().split("\\(3 new\\), reloading resources").length, game.printed());
        game.type("/wc sync");
        game.see("sync: emotes up to date (3 dynamic)");
        Thread.sleep(500);
        // The pack is already loaded: no second reload.
        String after = game.printed().substring(game.printed().lastIndexOf("emotes up to date"));
        assertFalse(after.contains("reloading resources") || after.contains("loading this server's emote pack"), after);
        Path dynamic = RUN.resolve("config/wavechat/dynamic");
        Path pack = dynamic.resolve(Files.readString(dynamic.resolve("last.txt")).trim()).resolve("pack");
        assertTrue(Files.isRegularFile(pack.resolve("pack.mcmeta")));
        assertTrue(Files.readString(pack.resolve("assets/minecraft/font/default.json")).contains("emote_dyn/party.png"));
        assertTrue(Files.size(pack.resolve("assets/minecraft/textures/font/emote_dyn/party.png")) > 0);
        // A restart on this game directory (a second game, its own hub stand-in on a spare port, this one's serving):
        // the first resource load opens the cached pack, so the join's syncs need no reload.
        Path log = Files.createTempFile("restart", ".log");
        Process restart = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                System.getProperty("java.class.path"), "-Djdk.net.hosts.file=stubs/hosts", "-Dstandin.run=" + RUN,
                "-Dstandin.port=0", "standin.Launcher", "--name", "Alex").redirectErrorStream(true)
                .redirectOutput(log.toFile()).start();
        restart.outputWriter().append(":wait 60000\n").close();
        for (int i = 0; i < 600 && restart.isAlive() && new String(Files.readAllBytes(log)).split("up to date").length < 3; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        restart.destroy();
        String second = new String(Files.readAllBytes(log));
        assertTrue(second.contains("emotes up to date") && !second.contains("loading this server's emote pack")
                && !second.contains("reloading resources"), second);
        // With dynamic emotes switched off, a manual sync is refused.
        game.type("/wc");
        game.look("Server emotes: ON");
        game.type(":click Server emotes");
        game.type(":key escape");
        game.type("/wc sync");
        game.see("manual sync ignored: dynamic emotes OFF");
    }

    @Test
    @Order(2)
    void c13TheSyncedAnimatedEmoteMovesInTheFontSheet() throws Exception {
        // The sync's reload baked the emotes into a glyph sheet; the animated one (U+E202) is redrawn there as it plays.
        String before = font();
        Thread.sleep(1000);
        String after = font();
        assertEquals(glyph(before, "e200"), glyph(after, "e200"), after);
        assertNotEquals(glyph(before, "e202"), glyph(after, "e202"), after);
    }

    /** What ":font" prints: each baked glyph's code point, slot in the sheet and checksum of its pixels there. */
    private static String font() throws Exception {
        game.type(":font");
        game.see("[FONT] e202");
        game.see("\n");
        return game.printed().substring(game.printed().lastIndexOf("[FONT] e200"));
    }

    private static String glyph(String font, String codePoint) {
        return font.lines().filter(line -> line.startsWith("[FONT] " + codePoint)).findFirst().orElse("none");
    }

    @Test
    @Order(3)
    void c18SendAFileToADiscordChannelAndPasteOneInChat() throws Exception {
        Path dir = Files.createTempDirectory("wcsend");
        Path cat = dir.resolve("cat.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", cat.toFile());
        Files.writeString(dir.resolve("notes.txt"), "not a picture");
        game.type("/wcsend " + dir.resolve("notes.txt"));
        game.see("[CHAT] notes.txt is not an image.");
        game.type("/wcsend " + cat);
        game.look("#screenshots");
        game.type(":click #screenshots");
        game.look("To #screenshots");
        game.look("64x48");
        game.type(":type my cat");
        game.type(":key enter");
        game.see("[standin] upload by Steve to #screenshots: ");
        game.see("\"my cat\"");
        // Ctrl+V in chat with a copied path: a text file's path is pasted as text, an image's opens the compose screen.
        game.type(":key t");
        game.type(":wait 200");
        for (Path copied : new Path[] {dir.resolve("notes.txt"), cat}) {
            game.type(":key ctrl+a");
            game.type(":key ctrl+x");
            game.type(":type " + copied);
            game.type(":key ctrl+a");
            game.type(":key ctrl+x");
            game.type(":key ctrl+v");
            if (copied != cat) game.look("text \"" + copied + "\"");
        }
        game.look("== ComposeScreen \"Send image\"");
        game.type(":key enter");
        game.see("[standin] upload by Steve to the community: ");
        // Files dropped on the window with the chat open: the text file is refused, the image is composed and sent.
        game.type(":drop " + dir.resolve("notes.txt") + " " + cat);
        game.see("[CHAT] notes.txt is not an image.");
        game.look("== ComposeScreen \"Send image\"");
        game.type(":key enter");
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(cat)));
        game.see("[standin] upload by Steve to the community: " + sha.substring(0, 16));
        game.type(":key escape");
        // With no screen open a drop is not taken.
        game.type(":drop " + cat);
        game.type(":wait 1000");
        game.look("== no screen");
    }

    @Test
    @Order(4)
    void c20ScreenshotShelfGalleryAndEditor() throws Exception {
        game.type(":key f2");
        game.see("[CHAT] Saved screenshot as ");
        game.see("[TOAST] ScreenshotToast");
        game.see("[CHAT] Share it: [Send to Discord]");
        // The chat offer sends it to a channel.
        game.type(":key t");
        game.type(":wait 200");
        game.type(":click Send to Discord");
        game.look("#screenshots");
        game.type(":click #screenshots");
        game.look("Send image to Discord");
        game.type(":key enter");
        game.see("[standin] upload by Steve to #screenshots: ");
        // The shelf on the chat screen: favourite the newest card, then the gallery.
        game.type(":key t");
        game.look("Screenshots");
        game.type(":click 360,112");
        game.type(":click Screenshots");
        game.look("== ScreenshotPicker");
        game.type(":click Favorites");
        game.look("#ffffd34e ★");
        game.type(":click Uploads");
        game.look("#ff6fc3ff ↑");
        game.type(":click ⌕");
        game.type(":type zzz");
        game.look("No screenshots match");
        game.type(":key escape");
        game.type(":click All");
        // With a card scrolled up under the header, a click on the search field still reaches the field.
        game.type(":click ⌕");
        game.type(":type png");
        game.type(":click 200,150");
        game.type(":scroll -3");
        game.type(":wait 200");
        game.type(":click 170,16");
        game.type(":type x");
        game.look("text \"xpng\"");
        game.type(":key escape");
        game.type(":click 331,45");
        // Smaller cards: the edit action of the first one is on screen; crop, paint, undo, redo, save.
        game.type(":click 190,186");
        game.look("854 × 480 px");
        game.type(":drag 70,39 150,80");
        game.look("615 × 356 px");
        game.type(":click ✎");
        game.type(":drag 200,120 250,150");
        game.type(":key ctrl+z");
        game.type(":key ctrl+shift+z");
        game.type(":click 388,225");
        game.see("[CHAT] Saved as ");
        Path edited;
        try (Stream<Path> shots = Files.list(RUN.resolve("screenshots"))) {
            edited = shots.filter(p -> p.toString().endsWith("-edited.png")).findFirst().orElseThrow();
        }
        BufferedImage image = ImageIO.read(edited.toFile());
        assertEquals(615, image.getWidth());
        assertEquals(356, image.getHeight());
        // The middle of the red stroke, in the cropped image (the crop starts at 240,124 of the 854x480 shot).
        assertEquals(0xFFE31B23, image.getRGB(222, 162));
        // Share from the editor.
        game.look("== ScreenshotPicker");
        game.type(":click 190,186");
        game.look("854 × 480 px");
        // The Share button (the chat line "Share it: ..." drawn first would take the label).
        game.type(":click 377,12");
        game.look("#builds");
        game.type(":click #builds");
        game.look("To #builds");
        game.type(":key enter");
        game.see("[standin] upload by Steve to #builds: ");
    }
}
