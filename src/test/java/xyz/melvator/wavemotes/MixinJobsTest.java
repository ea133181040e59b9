package xyz.melvator.wavemotes;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs that enter through the mixins (C21-C25, S8), played in one session of the launcher as the player does:
 * keys, clicks and typing on the game's screens, which the served Mixin library has transformed at class load. The
 * server is one its owner never paired with the hub, so WaveChat decorates and draws the game's own chat.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class MixinJobsTest {
    private static final String FIRE = "\uE103";
    private static Game game;

    @BeforeAll
    static void join() throws Exception {
        game = new Game("--unpaired");
        game.see("client initialised");
        game.type(":wait 4000");
        game.type(":close");
        game.type("hello there");
        game.see("[CHAT] <Steve> hello there");
    }

    /** A key pressed with no screen open: the game acts on it at its next tick. */
    private static void key(String name) throws Exception {
        game.type(":key " + name);
        game.type(":wait 150");
    }

    @AfterAll
    static void quit() throws Exception {
        game.close();
    }

    @Test
    void c21IncomingChatIsDecoratedAndDrawnByTheWaveChatRenderer() throws Exception {
        game.type("hi ||secret|| https://example.com/x @Steve");
        game.see("block.note_block.pling");
        game.see("[CHAT] <Steve> hi secret https://example.com/x @Steve");
        game.type("↪ Steve: hello there | hi back");
        game.see("[CHAT] ↪ Steve: hello there\\n<Steve> hi back");
        game.type("join me [jam:abcdef:1700000000000]");
        game.see("[CHAT] <Steve> join me [Join]");
        game.type("/wc media test missing1 64 32");
        game.see("image missing1 failed");
        key("t");
        game.look("#ffaaaaaa ↪ Steve: hello there");
        game.look("<Steve> hi ▒▒▒▒▒▒ https://example.com/x");
        game.type(":click ▒");
        game.look("<Steve> hi secret https://example.com/x");
        game.type(":click Image");
        game.look("https://hub.wavechat.test/v1/media/missing1");
        game.type(":key escape");
        game.type(":rclick Image");
        game.look("Open image");
        game.type(":click Open image");
        game.look("MediaViewerScreen \"missing1\"");
        game.type(":key escape");
        game.type(":key escape");
    }

    @Test
    void c22ChatScreenPickerMenuReplyAndEdit() throws Exception {
        key("t");
        game.type(":click :)");
        game.look("Emotes");
        game.type(":key f");
        game.type(":key i");
        game.look(":fi");
        game.type(":click 260,126");
        game.look("text \"" + FIRE + "\"");
        game.type(":key escape");
        game.type(":key enter");
        game.see("[CHAT] <Steve> " + FIRE);
        key("t");
        game.type(":rclick <Steve> hello there");
        game.type(":click Reply to Steve");
        game.type(":type thanks");
        game.type(":key enter");
        game.see("[CHAT] ↪ Steve: hello there");
        game.see("<Steve> thanks");
        key("t");
        game.type(":rclick thanks");
        game.type(":click Edit message");
        game.look("text \"thanks\"");
        game.type(":key escape");
        key("t");
        game.type(":click DM");
        game.look("DirectMessagesScreen");
        game.type(":key escape");
        game.type(":key escape");
        game.type("oldest line");
        for (int i = 1; i <= 25; i++) game.type("line " + i);
        game.see("[CHAT] <Steve> line 25");
        key("t");
        game.type(":drag 330,199 330,169");
        game.type(":rclick oldest line");
        game.look("Copy text");
        game.type(":key escape");
        // Scrolled to the top, a line arrives and pushes out the oldest message, the one in view (with its id, two
        // images tall): the chat keeps drawing, from the new oldest line.
        game.type("pics [img:aa:320x180] [img:bb:320x180]");
        game.type(":wait 4000");
        for (int i = 1; i <= 99; i++) game.type(":bridge news " + i);
        game.see("[CHAT] news 99");
        key("t");
        game.type(":drag 330,199 330,20");
        game.type(":bridge one more");
        game.look("text (4,21) #ffffffff news 1\n");
        game.type(":key escape");
        // Where WaveChat is off (localhost taken off the list, a server with no hub), the input keeps a click where the
        // DM button would be.
        game.type("/wc");
        game.type(":click Chat");
        game.type(":click Server list");
        for (int i = 0; i < 3; i++) game.type(":scroll -1");
        game.type(":click 340,128");
        game.look("Removed localhost");
        game.type(":key escape");
        game.type(":key escape");
        game.close();
        Path server = Game.RUN.resolve("config/wavechat/wavechat-server.json");
        String hub = Files.readString(server);
        Files.writeString(server, "{}");
        game = new Game("--unpaired");
        game.see("[CHAT] WaveChat is off on localhost");
        key("t");
        game.type(":click 410,232");
        game.type(":type x");
        game.look("TextField \"chat editor\" at 4,228 423x12 text \"x\"");
        game.type(":key escape");
        game.close();
        Files.writeString(server, hub);
        game = new Game("--unpaired");
        game.type(":wait 4000");
        game.type("/wc here");
        game.see("[CHAT] WaveChat is now on for localhost.");
    }

    @Test
    void c23EmoteSuggestionsAndShortcodesInTextBoxes() throws Exception {
        key("t");
        game.type(":type :fi");
        game.look("#ffffff00 " + FIRE);
        game.type(":key tab");
        game.look("text \"" + FIRE + "\"");
        game.type(":type x :fire:");
        game.look("text \"" + FIRE + "x " + FIRE + "\"");
        // A shortcode closed mid-line: the rest of the line stays after the caret, not selected.
        game.type(":key left");
        game.type(":type :fire:X");
        game.look("text \"" + FIRE + "x " + FIRE + "X" + FIRE + "\"");
        game.type(":key escape");
    }

    @Test
    void c24SignEmotePickerAndBookShortcodes() throws Exception {
        game.type(":sign");
        game.type(":click 327,214");
        game.look("Emotes");
        game.type(":type fi");
        game.type(":click 172,104");
        game.type(":key escape");
        game.type(":type hi");
        game.type(":click Done");
        game.see("[SIGN] {#ffffff}" + FIRE + "hi | ");
        game.type(":book");
        game.type(":type look :fire:");
        game.type(":click Done");
        game.see("[BOOK] saved: look " + FIRE);
    }

    @Test
    void c25PauseMenuButtonsAndChatFromTheInventory() throws Exception {
        Game.hub("/standin/dm", "{\"from\":\"Alex\",\"to\":\"Steve\",\"body\":\"psst\"}");
        game.see("Alex whispers to you: psst");
        key("escape");
        game.look("Button \"Music\"");
        game.look("text (416,212) #ffffff 1\n");
        game.type(":click Messages");
        game.look("DirectMessagesScreen");
        game.type(":key escape");
        game.type(":key escape");
        game.type("/wc");
        game.type(":click Chat");
        game.look("Inventory chat: OFF");
        game.type(":click Inventory chat");
        game.type(":key escape");
        key("e");
        key("t");
        game.look("class_408 \"Chat screen\"");
        game.type(":key escape");
    }

    @Test
    void s8DeepslateBreaksTwiceAsFastWithANetheritePickaxe() throws Exception {
        game.type(":mine deepslate");
        game.see("[MINE] Deepslate broken after 301 ticks with minecraft:air");
        game.type(":mine deepslate netherite_pickaxe");
        game.see("[MINE] tick 1: +0.2000 = 0.2000");
        game.see("[MINE] Deepslate broken after 5 ticks with minecraft:netherite_pickaxe");
    }
}
