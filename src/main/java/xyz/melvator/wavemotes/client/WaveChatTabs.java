/*
 * Builds one centered row of tab buttons at the top of a screen and passes each to the caller's
 * consumer. Every tab's width is measured first, so the whole row, gaps included, can be centered
 * before buttons are placed left to right. Pressing a tab replaces the current screen with the
 * matching one, forwarding the parent given to add. Music works anytime, while Messages and Jams
 * need inGame; without it they show the needs-world tooltip.
 */
package xyz.melvator.wavemotes.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

import xyz.melvator.wavemotes.client.dm.DirectMessagesScreen;
import xyz.melvator.wavemotes.client.music.JamsScreen;
import xyz.melvator.wavemotes.client.music.MusicScreen;

/**
 * The WaveChat hub: one Messages/Music/Jams tab row shared by the WaveChat screens,
 * so moving between them is one click.
 */
@Environment(EnvType.CLIENT)
public final class WaveChatTabs {

    @Environment(EnvType.CLIENT)
    public enum Tab { MESSAGES, MUSIC, JAMS }

    private WaveChatTabs() {}

    public static final int HEIGHT = 20;
    public static final int TOP = 4;
    private static final int GAP = 3;

    public static void add(class_437 screen, Tab current, class_437 parent, Consumer<class_339> add) {
        class_310 mc = class_310.method_1551();
        Tab[] tabs = Tab.values();
        int[] widths = new int[tabs.length];
        int total = 0;
        for (int i = 0; i < tabs.length; i++) {
            // Each width is the label's text width plus 18, never under 60; a 30-pixel label gets
            // 60, a 50-pixel label gets 68.
            widths[i] = Math.max(60, mc.field_1772.method_27525(label(tabs[i])) + 18);
            total += widths[i];
        }
        // With three tabs there are two gaps: three 60-wide tabs make 186, so on a 400-wide screen
        // x starts at 200 - 93 = 107.
        total += GAP * (tabs.length - 1);
        int x = screen.field_22789 / 2 - total / 2;
        for (int i = 0; i < tabs.length; i++) {
            Tab tab = tabs[i];
            class_4185 button = class_4185.method_46430(label(tab), pressed -> open(tab, parent))
                    .method_46434(x, TOP, widths[i], HEIGHT)
                    .method_46436(class_7919.method_47407(tab == Tab.MUSIC || inGame()
                            ? hint(tab) : class_2561.method_43471("wavechat.tab.needs_world")))
                    .method_46431();
            // The flag is false for the current tab, and for Messages or Jams while inGame is
            // false; this is the same test the tooltip uses.
            button.field_22763 = tab != current && (tab == Tab.MUSIC || inGame());
            add.accept(button);
            x += widths[i] + GAP;
        }
    }

    /** Messages and Jams only make sense with a player in the level; Music goes anytime. */
    private static boolean inGame() {
        return class_310.method_1551().field_1724 != null;
    }

    private static void open(Tab tab, class_437 parent) {
        class_310 mc = class_310.method_1551();
        // These switch expressions have no default, so adding a Tab constant needs a new case
        // here, in label and in hint, or compilation fails.
        class_437 target = switch (tab) {
            case MESSAGES -> new DirectMessagesScreen(parent);
            case MUSIC -> new MusicScreen(parent);
            case JAMS -> new JamsScreen(parent);
        };
        mc.method_1507(target);
    }

    private static class_2561 label(Tab tab) {
        return class_2561.method_43471(switch (tab) {
            case MESSAGES -> "wavechat.tab.messages";
            case MUSIC -> "wavechat.tab.music";
            case JAMS -> "wavechat.tab.jams";
        });
    }

    private static class_2561 hint(Tab tab) {
        return class_2561.method_43471(switch (tab) {
            case MESSAGES -> "wavechat.tab.messages_hint";
            case MUSIC -> "wavechat.tab.music_hint";
            case JAMS -> "wavechat.tab.jams_hint";
        });
    }
}
