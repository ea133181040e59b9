/*
 * A three-tab settings screen (emotes, chat, send) whose controls write straight into the shared
 * WaveMotesConfig instance. method_25426 lays out a centred panel, the tab buttons, the selected
 * tab's controls and a done button. The fields tab, page and feedback keep their values between
 * layout passes, so the handlers change them before calling method_41843. Layout records y
 * positions (urlLabelY, sendHelpY, listTop) and panelX, and method_25394 reads them to draw labels
 * that are not widgets. cfg.save runs before any sub-screen is opened and again in method_25419
 * before returning to parent.
 */
package xyz.melvator.wavemotes.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;

import xyz.melvator.wavemotes.client.media.MediaStore;
import xyz.melvator.wavemotes.client.upload.ScreenshotPicker;

@Environment(EnvType.CLIENT)
public class ConfigScreen extends class_437 implements WaveChatScreen {
    /**
     * Eight entries fill a 2-column by 4-row grid (row = i / 2, so rows 0 to 3); the nav row
     * offset of 4 * 22 depends on this.
     */
    private static final int PER_PAGE = 8;
    private static final int TAB_EMOTES = 0;
    private static final int TAB_CHAT = 1;
    private static final int TAB_SEND = 2;
    /**
     * The cycling option only offers these values; a stored value outside the list is shown as the
     * nearest entry.
     */
    private static final List<Integer> SCALES = List.of(50, 75, 100, 125, 150, 200);
    /**
     * Each value here, and in the two lists below, is also appended to a translation key prefix to
     * build its label.
     */
    private static final List<String> SCREENSHOT_UI_MODES = List.of("auto", "wavechat", "off");
    private static final List<String> SHELF_MODES = List.of("always", "pause", "off");
    private static final List<String> SCOPE_MODES = List.of("listed", "everywhere");

    private static final List<Integer> MAX_LINES = List.of(4, 6, 8, 10, 14, 20);
    private static final List<String> CHAT_LINK_MODES = List.of("all", "minewave", "off");
    private final class_437 parent;
    /**
     * Edits change this shared instance in place and are only written out by cfg.save.
     */
    private final WaveMotesConfig cfg = WaveMotesConfig.get();
    private class_342 shortcodeBox, mediaUrlBox;
    /**
     * Y positions recorded during layout so the render pass can draw text at the same rows.
     */
    private int urlLabelY;
    private int sendHelpY;
    private int panelX;
    private int page = 0;
    private int listTop;
    private int tab = TAB_EMOTES;
    /**
     * Starts empty, and the render pass skips feedback while its string is empty.
     */
    private class_2561 feedback = class_2561.method_43473();
    private int feedbackColor = 0xFFFFFF;
    private static final int MAX_WIDTH = 360;
    private static final int MIN_WIDTH = 240;

    public ConfigScreen(class_437 parent) {
        super(class_2561.method_43471("screen.wavechat.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Panel width is the screen width minus 40, clamped to 240..360, e.g. a screen 300 wide
        // gives 260, 200 gives 240 (wider than the margin allows) and 500 gives 360, centred at x
        // = 250 - 180 = 70.
        int w = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, this.field_22789 - 40));
        int x = this.field_22789 / 2 - w / 2;
        panelX = x;

        // Three equal tabs with two 4px gaps, e.g. w = 360 gives tabW = 117, spanning 117 * 3 + 8
        // = 359.
        int tabW = (w - 8) / 3;
        int[] ids = {TAB_EMOTES, TAB_CHAT, TAB_SEND};
        String[] keys = {"tab.wavechat.emotes", "tab.wavechat.chat", "tab.wavechat.send"};
        for (int i = 0; i < ids.length; i++) {
            // Copied into a local so each lambda captures its own tab id rather than the loop
            // index.
            int id = ids[i];
            class_4185 tabButton = class_4185.method_46430(class_2561.method_43471(keys[i]), b -> {
                tab = id;
                this.method_41843();
            }).method_46434(x + i * (tabW + 4), 30, tabW, 20).method_46431();
            // False only for the currently selected tab's button, which sets it apart from the
            // other two.
            tabButton.field_22763 = tab != id;
            this.method_37063(tabButton);
        }

        // Tab content starts at y = 58, below the tab row at y = 30; any unexpected tab value
        // falls through to the emotes tab.
        if (tab == TAB_CHAT) initChatTab(x, 58, w);
        else if (tab == TAB_SEND) initSendTab(x, 58, w);
        else initEmotesTab(x, 58, w);

        // Done sits 28px above the bottom and routes through method_25419, so it also saves.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(x, this.field_22790 - 28, w, 20).method_46431());
    }

