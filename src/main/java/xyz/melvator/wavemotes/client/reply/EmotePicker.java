/*
 * Builds a fixed-size click-to-insert panel that lists emote entries in a grid with a
 * type-to-filter query, or recent media as thumbnail tiles, and returns the token to insert when a
 * cell is clicked. The constructor fills the source lists once, and refilter rebuilds the filtered
 * list from whichever source the current tab uses. indexAt converts mouse coordinates into a list
 * index using the current column count, row height and scroll, and both clicked and draw rely on
 * it. The selected tab is static and shared by every instance, while filter and scroll belong to
 * each instance and reset whenever the list is rebuilt.
 */
package xyz.melvator.wavemotes.client.reply;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

import xyz.melvator.wavemotes.client.EmojiFont;
import xyz.melvator.wavemotes.client.EmoteCatalog;
import xyz.melvator.wavemotes.client.media.AnimatedEmotes;
import xyz.melvator.wavemotes.client.media.ChatMediaRenderer;
import xyz.melvator.wavemotes.client.media.MediaAsset;
import xyz.melvator.wavemotes.client.media.MediaStore;
import xyz.melvator.wavemotes.client.media.RecentMedia;

/**
 * A click-to-insert picker: emoji/emotes, Discord custom emoji and recently
 * received Discord GIFs. Every item inserts its token.
 *
 * <p>In signs mode only the bundled glyphs are offered and there are no tabs.
 * GIF thumbnails come from {@link MediaStore}: a plain tile until ready, a red
 * tile on error, and hovering shows the dimensions.
 */
@Environment(EnvType.CLIENT)
public final class EmotePicker {
    public static final int WIDTH = 176;
    public static final int HEIGHT = 118;
    private static final int PAD = 4;
    /**
     * Height of the tab row; the grid starts one pixel below it, leaving room for the divider
     * line.
     */
    private static final int TABS = 13;
    private static final int FOOT = 10;
    private static final int CELL = 18;
    /**
     * On the RECENT tab this gives (176 - 2*4) / 54 = 3 columns of 34-pixel rows.
     */
    private static final int THUMB_W = 54;
    private static final int THUMB_H = 34;
    private static final int BG = 0xEE100010;
    private static final int BORDER = 0xFF6A5ACD;
    private static final int HOVER = 0x50FFFFFF;
    private static final int TAB_ON = 0x40FFFFFF;

    @Environment(EnvType.CLIENT)
    private enum Tab { EMOTES, DISCORD, RECENT }

    // Static so the selected tab survives recreating the picker.
    private static Tab tab = Tab.EMOTES;

    /**
     * Top-left corner of the panel in screen coordinates; every drawing and hit test is offset
     * from here.
     */
    private final int x;
    private final int y;
    /** Signs mode shows only the bundled glyphs and no tabs. */
    private final boolean signs;
    private final List<EmoteCatalog.Entry> emotes = new ArrayList<>();
    private final List<EmoteCatalog.Entry> discord = new ArrayList<>();
    /**
     * The filtered subset that the emote grid and its hit tests index into; the RECENT tab indexes
     * recent directly and ignores the filter.
     */
    private final List<EmoteCatalog.Entry> shown = new ArrayList<>();
    private final List<RecentMedia.Item> recent = new ArrayList<>();
    private String filter = "";
    /**
     * Measured in rows, not pixels: the first visible item is scroll * cols().
     */
    private int scroll;

    public EmotePicker(int x, int y) {
        this(x, y, false);
    }

    public EmotePicker(int x, int y, boolean signs) {
        this.x = x;
        this.y = y;
        this.signs = signs;
        // Names whose builtinInsert is null are skipped, so signs mode only lists glyphs that can
        // actually be inserted.
        if (signs) {
            for (var name : EmoteCatalog.builtinNames()) {
                var glyph = EmoteCatalog.builtinInsert(name);
                if (glyph != null) {
                    emotes.add(new EmoteCatalog.Entry(name, glyph, false));
                }
            }
        } else {
            emotes.addAll(EmoteCatalog.matching(""));
            discord.addAll(EmoteCatalog.discordAll(""));
            recent.addAll(RecentMedia.all());
        }
        // Populates shown before the first draw; without it the emote grid would stay empty until
        // the user typed.
        refilter();
    }

    /**
     * Looks only at the unfiltered emote source, not at discord or recent.
     */
    public boolean isEmpty() {
        return emotes.isEmpty();
    }

