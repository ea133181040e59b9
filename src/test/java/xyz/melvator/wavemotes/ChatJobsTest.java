package xyz.melvator.wavemotes;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The chat jobs C5 (private messages and friends), C19 (the native WaveChat screens) and C26 (chat sync), played
 * through the stand-in launcher in this JVM; another player's messages come through the hub stand-in.
 */
class ChatJobsTest {

    @Test
    void c5DirectMessagesFriendsAndWhispers() throws Exception {
        try (Game game = new Game()) {
            game.type("/wc dm Nobody");
            game.see("[CHAT] Nobody is not online here.");
            game.type("/wr hi");
            game.see("[CHAT] Nobody to reply to yet.");
            Game.hub("/standin/dm", "{\"from\":\"Alex\",\"to\":\"Steve\",\"body\":\"hi Steve\"}");
            Game.hub("/standin/dm", "{\"from\":\"Bea\",\"to\":\"Steve\",\"body\":\"are you there?\"}");
            game.see("[CHAT] Alex whispers to you: hi Steve");
            game.see("[CHAT] Bea whispers to you: are you there?");
            // Bea's, the newest conversation, opens; Alex's message is still unread.
            game.type("/wc dm");
            game.look("Alex (1)");
            game.type(":click Alex (1)");
            game.type(":type hello Alex");
            game.type(":key enter");
            game.see("[CHAT] You whisper to Alex: hello Alex");
            game.type(":click Add friend");
            game.look("Requested");
            Game.hub("/standin/dm", "{\"from\":\"Alex\",\"to\":\"Steve\",\"action\":\"friend_accept\"}");
            game.look("Unfriend");
            game.type(":click Unfriend");
            game.look("Add friend");
            game.type(":close");
            game.type("/wr see you");
            game.see("[CHAT] You whisper to Alex: see you");
        }
    }

    @Test
    void c19NativeChatAndProfileScreens() throws Exception {
        try (Game game = new Game()) {
            game.type("/w4vechat");
            game.look("WaveChat · General");
            game.type(":type hello native");
            // Sending waits for the server to confirm the native view.
            game.look("Enviar\" at 345,208 70x20\n");
            game.type(":key enter");
            game.look("[general] Steve: hello native");
            // Rows from the top of the message area (y 62): the first is 15 px high.
            game.type(":click 20,64");
            game.type(":rclick 20,64");
            game.look("Este mensaje no responde a otro.");
            game.type(":click Responder");
            game.type(":click Mensaje");
            game.type(":type a reply");
            game.type(":wait 200");
            game.type(":key enter");
            game.look("↪ Steve: hello native");
            game.type(":click 20,85");
            game.type(":click Editar");
            game.type(":click Mensaje");
            game.type(":type !");
            // Sending is enabled from the text at the screen's next tick, as a player's pause between keys allows.
            game.type(":wait 200");
            game.type(":key enter");
            game.look("Steve: a reply!");
            game.type(":click 20,64");
            game.type(":click ♥");
            game.look("♥ 1");
            game.type(":click 20,64");
            game.type(":click Borrar");
            game.look("↪ Steve: [mensaje borrado]");
            game.type(":click Canal ▶");
            game.look("WaveChat · News");
            game.type(":click Perfil");
            game.look("Minecraft: Steve");
            game.type(":click Nombre visible");
            game.type(":type Stevie");
            game.type(":click Guardar");
            game.look("Perfil guardado.");
            game.type(":close");
            game.type(":close");
        }
    }

    @Test
    void c26RepliesAndReactionsFollowServerMessageIds() throws Exception {
        try (Game game = new Game("--unpaired")) {
            readNotes(game);
            game.type("it is hot :fire:");
            game.see("[CHAT] <Steve> it is hot \uE103");
            // The next chat-sync poll gives the line its server id; then its emote reacts.
            game.type(":wait 4000");
            game.type(":key t");
            game.type(":wait 200");
            game.type(":click 114,196");
            game.look("#ffeeeeee 1");
            game.type(":rclick hot");
            game.type(":click Reply to Steve");
            game.type(":type so true");
            game.type(":key enter");
            // Said in chat by the chat-sync service (its quote is the text it heard), not sent as a chat line.
            game.see("[CHAT] ↪ Steve: it is hot :fire:\\n<Steve> so true");
            // A reaction clicked by mistake is taken back on its chip, and the server's next poll agrees.
            game.type(":key t");
            game.type(":wait 200");
            game.type(":click \uE103");
            game.type(":wait 4000");
            game.type(":screen");
            game.see("<Steve> it is hot");
            String chat = game.printed().substring(game.printed().lastIndexOf("== class_408"));
            assertFalse(chat.contains("#ffeeeeee 1"), chat);
            game.type(":key escape");
        }
    }

    /** The patch notes open a few seconds after joining until read once: read (closed) here. */
    private static void readNotes(Game game) throws Exception {
        game.type(":close");
        if (Files.exists(Game.RUN.resolve("config/wavechat/patch-notes-seen.txt"))) return;
        game.look("NotesScreen");
        game.type(":click Done");
    }
}
