package xyz.melvator.wavemotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
        hub("/standin/servers", "{\"instance\":\"s2-other\",\"name\":\"s2other\"}");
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
            String code = hub("/standin/discord/code", "{\"discord_name\":\"alex_d\"}").get("code").getAsString();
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
        hub("/standin/servers", "{\"instance\":\"s5-other\",\"name\":\"s5other\"}");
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
        Path journal = Path.of("run/config/wavechat/native-dispatch.log");
        try (Game game = new Game()) {
            // Time for the client's native view to get ready and tell the server so.
            Thread.sleep(8000);
            long before = Files.exists(journal) ? Files.readAllLines(journal).size() : 0;
            hub("/standin/post", "{\"channel\":\"general\",\"name\":\"Dana\",\"body\":\"hello from the hub\"}");
            game.look("[general] Dana: hello from the hub");
            Thread.sleep(3000);
            // The envelope, not the plain line a client that is not ready gets; journalled once, never again.
            assertFalse(game.printed().contains("[discord] Dana"), game.printed());
            assertEquals(before + 1, Files.readAllLines(journal).size());
        }
    }

    /** A POST to the stand-in hub's own admin routes; the answer as JSON. */
    private static JsonObject hub(String path, String json) throws Exception {
        if (!Game.started) {
            try (Game game = new Game()) {
                game.see("native shared-channel relay enabled");
            }
        }
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("https://hub.wavechat.test" + path))
                .POST(HttpRequest.BodyPublishers.ofString(json)).header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        return JsonParser.parseString(answer.body()).getAsJsonObject();
    }

    /** The launcher in this JVM, typed at through its standard input, with everything it prints. */
    private static final class Game implements AutoCloseable {
        static boolean started;
        private final PipedOutputStream keys = new PipedOutputStream();
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final PrintStream stdout = System.out, stderr = System.err;
        private final InputStream stdin = System.in;
        private final Thread thread;
        private int seen;

        Game() throws IOException {
            PrintStream capture = new PrintStream(out, true, StandardCharsets.UTF_8);
            System.setIn(new PipedInputStream(keys, 1 << 16));
            System.setOut(capture);
            System.setErr(capture);
            thread = new Thread(() -> {
                try {
                    standin.Launcher.main(new String[] {"--no-exit"});
                } catch (Exception failed) {
                    failed.printStackTrace();
                }
            }, "launcher");
            thread.start();
            started = true;
        }

        void type(String line) throws IOException {
            keys.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            keys.flush();
        }

        String printed() {
            return out.toString(StandardCharsets.UTF_8);
        }

        /** Looks at the screen (":screen") every second until it shows the text. */
        void look(String text) throws Exception {
            for (int i = 0; i < 30; i++, Thread.sleep(1000)) {
                type(":screen");
                Thread.sleep(200);
                int at = printed().indexOf(text, seen);
                if (at >= 0) {
                    seen = at + text.length();
                    return;
                }
            }
            throw new AssertionError("never shown: " + text + "\n---\n" + printed());
        }

        /** Waits until the text is printed after what was seen last. */
        void see(String text) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                int at = printed().indexOf(text, seen);
                if (at >= 0) {
                    seen = at + text.length();
                    return;
                }
            }
            throw new AssertionError("never printed: " + text + "\n---\n" + printed());
        }

        @Override
        public void close() throws Exception {
            if (thread.isAlive()) {
                type(":quit");
                thread.join(30_000);
            }
            System.setIn(stdin);
            System.setOut(stdout);
            System.setErr(stderr);
            stdout.print(printed());
        }
    }
}
