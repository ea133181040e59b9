/*
 * Lists image files in the screenshots folder, keeps the newest 500, and shows them as a
 * scrollable grid of cards under day headers. Each frame filters the shots by tab and file-name
 * search, rebuilds the clickable card list from what it drew, starts background decoding for cards
 * in view and uploads finished decodes on the drawing thread. Click handling repeats the fixed
 * header geometry used when drawing and tests the cards kept from the last frame. Closing the
 * screen releases every shot's decoded data and asset before showing the parent screen.
 */
package xyz.melvator.wavemotes.client.upload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatScreen;
import xyz.melvator.wavemotes.client.media.ChatMediaRenderer;
import xyz.melvator.wavemotes.client.media.DecodedMedia;
import xyz.melvator.wavemotes.client.media.MediaAsset;
import xyz.melvator.wavemotes.client.media.MediaDecoder;

@Environment(EnvType.CLIENT)
public class ScreenshotPicker extends class_437 implements WaveChatScreen {

    /**
     * Gallery content starts at this y. The header above it is drawn separately, and clicks above
     * it never reach a card.
     */
    private static final int TOP       = 58;
    private static final int SIDE      = 14;
    private static final int GAP       = 8;
    private static final int ACTION_H  = 20;
    /**
     * Only the newest files up to this count are kept when the folder is listed. Older files are
     * dropped.
     */
    private static final int MAX_FILES = 500;
    /**
     * Preferred card widths, chosen by sizeIndex. renderGallery then stretches the real width so
     * the columns fill the row.
     */
    private static final int[] CARD_WIDTHS = { 180, 230, 280 };

