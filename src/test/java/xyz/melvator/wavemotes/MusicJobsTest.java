package xyz.melvator.wavemotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The music jobs (C6-C12) in one session of the launcher, as the player drives them: the music screen, the
 * /wc music commands, jam invites in chat, the jams screens and the HUD card. The songs are the stand-in hub's
 * short Ogg files (4 and 8 s). A second listener, Alex, is another client of the music hub, played here by its
 * HTTP calls. The server is an unpaired one, so WaveChat decorates the game's own chat (jam invites as buttons).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MusicJobsTest {
    private static final String MUSIC = "https://api.chatmod.example/v1/music/";
    private static Game game;
    private static Path songs;
    private static String alexToken = "";

    @BeforeAll
    static void join() throws Exception {
        songs = Files.createTempDirectory("songs");
        Files.copy(Path.of("stubs/music/aurora.ogg"), songs.resolve("Dawn.ogg"));
        Files.copy(Path.of("stubs/music/aurora.ogg"), songs.resolve("Dawn's End.ogg"));
        Files.copy(Path.of("stubs/music/cinder.ogg"), songs.resolve("Night.ogg"));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", songs.resolve("Dawn.png").toFile());
        game = new Game("--unpaired");
        game.see("client initialised");
        game.type(":wait 4000");
        game.type(":close");
    }

    @AfterAll
    static void quit() throws Exception {
        game.close();
    }

    /** Types into the music screen's box and presses Enter. */
    private static void box(String text) throws Exception {
        game.type(":click Song, link or album");
        game.type(":key ctrl+a");
        game.type(":key backspace");
        game.type(":type " + text);
        game.type(":key enter");
    }

    /** What the HUD draws with no screen open. */
    private static String hud() throws Exception {
        game.type(":wait 300");
        int from = game.printed().length();
        game.type(":screen");
        game.see("== no screen (HUD)");
        Thread.sleep(300);
        return game.printed().substring(from);
    }

    /** A call to the music hub as Alex's client makes it: his token, or his name and a session-server join. */
    private static JsonObject alex(String path, String form) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        if (alexToken.isEmpty()) form += joined("Alex");
        HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(MUSIC + path))
                .POST(HttpRequest.BodyPublishers.ofString(form + (alexToken.isEmpty() ? "" : "&token=" + alexToken)))
                .header("Content-Type", "application/x-www-form-urlencoded").header("X-WaveChat-Token", alexToken).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        JsonObject json = JsonParser.parseString(answer.body()).getAsJsonObject();
        if (json.has("token")) alexToken = json.get("token").getAsString();
        return json;
    }

    /** A session-server join of a fresh server id as that player: the form fields that prove him without a token. */
    private static String joined(String name) throws Exception {
        String server = UUID.randomUUID().toString().replace("-", "");
        String profile = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("https://sessionserver.mojang.com/session/minecraft/join"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"accessToken\":\"\",\"selectedProfile\":\"" + profile
                        + "\",\"serverId\":\"" + server + "\"}")).header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.discarding());
        return "&username=" + name + "&serverId=" + server;
    }

    @Test
    @Order(1)
    void c6MusicScreenSearchesLinksAlbumsQueueTransportPlacementAndTool() throws Exception {
        game.type("/wc music");
        game.look("== MusicScreen");
        // HUD placement, while the list is empty (on a small window its one row overlaps the bottom buttons):
        // the card dragged down, made fainter, saved on leaving.
        game.type(":click Move card");
        game.look("(100%)");
        game.type(":drag 10,10 200,120");
        game.type(":scroll -1");
        game.type(":scroll -1");
        game.look("(90%)");
        game.type(":click Done");
        game.look("== MusicScreen");
        JsonObject config = JsonParser.parseString(Files.readString(Game.RUN.resolve("config/wavechat.json"))).getAsJsonObject();
        assertEquals(90, config.get("musicHudOpacity").getAsInt());
        assertTrue(config.get("musicHudY").getAsDouble() > 0.3, config.toString());
        // Without the local tool a SoundCloud link has nowhere to come from; the Install button fetches the tool. The
        // song it fetches is shared with the hub before any heartbeat has brought a jam token.
        box("https://soundcloud.com/port-443/cinder-loop");
        game.look("nobody has added");
        game.type(":click Install the music tool");
        game.look("The music tool is ready.");
        box("https://soundcloud.com/port-443/cinder-loop");
        game.see("shared Cinder Loop with the music server: HTTP 200");
        game.look("ffffffff Cinder Loop");
        game.type(":click Stop");
        box("a");
        game.look("Type a song name or paste a link.");
        box("aurora");
        game.look("1. Aurora Steps");
        game.look("6e7a8a YouTube Music\n");
        for (String engine : List.of("YouTube Music", "YouTube", "MusicBrainz", "Deezer", "iTunes", "Server library")) {
            game.type(":click ...");
            game.type(":click " + engine);
            game.type(":key enter");
            game.look("1. Aurora Steps");
            game.look("6e7a8a " + engine + "\n");
        }
        // Links: a VK page that names no playlist, a VK playlist, a Spotify album, a YouTube song.
        box("https://vk.com/music");
        game.look("Paste a link to a VK album or playlist.");
        box("https://vk.com/music/playlist/-100_1");
        game.look("ffffdd88 Loopback Sessions");
        game.look("ff888899 VK\n");
        game.type(":click Add to queue");
        game.look("Added 2 songs. 2 in the queue.");
        // The queue is prefetched (the mark shows on rows away from the pointer), then edited: down, remove.
        game.type(":click 5,5");
        game.look("ff77cc88 ✓");
        game.type(":click 352,180");
        game.look("2. Aurora Steps");
        game.type(":click 370,180");
        game.look("Queue (1)");
        box("https://open.spotify.com/album/1yXJJH5nzQ1r5EJuStZejJ");
        game.look("ffffdd88 Loopback Sessions");
        game.type(":click Play all");
        game.look("ffffffff Aurora Steps");
        // Transport: pause, seek on the bar while paused, skip, resume, volume, back, stop.
        game.type(":click Pause");
        game.look("\"Resume\"");
        game.type(":click 308,71");
        game.look("0:03 / 0:04");
        game.type(":click Next song");
        game.look("ffffffff Bramble Waltz");
        game.type(":click Pause");
        game.look("\"Resume\"");
        game.type(":click Resume");
        game.look("\"Pause\"");
        game.type(":click 297,106");
        game.look("Volume: 50%");
        game.type(":click Previous song");
        game.look("Queue (1)");
        game.type(":click Stop");
        game.look("ff888888 Nothing is playing.");
        box("https://youtu.be/aUr0raStep1");
        game.look("ffffffff Aurora Steps");
        game.type(":click ...");
        game.type(":click SoundCloud");
        game.type(":click Songs");
        box("cinder");
        game.look("1. Cinder Loop");
        game.look("6e7a8a SoundCloud");
        game.type(":click Stop");
        // The plus on a catalogue's album reads its songs from the catalogue, as opening the album does. (The queue
        // is emptied first: while a queued song is fetched ahead, the engine button is greyed out.)
        game.type(":click Queue (1)");
        game.type(":click 370,180");
        game.look("Queue (0)");
        game.type(":click ...");
        game.look("== MusicSearchOptionsScreen");
        game.type(":click Deezer");
        game.type(":click Albums");
        box("loopback");
        game.look("2 songs");
        game.type(":click 370,180");
        game.look("ffffffff Aurora Steps");
        game.look("1. Bramble Waltz");
        game.type(":click Stop");
        game.type(":click 370,180");
        game.look("Queue (0)");
        // An album left before its songs came (MusicBrainz answers once a second) keeps them out of the next one.
        game.type(":click ...");
        game.look("== MusicSearchOptionsScreen");
        game.type(":click MusicBrainz");
        box("t o");
        game.look("Click a song to play it.");
        game.type(":click Albums");
        game.look("Loopback Sessions");
        int from = game.printed().length();
        game.type(":scroll -1");
        game.type(":click Night Build");
        game.type(":click 98,210");
        game.type(":click Loopback Sessions");
        game.look("1. Aurora Steps");
        assertFalse(game.printed().substring(from).contains("1. Cinder Loop"), game.printed().substring(from));
        game.type(":close");
    }

    @Test
    @Order(2)
    void c7PlayALocalOggFileWithItsCoverAndLength() throws Exception {
        game.type("/wc music play " + songs.resolve("Nowhere.ogg"));
        game.see("No encuentro " + songs.resolve("Nowhere.ogg"));
        game.type("/wc music play " + songs.resolve("Dawn's End.ogg"));
        game.see("[CHAT] ♪ Dawn's End (0:03)");
        game.type("/wc music play " + songs.resolve("Dawn.ogg"));
        game.see("[CHAT] ♪ Dawn (0:03)");
        // The card makes room for the cover beside the title.
        game.type("/wc music");
        game.look("(106,40) #ffffffff Dawn");
        game.look("On this computer");
        game.type(":close");
        assertFalse(game.printed().contains("could not read the cover"), game.printed());
    }

    @Test
    @Order(3)
    void c8StopForwardBackSeekAndVolumeCommands() throws Exception {
        game.type("/wc music play " + songs.resolve("Night.ogg"));
        game.type("/wc music seek 6");
        assertTrue(hud().contains("0:06 / 0:08"));
        game.type("/wc music back");
        assertTrue(hud().contains("0:00 / 0:08"));
        game.type("/wc music vol 150");
        game.see("Integer must not be more than 100, found 150");
        game.type("/wc music vol 40");
        // Ten seconds on from the start is past the end: the song is over.
        game.type("/wc music fwd");
        game.type(":wait 1000");
        assertFalse(hud().contains(" / 0:08"));
        game.type("/wc music play " + songs.resolve("Night.ogg"));
        game.type("/wc music stop");
        assertFalse(hud().contains(" / 0:08"));
        game.type("/wc music");
        game.look("Volume: 40%");
        game.type(":close");
    }

    @Test
    @Order(4)
    void c9InviteIntoTheChatBoxAndJoinFromTheButton() throws Exception {
        game.type("/wc music invite");
        game.see("[CHAT] Nothing is playing.");
        game.type("/wc music join br4mbleWltz " + System.currentTimeMillis());
        game.see("[CHAT] Joining the jam...");
        game.look(") Bramble Waltz\n");
        game.type("/wc music invite");
        game.look("text \"♪ Bramble Waltz [jam:br4mbleWltz:");
        game.type(":key enter");
        game.see("[CHAT] <Steve> ♪ Bramble Waltz [Join]");
        game.type(":key t");
        game.look("TextField \"chat editor\"");
        game.type(":click [Join]");
        game.see("[CHAT] Joining the jam...");
        game.type(":key escape");
    }

    @Test
    @Order(5)
    void c10StatsAndTheLastErrorCopied() throws Exception {
        game.type("/wc music oops");
        game.see("[CHAT] No error to copy.");
        // A link that the tool cannot read is a real failure, with a code.
        game.type("/wc music");
        box("https://example.com/song");
        game.look("Something went wrong (MUSIC-");
        game.type(":close");
        game.type("/wc music oops");
        game.see("[CHAT] MUSIC-");
        game.see("Unsupported URL: https://example.com/song");
        game.see("[CHAT] Copied the last error to the clipboard.");
        game.type("/wc music stats");
        game.see("h de música");
        game.see("Quien más oye: §fSteve");
    }

    @Test
    @Order(6)
    void c12HudCardWhilePlayingUnlessHidden() throws Exception {
        game.type("/wc music play " + songs.resolve("Night.ogg"));
        String drawn = hud();
        assertTrue(drawn.contains(") Night") && drawn.contains(" / 0:08"), drawn);
        game.type("/wc music");
        game.type(":click Songs");
        game.type(":click Move card");
        game.type(":click Music card: on");
        game.type(":click Done");
        game.type(":close");
        assertFalse(hud().contains(" / 0:08"));
        game.type("/wc music");
        game.type(":click Songs");
        game.type(":click Move card");
        game.type(":click Music card: off");
        game.type(":click Done");
        game.type(":close");
        assertTrue(hud().contains(" / 0:08"));
        game.type("/wc music stop");
    }

    @Test
    @Order(7)
    void c11JamsRoomsPresenceAndTheFetchRelay() throws Exception {
        // Alex wants a song nobody has given the hub; Steve has the tool, so his next heartbeat brings him the errand.
        alex("listening", "id=&epoch=0&title=&artist=&room=&seq=0&change=0&paused=0&pos=0&canfetch=0");
        alex("want", "id=c1nderL00p0&query=Port+443+Cinder+Loop&title=Cinder+Loop");
        game.type("/wc music join aUr0raStep1 " + System.currentTimeMillis());
        game.see("fetching Cinder Loop for Alex, who cannot");
        game.see("shared Cinder Loop with the music server: HTTP 200");
        // A song Alex knows only by its link: Steve's tool fetches it from that link.
        String link = "https://soundcloud.com/the-stand-ins/bramble-waltz";
        String id = "x" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(link.getBytes(StandardCharsets.UTF_8)));
        alex("want", "id=" + id + "&query=" + link + "&title=Bramble+Waltz");
        game.type("/wc music join br4mbleWltz " + System.currentTimeMillis());
        game.see("fetching Bramble Waltz for Alex, who cannot");
        game.see("shared Bramble Waltz with the music server: HTTP 200");
        // Alex plays it; Steve finds his jam, joins it, talks in the room, names it and leaves (no room to open then).
        alex("listening", "id=c1nderL00p0&epoch=" + System.currentTimeMillis()
                + "&title=Cinder+Loop&artist=Port+443&room=&seq=0&change=1&paused=0&pos=0&canfetch=0");
        // Four more players play: more jams than the three rows shown, and a click on a button below the rows is the
        // button's.
        for (String name : List.of("Bea", "Cai", "Dee", "Eli")) {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(MUSIC + "listening"))
                    .POST(HttpRequest.BodyPublishers.ofString("id=aUr0raStep1&epoch=" + System.currentTimeMillis()
                            + "&title=Aurora+Steps&artist=The+Stand-ins&room=&seq=0&change=1&paused=0&pos=0&canfetch=0" + joined(name)))
                    .header("Content-Type", "application/x-www-form-urlencoded").build(), HttpResponse.BodyHandlers.discarding());
        }
        game.type("/wc music");
        game.type(":click Jams");
        game.look("ff8ed8ff Alex");
        game.type(":click Done");
        game.look("== no screen (HUD)");
        game.type("/wc music");
        game.type(":click Jams");
        game.look("ff8ed8ff Alex");
        game.type(":click Alex");
        game.look("== JamRoomScreen");
        game.look("Cinder Loop");
        game.type(":type hello all");
        game.type(":key enter");
        game.look("hello all");
        // Steve's heartbeats have put him in Alex's room.
        JsonObject room = alex("listening", "id=c1nderL00p0&epoch=0&title=Cinder+Loop&artist=Port+443&room=jam-alex&seq=0"
                + "&change=0&paused=0&pos=0&canfetch=0");
        assertTrue(room.get("listeners").toString().contains("Steve"), room.toString());
        alex("jam/chat", "room=jam-alex&text=hi+Steve");
        game.look("hi Steve");
        game.type(":click Name it");
        game.type(":click Name it");
        game.type(":type Night crew");
        game.type(":click Save");
        game.type(":wait 500");
        game.type(":click Back");
        game.type(":click My groups");
        game.look("# Night crew");
        game.type(":click # Night crew");
        game.look("== JamRoomScreen");
        game.type(":click Leave");
        game.look("Button \"Start a jam\" at 59,212 100x20 inactive");
        game.type(":close");
    }
}
