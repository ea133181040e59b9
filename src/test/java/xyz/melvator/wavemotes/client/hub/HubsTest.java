/*
 * Checks which hub is in charge for the current server and what that hub decides. A hub remembered
 * in the config beats one announced for the same server. An announced hub counts only for its own
 * host. Endpoints resolve to hub paths or web URLs, and with no hub nothing is restricted and the
 * config URLs serve. The config hub map, the announced hub and the current server are shared
 * static state, so reset clears all three after every test. The last test answers /hello from a
 * local HubServer.
 */
package xyz.melvator.wavemotes.client.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_642;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.HubServer;
import xyz.melvator.wavemotes.client.WaveMotesConfig;

/** Which hub is in charge, and what its answer decides. */
class HubsTest {
    @BeforeAll
    static void setUp() throws Exception {
        FabricLoader.getInstance().standinSetup(Files.createTempDirectory("wavechat-test"));
        WaveMotesConfig cfg = WaveMotesConfig.get();
        cfg.dynamicEmotesEnabled = false;
        cfg.updateCheckEnabled = false;
    }

    @AfterAll
    static void tearDown() {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        cfg.dynamicEmotesEnabled = true;
        cfg.updateCheckEnabled = true;
    }

    @AfterEach
    void reset() {
        WaveMotesConfig.get().hubs.clear();
        // announce(null, null) clears the announced hub, as the end of the first test also shows.
        HubDirectory.announce(null, null);
        class_310.method_1551().standinServer(null);
    }

    @Test
    void theRememberedHubWinsAndAnAnnouncedOneCountsForItsServerOnly() {
        // Remembered hubs are keyed by host name.
        WaveMotesConfig.get().hubs.put("play.example.com", "https://hub.one");
        HubDirectory.announce("play.example.com", "https://hub.two");
        assertEquals("https://hub.one", HubDirectory.of("play.example.com"));
        HubDirectory.announce("other.example.com", "https://hub.two");
        // Once the announcement moves to other.example.com, that host gets hub.two. A host that
        // nothing names gets null.
        assertEquals("https://hub.two", HubDirectory.of("other.example.com"));
        assertNull(HubDirectory.of("third.example.com"));
        HubDirectory.announce(null, null);
        assertNull(HubDirectory.of("other.example.com"));
    }

    @Test
    void endpointsAreHubPathsOrWebUrls() {
        // "/v1/upload" is a path, so it is joined to the base. The https URL is kept as it is. The
        // ftp URL is refused, and a key with no entry gives null.
        Hub hub = new Hub("https://hub.test", "wavechat-hub", "", Set.of(),
                Map.of("upload", "/v1/upload", "media", "https://cdn.test/m/", "music", "ftp://x/"));
        assertEquals("https://hub.test/v1/upload", hub.endpoint("upload"));
        assertEquals("https://cdn.test/m/", hub.endpoint("media"));
        assertNull(hub.endpoint("music"));
        assertNull(hub.endpoint("emotes"));
    }

    @Test
    void withoutAHubNothingIsRestrictedAndTheSettingsServe() {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        // There is no current server and no hub yet. So current() is null, every capability is
        // allowed, and upload and music fall back to the config URLs.
        assertNull(Hubs.current());
        assertTrue(Hubs.can("upload"));
        assertEquals(cfg.uploadUrl, Hubs.upload());
        assertEquals(cfg.musicBaseUrl, Hubs.music());
        // Nothing to remember a hub for, and only https hubs are asked.
        assertFalse(Hubs.remember("https://hub.test"));
        class_310.method_1551().standinServer(new class_642("Test", "play.example.com"));
        // Even with a server set, a base that is not https is refused.
        assertFalse(Hubs.remember("http://hub.test"));
    }

    @Test
    void aRememberedHubDecidesCapabilitiesAndEndpoints() throws Exception {
        HubServer server = HubServer.start();
        server.route("localhost", "GET", "/hello", r -> HubServer.Reply.json(200, JsonParser.parseString(
                "{\"software\":\"wavechat-hub\",\"capabilities\":{\"dm\":true,\"upload\":false},"
                        + "\"endpoints\":{\"upload\":\"/v1/up\",\"music\":\"/v1/tunes/\"}}")));
        // The base must use the port HubServer listens on. The port is read from the system
        // property "standin.port", with 443 as the default.
        String base = "https://localhost:" + Integer.getInteger("standin.port", 443);
        // The server address carries the game port 25565, but the hub is stored under the bare
        // host "localhost", as the next asserts check.
        class_310.method_1551().standinServer(new class_642("Test", "localhost:25565"));

        // The trailing slash is given here. The stored base and the current base both come back
        // without it.
        assertTrue(Hubs.remember(base + "/"));
        assertEquals(base, WaveMotesConfig.get().hubs.get("localhost"));
        assertEquals(base, Hubs.current().base());
        assertTrue(Hubs.can("dm"));
        // The hub turns off "upload", yet Hubs.upload() still returns the hub's path. Capabilities
        // and endpoints are read separately.
        assertFalse(Hubs.can("upload"));
        assertEquals(base + "/v1/up", Hubs.upload());
        assertEquals(base + "/v1/tunes/", Hubs.music());
        // The hub names no media endpoint, so the config's media URL serves.
        assertEquals(WaveMotesConfig.get().mediaBaseUrl, Hubs.media());
    }
}
