/*
 * Checks ChatLinks.decorate under each chatLinksMode setting. "all" links every URL. "minewave"
 * links only the hosts ChatLinks counts as its own. "off" returns the text object untouched. The
 * mode lives in the shared config, and reset puts it back to "all" after each test.
 */
package xyz.melvator.wavemotes.client.reply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2583;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import xyz.melvator.wavemotes.client.WaveMotesConfig;

/** Link detection as the Chat Links setting says. */
class ChatLinksTest {
    @BeforeAll
    static void setUp() throws Exception {
        FabricLoader.getInstance().standinSetup(Files.createTempDirectory("wavechat-test"));
    }

    @AfterEach
    void reset() {
        WaveMotesConfig.get().chatLinksMode = "all";
    }

    /** The URLs the line's links carry, in order. */
    private static List<String> links(class_2561 text) {
        List<String> out = new ArrayList<>();
        // method_27658 visits each styled part of the text. Returning Optional.empty lets the
        // visit carry on to the end.
        text.method_27658((style, part) -> {
            String url = ChatLinks.urlOf(style);
            // Each entry is "url=visible text", so a check covers both the link target and what
            // the link covers.
            if (url != null) out.add(url + "=" + part);
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    @Test
    void everyLinkIsClickableWithoutTrailingPunctuation() {
        class_2561 out = ChatLinks.decorate(class_2561.method_43470("see https://example.org/a, ok"));
        assertEquals("see https://example.org/a, ok", out.getString());
        assertEquals(List.of("https://example.org/a=https://example.org/a"), links(out));
    }

    @Test
    void theCommunityModeLinksOnlyItsOwnHostsAndOffLinksNothing() {
        WaveMotesConfig.get().chatLinksMode = "minewave";
        String line = "https://example.org/a and https://mine.emotehub.example/x";
        // Only the mine.emotehub.example URL is linked. The example.org URL is left as plain text.
        assertEquals(List.of("https://mine.emotehub.example/x=https://mine.emotehub.example/x"),
                links(ChatLinks.decorate(class_2561.method_43470(line))));
        WaveMotesConfig.get().chatLinksMode = "off";
        class_2561 plain = class_2561.method_43470(line);
        // With "off", decorate returns the same object, so the asserts use identity and not
        // equality.
        assertSame(plain, ChatLinks.decorate(plain));
    }
}
