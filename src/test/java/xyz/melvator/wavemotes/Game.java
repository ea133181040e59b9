package xyz.melvator.wavemotes;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

/** The launcher in this JVM, typed at through its standard input, with everything it prints. */
final class Game implements AutoCloseable {
    /** The game directory, fresh for each test class (each runs in its own JVM). */
    static final Path RUN = freshRun();
    /**
     * Set by every constructor and never cleared, so hub starts its own launcher at most once per
     * JVM.
     */
    static boolean started;
    private final PipedOutputStream keys = new PipedOutputStream();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out, stderr = System.err;
    private final InputStream stdin = System.in;
    private final Thread thread;
    /**
     * Offset in the capture just past the last matched text; a text matched once cannot satisfy a
     * later wait.
     */
    private int seen;

    Game() throws IOException {
        this(new String[0]);
    }

    /** The launcher with extra options (e.g. "--unpaired"). */
    Game(String... options) throws IOException {
        String[] args = new String[options.length + 1];
        // "--no-exit" always comes first, so Game("--unpaired") runs main with ["--no-exit",
        // "--unpaired"].
        args[0] = "--no-exit";
        System.arraycopy(options, 0, args, 1, options.length);
        PrintStream capture = new PrintStream(out, true, StandardCharsets.UTF_8);
        // The pipe holds 64 KiB, and type blocks while that much is still unread by the launcher.
        System.setIn(new PipedInputStream(keys, 1 << 16));
        System.setOut(capture);
        System.setErr(capture);
        thread = new Thread(() -> {
            try {
                standin.Launcher.main(args);
            } catch (Exception failed) {
                // Printed into the capture, since standard error is redirected by then.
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

    /** Looks at the screen (":screen") every quarter second until it shows the text. */
    void look(String text) throws Exception {
        // Each round asks for a fresh screen dump, then waits 250 ms before searching, for up to
        // 30 s in all.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            type(":screen");
            Thread.sleep(250);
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
        // Unlike look, this types nothing and only polls every 100 ms.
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
        // A launcher that already ended is not sent ":quit"; otherwise it gets up to 30 s to stop.
        if (thread.isAlive()) {
            type(":quit");
            thread.join(30_000);
        }
        System.setIn(stdin);
        System.setOut(stdout);
        System.setErr(stderr);
        // Echoes the whole capture to the real output, so a test's report shows the session.
        stdout.print(printed());
    }

    /** A POST to the stand-in hub's own admin routes; the answer as JSON. */
    static JsonObject hub(String path, String json) throws Exception {
        if (!Game.started) {
            try (Game game = new Game()) {
                game.see("native shared-channel relay enabled");
            }
        }
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("https://hub.wavechat.test" + path))
                .POST(HttpRequest.BodyPublishers.ofString(json)).header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the test, with the body as the message.
        assertEquals(200, answer.statusCode(), answer.body());
        return JsonParser.parseString(answer.body()).getAsJsonObject();
    }

    private static Path freshRun() {
        try {
            // With the property unset and a working directory of /x, this makes a directory like
            // /x/run-123. The property then names that directory for the rest of this JVM.
            Path base = Path.of(System.getProperty("standin.run", "run")).toAbsolutePath();
            Files.createDirectories(base.getParent());
            Path run = Files.createTempDirectory(base.getParent(), base.getFileName() + "-");
            System.setProperty("standin.run", run.toString());
            return run;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
