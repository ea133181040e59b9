/*
 * Checks ServerConfig.load against a temporary folder: with no file it returns DEFAULTS and writes
 * wavechat-server.json, and a file with bad values or broken JSON still yields a usable config.
 */
package xyz.melvator.wavemotes.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** wavechat-server.json: defaults written on first start, wrong values falling back. */
class ServerConfigTest {
    @TempDir
    Path dir;

    @Test
    void aMissingFileIsWrittenWithTheDefaults() {
        assertEquals(ServerConfig.DEFAULTS, ServerConfig.load(dir));
        assertTrue(Files.exists(dir.resolve("wavechat-server.json")));
        // A second load reads back the file just written and must give the same defaults.
        assertEquals(ServerConfig.DEFAULTS, ServerConfig.load(dir));
    }

    @Test
    void wrongValuesFallBackOneByOne() throws Exception {
        Files.writeString(dir.resolve("wavechat-server.json"), "{\"hub\":\"https://hub.example\",\"check_replies\":\"no\","
                + "\"max_emotes\":1000,\"native_capture_channel\":\"has spaces\",\"native_relay\":false}");
        // Each bad entry (a string for check_replies, 1000 emotes, a channel with spaces) gets its
        // own default, while valid entries such as the hub are kept.
        assertEquals(new ServerConfig("https://hub.example", true, true, 64, false, ""), ServerConfig.load(dir));
        Files.writeString(dir.resolve("wavechat-server.json"), "{not json");
        assertEquals(ServerConfig.DEFAULTS, ServerConfig.load(dir));
    }
}