    /**
     * The index of each icon matches ACTION_KEYS and the case numbers in runAction. Slot 2 is
     * swapped for a hollow star when the shot is not a favorite.
     */
    private static final String[] ACTION_ICONS =
            {"S","C","★","E"};
    private static final String[] ACTION_KEYS = {"wavechat.shot.send_action","wavechat.shot.copy_action","wavechat.shot.favorite_action","wavechat.shot.edit_action"};
    /**
     * One daemon thread decodes thumbnails one at a time for every picker instance, so a long
     * queue never keeps the JVM alive.
     */
    private static final ExecutorService THUMB_LOADER =
            Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "WaveChat-Gallery-Thumbs");
                thread.setDaemon(true);
                return thread;
            });

    private final class_437   parent;
    private final Path      directory;
    /**
     * Filled only while empty, so later runs of the setup method keep the loaded shots and their
     * assets.
     */
    private final List<Shot> shots = new ArrayList<>();
    /**
     * Cleared and refilled on every render. It holds only the cards drawn in the last frame, with
     * their screen positions, for click tests.
     */
    private final List<Card> cards = new ArrayList<>();

    private Tab      tab = Tab.ALL;
    private class_342 search;
    /**
     * Index into CARD_WIDTHS. The minus and plus clicks keep it within 0 to 2, and it starts at
     * the middle size.
     */
    private int      sizeIndex = 1;
    /**
     * Pixels scrolled down. It is clamped to the range 0 to maxScroll on wheel input and at the
     * end of each gallery render.
     */
    private double   scroll;
    private double   maxScroll;
    /**
     * The path of the last card clicked outside its action bar. That card is drawn with a thicker
     * blue border.
     */
    private Path     selected;

    public ScreenshotPicker(class_437 parent) {
        super(class_2561.method_43471("screen.wavechat.shots"));
        this.parent = parent;
        this.directory =
                class_310.method_1551().field_1697.toPath().resolve("screenshots");
    }

    @Override
    protected void method_25426() {
        if (shots.isEmpty()) loadFiles();
        search = new class_342(
                field_22793,
                Math.max(80, field_22789 - 260), 7, 180, 18,
                class_2561.method_43471("wavechat.gallery.search"));
        search.method_47404(class_2561.method_43471("wavechat.gallery.search"));
        // Any edit to the query resets the scroll to the top, because the filtered list and its
        // height change.
        search.method_1863(value -> scroll = 0);
        // The box starts hidden. The search button in the header reveals and focuses it.
        search.field_22764 = false;
        method_25429(search);
    }

    /**
     * Sorts by modification time, newest first, so files whose time can't be read (0) sort last.
     * Any failure is logged, and the shots added before it stay in the list.
     */
    private void loadFiles() {
        try {
            // Creating the folder first means listing doesn't fail when no screenshot has been
            // taken yet.
            Files.createDirectories(directory);
            try (Stream<Path> stream = Files.list(directory)) {
                stream.filter(ScreenshotPicker::isImage)
                        .sorted(Comparator.comparingLong(ScreenshotPicker::mtime).reversed())
                        .limit(MAX_FILES)
                        .forEach(path -> shots.add(new Shot(path, mtime(path))));
            }
        } catch (Exception e) {
            WaveMotes.LOGGER.warn("[WaveChat] could not list screenshots: {}",
                    e.toString());
        }
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY,
                             float partialTick) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xFF111111);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY,
                             float delta) {
        // The search box is drawn last so it sits on top of the header strip.
        method_25420(graphics, mouseX, mouseY, delta);
        renderHeader(graphics, mouseX, mouseY);
        renderGallery(graphics, mouseX, mouseY);
        if (search.field_22764)
            search.method_25394(graphics, mouseX, mouseY, delta);
    }

    /**
     * These positions must match the tests in method_25402: back at x 8, search at width-64,
     * folder at width-32, tabs at y 35, size controls from width-106.
     */
    private void renderHeader(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_25294(0, 0, field_22789, 30, 0xFF242424);
        graphics.method_25294(0, 30, field_22789, TOP, 0xFF181818);

        drawButton(graphics, 8, 7, 24, 18, "‹",
                inside(mouseX, mouseY, 8, 7, 24, 18), true);
        graphics.method_51439(field_22793, field_22785, 42, 11,
                0xFFE8E8E8, false);

        if (!search.field_22764)
            drawButton(graphics, field_22789 - 64, 7, 24, 18, "⌕",
                    inside(mouseX, mouseY, field_22789 - 64, 7, 24, 18), true);
        drawButton(graphics, field_22789 - 32, 7, 24, 18, "□",
                inside(mouseX, mouseY, field_22789 - 32, 7, 24, 18), true);

        // Each tab is its label width plus 16, with 2 px between tabs. The click handler uses the
        // same formula.
        int x = SIDE;
        for (Tab value : Tab.values()) {
            class_2561 label = class_2561.method_43471(value.key);
            int w = field_22793.method_27525(label) + 16;
            boolean over = inside(mouseX, mouseY, x, 35, w, 18);
            int color = tab == value ? 0xFF43A9FF
                    : over ? 0xFFFFFFFF : 0xFFB8B8B8;
            graphics.method_27534(field_22793, label, x + w / 2, 40, color);
            if (tab == value)
                graphics.method_25294(x + 5, 53, x + w - 5, 55, 0xFF269EFF);
            x += w + 2;
        }

        // Minus button at controlsX, three 5 px size pips at +24, +31 and +38, and the plus button
        // at +50. Each button is greyed out at its end of the range.
        int controlsX = field_22789 - 106;
        drawButton(graphics, controlsX, 37, 20, 16, "-",
                inside(mouseX, mouseY, controlsX, 37, 20, 16),
                sizeIndex > 0);
        for (int i = 0; i < CARD_WIDTHS.length; i++) {
            int color = i == sizeIndex ? 0xFF4BAEFF : 0xFF686868;
            graphics.method_25294(controlsX + 24 + i * 7, 42,
                    controlsX + 29 + i * 7, 48, color);
        }
        drawButton(graphics, controlsX + 50, 37, 20, 16, "+",
                inside(mouseX, mouseY, controlsX + 50, 37, 20, 16),
                sizeIndex < CARD_WIDTHS.length - 1);
    }

    /**
     * Layout example: width 500 at sizeIndex 1 gives available 472, columns (472+8)/(230+8)=2,
     * cardW (472-8)/2=232 and cardH round(232*9/16)=131.
     */
    private void renderGallery(class_332 graphics, int mouseX, int mouseY) {
        cards.clear();
        List<Shot> visible = filteredShots();
        if (visible.isEmpty()) {
            graphics.method_27534(
                    field_22793,
                    class_2561.method_43471(shots.isEmpty()
                            ? "wavechat.shots.none"
                            : "wavechat.gallery.no_results"),
                    field_22789 / 2, field_22790 / 2, 0xFF888888);
            maxScroll = 0;
            return;
        }

        int preferred = CARD_WIDTHS[sizeIndex];
        int available = field_22789 - SIDE * 2;
        // Math.max keeps at least one column when the screen is narrower than the preferred width.
        int columns = Math.max(1, (available + GAP) / (preferred + GAP));
        int cardW = (available - (columns - 1) * GAP) / columns;
        int cardH = Math.max(60, Math.round(cardW * 9f / 16f));
        // Positions are worked out for every filtered shot so the content height is right, but
        // only cards that overlap the screen are drawn.
        int y = TOP + 8 - (int) scroll;
        int column = 0;
        LocalDate group = null;
        // This call and the one at 214 bracket the gallery drawing with the area from TOP to the
        // bottom of the screen.
        graphics.method_44379(0, TOP, field_22789, field_22790);

        for (Shot shot : visible) {
            LocalDate date = shot.date();
            // Start a new row with a date header whenever the day changes
            if (!date.equals(group)) {
                // A new day ends a partly filled row first, so headers always start a fresh row.
                if (column != 0) { y += cardH + GAP; column = 0; }
                // The header is drawn only when its 20 px band overlaps the view, but y still
                // advances so the cards below keep their place.
                if (y + 16 >= TOP && y < field_22790) {
                    graphics.method_25294(SIDE, y + 7,
                            field_22789 / 2 - 55, y + 8, 0xFF303030);
                    graphics.method_25294(field_22789 / 2 + 55, y + 7,
                            field_22789 - SIDE, y + 8, 0xFF303030);
                    graphics.method_27534(field_22793, dateLabel(date),
                            field_22789 / 2, y + 3, 0xFFD0D0D0);
                }
                y += 20;
                group = date;
            }

            int x = SIDE + column * (cardW + GAP);
            // Off-screen shots are neither decoded nor uploaded, and they are not added to cards,
            // so they cannot be clicked.
            if (y + cardH >= TOP && y < field_22790) {
                shot.ensureLoading();
                shot.uploadIfReady();
                renderCard(graphics, shot, x, y, cardW, cardH, mouseX, mouseY);
                cards.add(new Card(shot, x, y, cardW, cardH));
            }
            if (++column >= columns) {
                column = 0;
                y += cardH + GAP;
            }
        }
        // Counts a last row that is only partly filled in the content height.
        if (column != 0) y += cardH + GAP;
        graphics.method_44380();
        // Adding scroll back gives the content end without scrolling. For example, if content ends
        // at 900 on a 600 px screen, maxScroll is 900-600+10=310.
        maxScroll = Math.max(0, y + (int) scroll - field_22790 + 10);
        // Re-clamps scroll after a filter or size change has made the content shorter.
        scroll = Math.max(0, Math.min(maxScroll, scroll));
    }

    private void renderCard(class_332 graphics, Shot shot,
                            int x, int y, int w, int h,
                            int mouseX, int mouseY) {
        // Hover needs the mouse below TOP, because the top of a card may sit under the header.
        boolean hover = mouseY >= TOP && inside(mouseX, mouseY, x, y, w, h);
        boolean chosen = shot.path.equals(selected);
        int border = chosen ? 0xFF249EFF : hover ? 0xFFE8E8E8 : 0xFF454545;
        int thick = chosen ? 2 : 1;
        // The border is a larger rectangle behind the card: 2 px for the selected shot, otherwise
        // 1 px.
        graphics.method_25294(x - thick, y - thick,
                x + w + thick, y + h + thick, border);
        graphics.method_25294(x, y, x + w, y + h, 0xFF0A0A0A);

        if (shot.asset != null) {
            // The smaller ratio keeps the aspect. For example, a 400x400 asset in a 232x131 card
            // gives scale 0.3275, an image 131x131, centered 50 px in from the left.
            float scale = Math.min((float) w / shot.asset.frameWidth(),
                    (float) h / shot.asset.frameHeight());
            int imageW = Math.max(1, Math.round(shot.asset.frameWidth() * scale));
            int imageH = Math.max(1, Math.round(shot.asset.frameHeight() * scale));
            // Blur is turned on only when the image is drawn smaller than its frame size.
            shot.asset.setBlur(scale < 1f);
            ChatMediaRenderer.drawWhole(graphics, shot.asset,
                    x + (w - imageW) / 2, y + (h - imageH) / 2,
                    imageW, imageH, 1f);
        }

        if (ScreenshotLibrary.isFavorite(shot.path))
            graphics.method_51433(field_22793, "★",
                    x + w - 12, y + 4, 0xFFFFD34E, false);
        if (ScreenshotLibrary.isUploaded(shot.path))
            graphics.method_51433(field_22793, "↑",
                    x + 4, y + 4, 0xFF6FC3FF, false);
        if (hover) renderCardActions(graphics, shot,
                x, y, w, h, mouseX, mouseY);
    }

    private void renderCardActions(class_332 graphics, Shot shot,
                                   int x, int y, int w, int h,
                                   int mouseX, int mouseY) {
        graphics.method_25294(x, y + h - ACTION_H, x + w, y + h,
                0xD8080808);
        // Integer division, so up to 3 px on the right edge belong to no drawn button. The click
        // handler divides as a double and clamps.
        int buttonW = w / ACTION_ICONS.length;
        for (int i = 0; i < ACTION_ICONS.length; i++) {
            int bx = x + i * buttonW;
            boolean over = inside(mouseX, mouseY, bx, y + h - ACTION_H,
                    buttonW, ACTION_H);
            if (over) graphics.method_25294(bx, y + h - ACTION_H,
                    bx + buttonW, y + h, 0xFF505050);
            // The favorite slot shows a hollow star when the shot is not a favorite and a gold
            // star when it is.
            String icon = (i == 2 && !ScreenshotLibrary.isFavorite(shot.path))
                    ? "☆" : ACTION_ICONS[i];
            int color = i == 2 && ScreenshotLibrary.isFavorite(shot.path)
                    ? 0xFFFFD34E : 0xFFFFFFFF;
            graphics.method_25300(field_22793, icon,
                    bx + buttonW / 2, y + h - 14, color);
            if (over) method_47415(
                    class_2561.method_43471(ACTION_KEYS[i]));
        }
    }

    /**
     * search is still null before the setup method runs, so the query is empty then and every shot
     * passes. Otherwise the file name must contain the trimmed query, ignoring case.
     */
    private List<Shot> filteredShots() {
        String query = search == null ? "" :
                search.method_1882().trim().toLowerCase(Locale.ROOT);
        return shots.stream()
                .filter(shot -> switch (tab) {
                    case ALL -> true;
                    case FAVORITES -> ScreenshotLibrary.isFavorite(shot.path);
                    case UPLOADS -> ScreenshotLibrary.isUploaded(shot.path);
                })
                .filter(shot -> query.isEmpty()
                        || shot.path.getFileName().toString()
                        .toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    /**
     * Today and yesterday follow the system clock. Any other date prints in ISO form,
     * year-month-day.
     */
    private class_2561 dateLabel(LocalDate date) {
        LocalDate today = LocalDate.now();
        if (date.equals(today)) return class_2561.method_43471("wavechat.gallery.today");
        if (date.equals(today.minusDays(1))) return class_2561.method_43471("wavechat.gallery.yesterday");
        return class_2561.method_43470(date.toString());
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button (0) is handled here.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        if (inside(mouseX, mouseY, 8, 7, 24, 18)) { method_25419(); return true; }
        // The search button only reacts while the box is hidden, matching when it is drawn.
        if (!search.field_22764 && inside(mouseX, mouseY, field_22789 - 64, 7, 24, 18)) {
            search.field_22764 = true; method_25395(search); return true;
        }
        if (inside(mouseX, mouseY, field_22789 - 32, 7, 24, 18)) {
            class_156.method_668().method_60932(directory); return true;
        }
        int x = SIDE;
        for (Tab value : Tab.values()) {
            int w = field_22793.method_27525(class_2561.method_43471(value.key)) + 16;
            if (inside(mouseX, mouseY, x, 35, w, 18)) {
                tab = value; scroll = 0; return true;
            }
            x += w + 2;
        }
        int controlsX = field_22789 - 106;
        if (inside(mouseX, mouseY, controlsX, 37, 20, 16)) {
            sizeIndex = Math.max(0, sizeIndex - 1); scroll = 0; return true;
        }
        if (inside(mouseX, mouseY, controlsX + 50, 37, 20, 16)) {
            sizeIndex = Math.min(CARD_WIDTHS.length - 1, sizeIndex + 1); scroll = 0; return true;
        }
        // Tests the cards recorded during the last render.
        for (Card card : cards) {
            // A card scrolled up under the header is hidden there, so a click above TOP misses it.
            if (mouseY < TOP || !inside(mouseX, mouseY, card.x, card.y, card.w, card.h)) continue;
            if (inside(mouseX, mouseY, card.x, card.y + card.h - ACTION_H,
                    card.w, ACTION_H)) {
                // The button index comes from the x offset. On a 232 px card, a click 100 px in
                // gives 100/58=1.72, so 1 (copy). The clamp keeps edge rounding from going past
                // the last action.
                int action = Math.min(ACTION_ICONS.length - 1,
                        (int)((mouseX - card.x) /
                                ((double) card.w / ACTION_ICONS.length)));
                runAction(card.shot, action);
            } else selected = card.shot.path;
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Case numbers match ACTION_ICONS. Case 3 opens the editor with this screen as its parent.
     */
    private void runAction(Shot shot, int action) {
        switch (action) {
            case 0 -> ImageSources.sendFileToDiscordAsync(shot.path);
            case 1 -> ScreenshotClipboard.copy(shot.path);
            case 2 -> ScreenshotLibrary.toggleFavorite(shot.path);
            case 3 -> field_22787.method_1507(new ScreenshotEditorScreen(this, shot.path));
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY,
                                double scrollX, double scrollY) {
        if (mouseY >= TOP) {
            // Each wheel step moves 36 px. Positive scrollY (wheel up) lowers scroll.
            scroll = Math.max(0,
                    Math.min(maxScroll, scroll - scrollY * 36));
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(int key, int scanCode, int modifiers) {
        // While the search box is open, Escape clears and hides it instead of closing the screen.
        if (key == GLFW.GLFW_KEY_ESCAPE && search.field_22764) {
            search.method_1852("");
            search.field_22764 = false;
            method_25395(null);
            return true;
        }
        return super.method_25404(key, scanCode, modifiers);
    }

    /**
     * A disabled button draws a dark fill and a grey label whether or not it is hovered. The label
     * y centers 8 px text in the button height.
     */
    private void drawButton(class_332 graphics, int x, int y, int w, int h,
                            String label, boolean hover, boolean enabled) {
        graphics.method_25294(x, y, x + w, y + h, 0xFF090909);
        graphics.method_25294(x + 1, y + 1, x + w - 1, y + h - 1,
                !enabled ? 0xFF202020 : hover ? 0xFF656565 : 0xFF383838);
        graphics.method_25300(field_22793, label, x + w / 2,
                y + (h - 8) / 2, enabled ? 0xFFFFFFFF : 0xFF707070);
    }

    /**
     * The name is lowercased before the suffix test against ImageSources.EXTS. Directories and
     * other non-regular files are excluded.
     */
    private static boolean isImage(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return Files.isRegularFile(path) &&
                ImageSources.EXTS.stream().anyMatch(name::endsWith);
    }

    /**
     * Returns 0 when the time can't be read, so such files group under the epoch day.
     */
    private static long mtime(Path path) {
        try { return Files.getLastModifiedTime(path).toMillis(); }
        catch (Exception e) { return 0; }
    }

    /**
     * Half-open test: the right and bottom edges are outside.
     */
    private static boolean inside(double mx, double my,
                                  int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void method_25419() {
        // Marking every shot closed also makes any decode still running discard its result.
        for (Shot shot : shots) shot.close();
        field_22787.method_1507(parent);
    }

    @Environment(EnvType.CLIENT)
    private enum Tab {
        ALL("wavechat.gallery.all"),
        FAVORITES("wavechat.gallery.favorites"),
        UPLOADS("wavechat.gallery.uploads");

        final String key;

        Tab(String key) { this.key = key; }
    }

    /**
     * decoded is written on the loader thread and handed to asset on the drawing thread. The
     * volatile fields carry that hand-off between the two threads.
     */
    @Environment(EnvType.CLIENT)
    private static final class Shot {
        final Path path;
        final long modified;
        volatile DecodedMedia decoded;
        volatile boolean loading;
        volatile boolean closed;
        MediaAsset asset;

        Shot(Path path, long modified) {
            this.path = path;
            this.modified = modified;
        }

        LocalDate date() {
            return Instant.ofEpochMilli(modified).atZone(ZoneId.systemDefault()).toLocalDate();
        }

        void ensureLoading() {
            // These guards queue at most one decode task per shot and never decode a closed or
            // already uploaded shot.
            if (loading || closed || asset != null) return;
            loading = true;
            THUMB_LOADER.execute(() -> {
                try {
                    DecodedMedia result = MediaDecoder.decode(Files.readAllBytes(path), 512, 1, 1D);
                    // The screen may have been closed while this decode ran; closing the result
                    // here keeps it from being published to a shot whose resources were already
                    // released. The lock pairs with close(), so the check and the store cannot
                    // straddle it.
                    synchronized (this) {
                        if (closed) result.close();
                        else decoded = result;
                    }
                } catch (Throwable e) {
                    WaveMotes.LOGGER.warn("[WaveChat] gallery thumbnail: {}", e.toString());
                }
            });
        }

        void uploadIfReady() {
            // Reads the field once and clears it before uploading, so a decode result is handed
            // over only once. If the upload fails, the result is closed and asset stays null.
            DecodedMedia pending = decoded;
            if (pending == null || asset != null) return;
            decoded = null;
            try { asset = MediaAsset.upload(pending); }
            catch (Throwable e) { pending.close(); }
        }

        /**
         * Synchronized with the block in ensureLoading, so a decode that finishes during close
         * either sees closed or is cleared here.
         */
        synchronized void close() {
            closed = true;
            if (asset != null) { asset.close(); asset = null; }
            DecodedMedia pending = decoded;
            if (pending != null) { pending.close(); decoded = null; }
        }
    }

    /**
     * Where a shot was drawn in the last frame, used for click tests.
     */
    @Environment(EnvType.CLIENT)
    private record Card(Shot shot, int x, int y, int w, int h) {}
}
