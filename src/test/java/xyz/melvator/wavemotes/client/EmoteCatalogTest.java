/*
 * Loads the emote catalog once, then checks how shortcodes in text become glyphs, how the built-in
 * switch applies, how a saved external emote gets its token and how emotes sent by a server join
 * name search. All tests share the static catalog and the shared config. Changes that are not
 * undone stay for the rest of the class, such as the saved "pepe" entry and the merged server
 * emotes.
 */
package xyz.melvator.wavemotes.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Shortcode expansion and lookup, over the jar's emotes.json. */
class EmoteCatalogTest {
    @BeforeAll
    static void setUp() throws Exception {
        // The loader is set up on a new temporary directory before load runs, so the catalog is
        // loaded against that directory.
        FabricLoader.getInstance().standinSetup(Files.createTempDirectory("wavechat-test"));
        EmoteCatalog.load();
    }

    /**
     * This is the glyph the catalog inserts for "skull". Tests use it as the expected value
     * instead of writing the character out.
     */
    private static String skull() {
        return EmoteCatalog.builtinInsert("skull");
    }

    @Test
    void knownShortcodesBecomeGlyphsAndTheRestStays() {
        assertEquals(new String(Character.toChars(57601)), skull());
        assertTrue(EmoteCatalog.embeddedCodepoints().contains(57601));
        // ":nope:" is not a known name, so it stays as it is. "12:30:00" has colons, but nothing
        // between them matches a name, so the time is not touched.
        assertEquals("gg " + skull() + " :nope: 12:30:00", EmoteCatalog.expandShortcodes("gg :skull: :nope: 12:30:00"));
        // Any case; and the closing colon of an unknown name can open the next shortcode.
        assertEquals(skull(), EmoteCatalog.expandShortcodes(":SKULL:"));
        // ":x:" is unknown. Its closing colon then opens ":skull:", which gives ":x" followed by
        // the glyph.
        assertEquals(":x" + skull(), EmoteCatalog.expandShortcodes(":x:skull:"));
    }

    @Test
    void theBuiltInSwitchGovernsSettingsDrivenExpansionOnly() {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        // The switch is turned off inside try/finally so the shared config is switched back on
        // even when an assert fails.
        cfg.builtinEmotesEnabled = false;
        try {
            assertEquals(":skull:", EmoteCatalog.expandChatShortcodes(":skull:"));
            // The overload that takes its flags as arguments still expands, so the setting only
            // governs expandChatShortcodes.
            assertEquals(skull(), EmoteCatalog.expandShortcodes(":skull:", true, false, Set.of()));
        } finally {
            cfg.builtinEmotesEnabled = true;
        }
    }

    @Test
    void aSavedExternalEmoteGainsItsTokenOnlyWhenSent() {
        // This entry stays in the shared config after the test.
        WaveMotesConfig.get().savedExternalEmotes.put("pepe", "123.png");
        String sent = EmoteCatalog.expandOutgoing("hi :pepe:");
        assertEquals("hi :pepe:[dmo:123.png]", sent);
        // Expanding an already expanded line changes nothing, so a line that is sent again does
        // not get a second token.
        assertEquals(sent, EmoteCatalog.expandOutgoing(sent));
        assertEquals("hi :pepe:", EmoteCatalog.expandChatShortcodes("hi :pepe:"));
        // A prefix search finds the saved emote and reports its file.
        assertEquals("123.png", EmoteCatalog.matching("pep").get(0).savedExternalFile());
    }

    @Test
    void serverEmotesJoinAndNamesStartingWithTheWordComeFirst() {
        // Map.of has no set order, so the expected order must come from the catalog's own ranking.
        // "skull" is an exact match, "skullcrusher" starts with the word, and "bigskull" only
        // contains it.
        EmoteCatalog.mergeDynamic(Map.of("bigskull", 0xE301, "skullcrusher", 0xE300));
        assertEquals(new String(Character.toChars(0xE300)), EmoteCatalog.expandShortcodes(":skullcrusher:"));
        List<String> names = EmoteCatalog.matching("skull").stream().map(EmoteCatalog.Entry::name).toList();
        assertEquals(List.of("skull", "skullcrusher", "bigskull"), names);
    }
}