    private Tab current() {
        return signs ? Tab.EMOTES : tab;
    }

    private int cols() {
        // Non-RECENT tabs use 9 columns of 18 pixels, which makes 162 pixels and fits the
        // 168-pixel inner width.
        return current() == Tab.RECENT ? Math.max(1, (WIDTH - 2 * PAD) / THUMB_W) : 9;
    }

    private int rowHeight() {
        return current() == Tab.RECENT ? THUMB_H : CELL;
    }

    private int gridTop() {
        return y + TABS + 1;
    }

    private int visibleRows() {
        // The 93 pixels between the tab row and the footer give 93/18 = 5 emote rows, or 93/34 = 2
        // thumbnail rows.
        return Math.max(1, (HEIGHT - TABS - FOOT - 2) / rowHeight());
    }

    private int count() {
        return current() == Tab.RECENT ? recent.size() : shown.size();
    }

    private int indexAt(double mouseX, double mouseY) {
        // floor keeps points left of or above the grid negative so they are rejected. Example: on
        // the emote tab with scroll 1, a point 40 pixels right of the grid edge and 20 below its
        // top gives gx = 2, gy = 1, index = (1 + 1) * 9 + 2 = 20.
        int gx = (int) Math.floor((mouseX - (x + PAD)) / (current() == Tab.RECENT ? THUMB_W : CELL));
        int gy = (int) Math.floor((mouseY - gridTop()) / rowHeight());
        if (gx < 0 || gx >= cols() || gy < 0 || gy >= visibleRows()) {
            return -1;
        }
        int index = (gy + scroll) * cols() + gx;
        // Partly filled last rows are handled here: cells past the end of the list report -1.
        return index >= 0 && index < count() ? index : -1;
    }

    public boolean inside(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT;
    }

    private void refilter() {
        shown.clear();
        String f = filter.toLowerCase(Locale.ROOT);
        // Matching ignores case and finds the query anywhere in the name; on the RECENT tab the
        // emote source is filtered but never shown.
        for (EmoteCatalog.Entry e : current() == Tab.DISCORD ? discord : emotes) {
            if (f.isEmpty() || e.name().toLowerCase(Locale.ROOT).contains(f)) {
                shown.add(e);
            }
        }
        // Resets to the top, so scroll can never point past a list the new filter has shortened.
        scroll = 0;
    }

    public void type(char c) {
        if (current() == Tab.RECENT) {
            return;
        }
        filter += c;
        refilter();
    }

    public boolean backspace() {
        // Returns false when nothing was removed, either because the filter is already empty or
        // because RECENT has no filter.
        if (current() == Tab.RECENT || filter.isEmpty()) {
            return false;
        }
        filter = filter.substring(0, filter.length() - 1);
        refilter();
        return true;
    }