    private void initChatTab(int x, int y, int w) {
        // Two columns with a 4px gap, e.g. w = 360 gives half = 178 and the right column at x +
        // 182.
        int half = (w - 4) / 2;
        this.method_37063(class_5676.method_32613(cfg.chatMediaEnabled).method_32617(x, y, half, 20,
                class_2561.method_43471("option.wavechat.chat_media"), (btn, val) -> cfg.chatMediaEnabled = val));
        this.method_37063(class_5676.method_32613(cfg.animatedEmotesEnabled).method_32617(x + half + 4, y, half, 20,
                class_2561.method_43471("option.wavechat.animated_emotes"), (btn, val) -> cfg.animatedEmotesEnabled = val));
        // Rows are 20px controls with a 3px gap.
        y += 23;
        this.method_37063(class_5676.method_32613(cfg.richTagsEnabled).method_32617(x, y, half, 20,
                class_2561.method_43471("option.wavechat.rich_tags"), (btn, val) -> cfg.richTagsEnabled = val));
        this.method_37063(class_5676.method_32613(cfg.signEmotesEnabled).method_32617(x + half + 4, y, half, 20,
                class_2561.method_43471("option.wavechat.sign_emotes"), (btn, val) -> cfg.signEmotesEnabled = val));
        y += 23;
        // Scope picker + the server list it edits.
        this.method_37063(class_5676.method_32606((String v) -> class_2561.method_43471("option.wavechat.scope." + v))
                .method_32620(SCOPE_MODES).method_32619(cfg.serverScope)
                .method_32617(x, y, half, 20, class_2561.method_43471("option.wavechat.scope"),
                        (btn, val) -> cfg.serverScope = val));
        // Pending edits are saved before ServerScopeScreen takes over, with this screen passed as
        // its parent.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("option.wavechat.servers"), b -> {
            cfg.save();
            this.field_22787.method_1507(new ServerScopeScreen(this));
        }).method_46434(x + half + 4, y, half, 20).method_46431());
        y += 23;
        this.method_37063(class_5676.method_32613(cfg.notificationSoundAlwaysAudible).method_32617(x, y, half, 20,
                class_2561.method_43471("option.wavechat.always_ping"),
                (btn, val) -> cfg.notificationSoundAlwaysAudible = val));
        this.method_37063(class_5676.method_32606((String v) -> class_2561.method_43471("option.wavechat.chat_links." + v))
                .method_32620(CHAT_LINK_MODES).method_32619(cfg.chatLinksMode)
                .method_32617(x + half + 4, y, half, 20, class_2561.method_43471("option.wavechat.chat_links"),
                        (btn, val) -> cfg.chatLinksMode = val));
        y += 23;
        // The inventory toggle goes in the right column; the notification sound button below fills
        // the left column of the same row.
        this.method_37063(class_5676.method_32613(cfg.chatFromInventory).method_32617(x + half + 4, y, half, 20,
                class_2561.method_43471("option.wavechat.inventory_chat"),
                (btn, val) -> cfg.chatFromInventory = val));
        this.method_37063(class_4185.method_46430(class_2561.method_43471("option.wavechat.notification_sound"), b -> {
            cfg.save();
            this.field_22787.method_1507(new NotificationSoundScreen(this));
        }).method_46434(x, y, half, 20).method_46431());
        y += 23;
        // The stored percent is snapped only for display, e.g. 110 shows as 100 (distance 10
        // against 15 for 125); cfg keeps 110 until the user cycles the button.
        this.method_37063(class_5676.<Integer>method_32606(v -> class_2561.method_43470(v + "%"))
                .method_32620(SCALES).method_32619(nearest(SCALES, cfg.mediaScalePercent))
                .method_32617(x, y, half, 20, class_2561.method_43471("option.wavechat.media_scale"),
                        (btn, val) -> cfg.mediaScalePercent = val));
        this.method_37063(class_5676.<Integer>method_32606(v -> class_2561.method_43470(String.valueOf(v)))
                .method_32620(MAX_LINES).method_32619(nearest(MAX_LINES, cfg.mediaMaxLines))
                .method_32617(x + half + 4, y, half, 20, class_2561.method_43471("option.wavechat.media_lines"),
                        (btn, val) -> cfg.mediaMaxLines = val));
        // Four pixels of spacing here instead of three, and the URL label row takes 11px before
        // the text box.
        y += 24;

        // Media base URL.
        urlLabelY = y;
        y += 11;
        // Width w - 104 leaves room for two 48px buttons at x + w - 100 and x + w - 48, each with
        // a 4px gap.
        mediaUrlBox = new class_342(this.field_22793, x, y, w - 104, 20,
                class_2561.method_43471("option.wavechat.media_url"));
        mediaUrlBox.method_1880(200);
        mediaUrlBox.method_1852(cfg.mediaBaseUrl);
        // Validated on each change, not only when the screen closes.
        mediaUrlBox.method_1863(this::onMediaUrlTyped);
        this.method_37063(mediaUrlBox);
        this.method_37063(class_4185.method_46430(class_2561.method_43471("option.wavechat.reset"), b -> {
            cfg.mediaBaseUrl = WaveMotesConfig.defaultMediaUrl();
            mediaUrlBox.method_1852(cfg.mediaBaseUrl);
        }).method_46434(x + w - 100, y, 48, 20).method_46431());
        // MediaStore.clearDisk returns a count, which is shown in the orange feedback line.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("option.wavechat.media_clear"), b -> {
            int n = MediaStore.clearDisk();
            setFeedback(class_2561.method_43469("wavechat.media.cleared", n), 0xFFAA00);
        }).method_46434(x + w - 48, y, 48, 20).method_46431());
    }

    /**
     * Send-tab rows are 27px apart, and the help text goes 26px below the last button.
     */
    private void initSendTab(int x, int y, int w) {
        this.method_37063(class_5676.method_32613(cfg.uploadEnabled)
                .method_32617(x, y, w, 20, class_2561.method_43471("option.wavechat.upload"),
                        (btn, val) -> cfg.uploadEnabled = val));
        y += 27;
        this.method_37063(class_5676.method_32606((String mode) -> class_2561.method_43471("option.wavechat.screenshot_ui." + mode))
                .method_32620(SCREENSHOT_UI_MODES).method_32619(cfg.screenshotUiMode)
                .method_32617(x, y, w, 20, class_2561.method_43471("option.wavechat.shot_prompt"),
                        (btn, val) -> cfg.screenshotUiMode = val));
        y += 27;
        this.method_37063(class_5676.method_32606((String mode) -> class_2561.method_43471("option.wavechat.shelf." + mode))
                .method_32620(SHELF_MODES).method_32619(cfg.shelfMode)
                .method_32617(x, y, w, 20, class_2561.method_43471("option.wavechat.shelf"),
                        (btn, val) -> cfg.shelfMode = val));
        y += 27;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("option.wavechat.shots"), b -> {
            cfg.save();
            this.field_22787.method_1507(new ScreenshotPicker(this));
        }).method_46434(x, y, w, 20).method_46431());
        y += 26;
        // The render pass draws two help lines from here, 11px apart.
        sendHelpY = y;
    }

    private void onMediaUrlTyped(String raw) {
        String s = raw.trim();
        boolean ok = s.startsWith("http://") || s.startsWith("https://");
        mediaUrlBox.method_1868(ok ? 0xE0E0E0 : 0xFF5555);
        if (ok) cfg.mediaBaseUrl = s.endsWith("/") ? s : s + "/";
    }

    /**
     * Returns the list entry closest to current, and values must not be empty. Ties keep the
     * earlier entry because the comparison is strict, e.g. 12 against MAX_LINES gives 10 rather
     * than 14.
     */
    private static Integer nearest(List<Integer> values, int current) {
        int best = values.get(0);
        for (int v : values)
            if (Math.abs(v - current) < Math.abs(best - current)) best = v;
        return best;
    }

    private void initEmotesTab(int x, int y, int w) {
        this.method_37063(class_5676.method_32613(cfg.builtinEmotesEnabled)
                .method_32617(x, y, w, 20, class_2561.method_43471("option.wavechat.builtin"),
                        (btn, val) -> cfg.builtinEmotesEnabled = val));
        y += 23;

        this.method_37063(class_5676.method_32613(cfg.discordNativeEnabled)
                .method_32617(x, y, w, 20, class_2561.method_43471("option.wavechat.discord_all"),
                        (btn, val) -> cfg.discordNativeEnabled = val));
        y += 23;

        this.method_37063(class_5676.method_32613(cfg.dynamicEmotesEnabled)
                .method_32617(x, y, w, 20, class_2561.method_43471("option.wavechat.dynamic"),
                        (btn, val) -> cfg.dynamicEmotesEnabled = val));
        y += 27;

        // Input + add: enter a shortcode to add it to the list.
        shortcodeBox = new class_342(this.field_22793, x, y, w - 64, 20,
                class_2561.method_43471("option.wavechat.add"));
        shortcodeBox.method_47404(class_2561.method_43470(":skull:"));
        shortcodeBox.method_1880(64);
        this.method_37063(shortcodeBox);
        this.method_37063(class_4185.method_46430(class_2561.method_43471("option.wavechat.add_btn"), b -> addShortcode())
                .method_46434(x + w - 60, y, 60, 20).method_46431());
        y += 26;

        // Added list: 2-column grid + pagination.
        listTop = y + 12;
        // Indexable snapshot of the enabled set, in its iteration order; handlers below change
        // cfg.enabledNativeEmotes itself.
        List<String> added = new ArrayList<>(cfg.enabledNativeEmotes);
        // Ceiling division with a minimum of one page, e.g. 17 entries give (17 + 7) / 8 = 3 and 0
        // entries give 1.
        int pages = Math.max(1, (added.size() + PER_PAGE - 1) / PER_PAGE);
        // The arrow handlers change page without bounds checks, and removals can shrink the list,
        // so page is clamped here at the next layout, e.g. ▶ on the last of 3 pages gives 3,
        // clamped to 2.
        page = Math.max(0, Math.min(page, pages - 1));

        int colW = (w - 4) / 2;
        for (int i = 0; i < PER_PAGE; i++) {
            int idx = page * PER_PAGE + i;
            if (idx >= added.size()) break;
            String name = added.get(idx);
            // The column comes from i % 2 and the row from i / 2, e.g. i = 5 is the right column
            // at listTop + 44.
            int bx = x + (i % 2) * (colW + 4);
            int by = listTop + (i / 2) * 22;
            // Emote glyph + shortcode; clicking removes it from the list.
            String glyph = EmoteCatalog.discordInsert(name);
            class_2561 label = class_2561.method_43470((glyph != null ? glyph + " " : "") + ":" + name + ": ✕");
            this.method_37063(class_4185.method_46430(label, b -> {
                cfg.enabledNativeEmotes.remove(name);
                setFeedback(class_2561.method_43469("msg.wavechat.removed", name), 0xFFAA00);
                method_41843();
            }).method_46434(bx, by, colW, 20).method_46431());
        }

        // Below the four grid rows, i.e. listTop + 92.
        int navY = listTop + 4 * 22 + 4;
        // Arrows appear only with more than one page, and paging does not wrap around.
        if (pages > 1) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("◀"), b -> {
                page--;
                method_41843();
            }).method_46434(x, navY, 30, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("▶"), b -> {
                page++;
                method_41843();
            }).method_46434(x + 34, navY, 30, 20).method_46431());
        }

        // Clear is shown only when there is something to clear, and it also resets paging to the
        // first page.
        if (!added.isEmpty()) {
            this.method_37063(class_4185.method_46430(class_2561.method_43471("option.wavechat.clear_list"), b -> {
                cfg.enabledNativeEmotes.clear();
                page = 0;
                setFeedback(class_2561.method_43471("msg.wavechat.cleared"), 0xFFAA00);
                method_41843();
            }).method_46434(x + w - 100, navY, 100, 20).method_46431());
        }
    }

    private void addShortcode() {
        // Normalises the input by trimming, lowercasing and stripping every colon, e.g. " :Skull:
        // " becomes "skull". Blank input returns with no feedback.
        String raw = shortcodeBox.method_1882().trim().toLowerCase(Locale.ROOT).replace(":", "");
        if (raw.isEmpty()) return;
        // Only names known to EmoteCatalog.discordHas are added. A duplicate makes add return
        // false, which still gives a green message (already) and still clears the box.
        if (EmoteCatalog.discordHas(raw)) {
            boolean isNew = cfg.enabledNativeEmotes.add(raw);
            setFeedback(
                    class_2561.method_43469(isNew ? "msg.wavechat.added" : "msg.wavechat.already", raw),
                    0x55FF55);
            shortcodeBox.method_1852("");
            method_41843();
        } else {
            // An unknown name keeps its text in the box so it can be corrected.
            setFeedback(class_2561.method_43469("msg.wavechat.notfound", raw), 0xFF5555);
        }
    }

    private void setFeedback(class_2561 text, int color) {
        this.feedback = text;
        this.feedbackColor = color;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        g.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, 0xFFFFFF);
        if (tab == TAB_CHAT) {
            g.method_51439(this.field_22793, class_2561.method_43471("option.wavechat.media_url"),
                    panelX, urlLabelY, 0xAAAAAA, false);
        }
        if (tab == TAB_SEND) {
            int x = panelX;
            int y = sendHelpY;
            for (String key : new String[]{"wavechat.send.help1", "wavechat.send.help2"}) {
                g.method_51439(this.field_22793, class_2561.method_43471(key), x, y, 0xAAAAAA, false);
                y += 11;
            }
        }
        if (tab == TAB_EMOTES) {
            int x = panelX;
            class_2561 header = class_2561.method_43469("msg.wavechat.whitelist", cfg.enabledNativeEmotes.size());
            g.method_51439(this.field_22793, header, x, listTop - 11, 0xAAAAAA, false);
        }
        if (!feedback.getString().isEmpty()) {
            g.method_27534(this.field_22793, feedback, this.field_22789 / 2, this.field_22790 - 42, feedbackColor);
        }
    }

    @Override
    public void method_25419() {
        cfg.save();
        if (this.field_22787 != null) this.field_22787.method_1507(parent);
    }
}