    public void scroll(double delta) {
        // Uses ceiling division for the row count. Example: 30 items in 9 columns give 4 rows;
        // with 5 visible the limit is 0, so the list cannot scroll.
        int rows = (count() + cols() - 1) / cols();
        int max = Math.max(0, rows - visibleRows());
        // Each call moves exactly one row whatever the size of delta; a positive delta moves
        // toward the top.
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(delta)));
    }

    /** Returns the token of the clicked cell, or null for tabs/misses. */
    public String clicked(double mouseX, double mouseY) {
        if (mouseY < y + TABS) {
            if (signs) {
                return null; // no tabs to click in signs mode
            }
            // Three equal tab segments.
            int third = (int) ((mouseX - x) / (WIDTH / 3.0));
            var wanted = third <= 0 ? Tab.EMOTES : third == 1 ? Tab.DISCORD : Tab.RECENT;
            if (wanted != tab) {
                tab = wanted;
                // The query is dropped on a tab switch so it never filters a different source.
                filter = "";
                refilter();
            }
            return null;
        }
        int index = indexAt(mouseX, mouseY);
        if (index < 0) {
            return null;
        }
        // A recent-media token gets a trailing space, while emote entries insert their own
        // insert() string unchanged.
        return current() == Tab.RECENT
                ? RecentMedia.token(recent.get(index)) + " "
                : shown.get(index).insert();
    }

    public void render(class_332 g, class_327 font, int mouseX, int mouseY) {
        // Process pending media uploads before drawing.
        MediaStore.pumpUploads();
        g.method_51448().method_22903();
        // Draws at depth 400 so the panel sits above other UI. The pose push and pop bracket only
        // this draw.
        g.method_51448().method_46416(0.0F, 0.0F, 400.0F); // draw above other UI
        try {
            draw(g, font, mouseX, mouseY);
        } finally {
            g.method_51448().method_22909();
            // Runs in finally, so the pose stack is restored even when drawing throws.
            g.method_51452();
        }
    }

    private void draw(class_332 g, class_327 font, int mouseX, int mouseY) {
        // Draws the background first, then four one-pixel border edges on top of it.
        g.method_25294(x, y, x + WIDTH, y + HEIGHT, BG);
        g.method_25294(x, y, x + WIDTH, y + 1, BORDER);
        g.method_25294(x, y + HEIGHT - 1, x + WIDTH, y + HEIGHT, BORDER);
        g.method_25294(x, y, x + 1, y + HEIGHT, BORDER);
        g.method_25294(x + WIDTH - 1, y, x + WIDTH, y + HEIGHT, BORDER);

        drawTabs(g, font);
        // The hovered index is computed once with the same mapping clicked uses, so the
        // highlighted cell is the one a click would pick.
        int hovered = indexAt(mouseX, mouseY);
        if (current() == Tab.RECENT) {
            drawGifs(g, font, hovered);
        } else {
            drawEmotes(g, font, hovered);
        }
    }

    private void drawTabs(class_332 g, class_327 font) {
        if (signs) {
            // A single header row showing the filter; there are no tabs.
            g.method_25294(x + 1, y + 1, x + WIDTH - 1, y + TABS, TAB_ON);
            var label = filter.isEmpty()
                    ? class_2561.method_43471("wavechat.picker.emotes")
                    : class_2561.method_43470(":" + filter);
            g.method_51433(font, font.method_27523(label.getString(), WIDTH - 8), x + PAD, y + 3, 0xFFFFFF, false);
            g.method_25294(x + 1, y + TABS, x + WIDTH - 1, y + TABS + 1, TAB_ON);
            return;
        }
        // Integer segments of 58 pixels: 1 to 58, 58 to 116 and 116 to 175, with the last one
        // stretched to the inner right edge.
        int third = (WIDTH - 2) / 3;
        int[] left = {x + 1, x + third, x + 2 * third};
        int[] right = {x + third, x + 2 * third, x + WIDTH - 1};
        var tabs = Tab.values();
        var labels = new class_2561[]{
                class_2561.method_43471("wavechat.picker.emotes"),
                class_2561.method_43471("wavechat.picker.discord"),
                class_2561.method_43471("wavechat.picker.recent")};
        for (int i = 0; i < 3; i++) {
            boolean active = current() == tabs[i];
            g.method_25294(left[i], y + 1, right[i], y + TABS, active ? TAB_ON : 0);
            // The active tab doubles as a filter readout: the live query
            // while typing, otherwise the plain tab name.
            var label = active && !filter.isEmpty()
                    ? class_2561.method_43470(":" + filter)
                    : labels[i];
            g.method_51433(font, font.method_27523(label.getString(), third - PAD), left[i] + 3, y + 3,
                    active ? 0xFFFFFF : 0x9080B0, false);
        }
        g.method_25294(x + 1, y + TABS, x + WIDTH - 1, y + TABS + 1, TAB_ON);
    }

    private void drawEmotes(class_332 g, class_327 font, int hovered) {
        int first = scroll * cols();
        // Stops at whichever comes first, the number of visible cells or the end of the filtered
        // list.
        for (int i = 0; i < visibleRows() * cols() && first + i < shown.size(); i++) {
            EmoteCatalog.Entry e = shown.get(first + i);
            int cx = x + PAD + (i % cols()) * CELL;
            int cy = gridTop() + (i / cols()) * CELL;
            if (first + i == hovered) {
                g.method_25294(cx, cy, cx + CELL - 1, cy + CELL - 1, HOVER);
            }
            String external = e.savedExternalFile();
            if (external != null) {
                g.method_51452();
                // A false return shows an ellipsis in place of the saved image.
                if (!AnimatedEmotes.drawSavedThumbnail(g, external, cx + 2, cy + 2, 14, 14)) {
                    g.method_27534(font, class_2561.method_43470("\u2026"), cx + CELL / 2, cy + 5, 0x888888);
                }
            } else {
                // Scale wide glyphs down to fit the cell and center them.
                drawFittedEmote(g, font, e.insert(), cx, cy);
            }
        }
        // On this tab hovered indexes shown, because count() uses shown.size() there.
        if (shown.isEmpty()) {
            g.method_51439(font, class_2561.method_43471("wavechat.picker.no_match"),
                    x + PAD, gridTop() + 4, 0x808080, false);
        } else if (hovered >= 0) {
            // The filter is on the tab row; the footer previews the hovered name.
            g.method_51433(font, ":" + shown.get(hovered).name() + ":",
                    x + PAD, y + HEIGHT - FOOT, 0xC0C0C0, false);
        }
    }

    private static void drawFittedEmote(class_332 g, class_327 font, String glyph,
                                        int cellX, int cellY) {
        class_2561 shown = EmojiFont.literal(glyph);
        // The max(1, ...) guards keep the scale division finite for an empty or zero-width glyph.
        int rawW = Math.max(1, font.method_27525(shown));
        int rawH = Math.max(1, font.field_2000);
        // Glyphs only ever shrink, never grow. Example: a 28-pixel glyph gets scale 0.5, is drawn
        // 14 pixels wide, and starts (18 - 14) / 2 = 2 pixels into the cell.
        float scale = Math.min(1.0F, 14.0F / rawW);
        float shownW = rawW * scale;
        float shownH = rawH * scale;
        float x = cellX + (CELL - shownW) / 2.0F;
        float y = cellY + (CELL - shownH) / 2.0F;
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0.0F);
        g.method_51448().method_22905(scale, scale, 1.0F);
        g.method_51439(font, shown, 0, 0, 0xFFFFFF, false);
        g.method_51448().method_22909();
    }

    private void drawGifs(class_332 g, class_327 font, int hovered) {
        if (recent.isEmpty()) {
            g.method_51439(font, class_2561.method_43471("wavechat.picker.empty"),
                    x + PAD, gridTop() + 4, 0x808080, false);
            return;
        }
        int first = scroll * cols();
        for (int i = 0; i < visibleRows() * cols() && first + i < recent.size(); i++) {
            RecentMedia.Item item = recent.get(first + i);
            int cx = x + PAD + (i % cols()) * THUMB_W;
            int cy = gridTop() + (i / cols()) * THUMB_H;
            int w = THUMB_W - 3;
            int h = THUMB_H - 3;
            MediaStore.Entry entry = MediaStore.get(item.id());
            MediaAsset asset = entry.asset();
            // Only a READY entry that also has an asset is drawn; every other state falls through
            // to a placeholder tile.
            if (entry.state() == MediaStore.Entry.State.READY && asset != null) {
                // Fit the frame inside the tile, keeping its aspect ratio.
                float scale = Math.min((float) w / asset.frameWidth(),
                        (float) h / asset.frameHeight());
                int dw = Math.max(1, Math.round(asset.frameWidth() * scale));
                int dh = Math.max(1, Math.round(asset.frameHeight() * scale));
                asset.setBlur(true);
                ChatMediaRenderer.drawWhole(g, asset, cx + (w - dw) / 2, cy + (h - dh) / 2, dw, dh, 1f);
            } else {
                // Placeholder tile until ready; red tint on error.
                boolean error = entry.state() == MediaStore.Entry.State.ERROR;
                g.method_25294(cx, cy, cx + w, cy + h, error ? 0x40FF5555 : 0x30FFFFFF);
            }
            if (first + i == hovered) {
                // A one-pixel white outline marks the hovered tile; unlike the emote grid, it is
                // not filled.
                g.method_25294(cx, cy, cx + w, cy + 1, 0xFFFFFFFF);
                g.method_25294(cx, cy + h - 1, cx + w, cy + h, 0xFFFFFFFF);
                g.method_25294(cx, cy, cx + 1, cy + h, 0xFFFFFFFF);
                g.method_25294(cx + w - 1, cy, cx + w, cy + h, 0xFFFFFFFF);
            }
        }
        if (hovered >= 0) {
            RecentMedia.Item item = recent.get(hovered);
            // The footer shows the width and height recorded on the recent item, which is
            // available even before its asset has loaded.
            g.method_51433(font, item.width() + "x" + item.height(),
                    x + PAD, y + HEIGHT - FOOT, 0xC0C0C0, false);
        }
    }
}
