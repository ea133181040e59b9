/*
 * Keeps up to three recent screenshots as cards in a static deque, newest first, and hooks
 * class_433 and class_408 screens to draw them and take left clicks. add() puts a card at the
 * front, starts its background decode and evicts from the back. Each frame render() turns a
 * finished decode into an asset on the calling thread and lays out the header and cards. click()
 * repeats the same layout arithmetic to find the header, a close box or an action button under the
 * cursor. Each Shot owns its decoded pixels and asset and must be closed when it leaves the deque
 * so neither is left unfreed.
 */
package xyz.melvator.wavemotes.client.upload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_433;
import net.minecraft.class_437;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.media.ChatMediaRenderer;
import xyz.melvator.wavemotes.client.media.DecodedMedia;
import xyz.melvator.wavemotes.client.media.MediaAsset;
import xyz.melvator.wavemotes.client.media.MediaDecoder;

/**
 * Recent-captures shelf: the last few screenshots docked in the corner of the
 * pause and chat screens - hover a card for one action row to send to
 * Discord, copy, favorite, or open the editor, plus a button to dismiss it.
 *
 * Hidden when {@code shelfMode} is off; in "pause" mode it only shows on the
 * pause menu.
 */
@Environment(EnvType.CLIENT)
public final class ScreenshotShelf {
    /**
     * Cap on the deque; add() drops the oldest cards beyond it.
     */
    private static final int MAX_SHOTS = 3;
    private static final int CARD_W = 160;
    private static final int CARD_H = 90;
    private static final int GAP = 6;
    private static final int ACTION_H = 20;
    // Header button that opens the screenshot picker.
    private static final int HEADER_W = 72;
    private static final int HEADER_H = 18;
    private static final int CLOSE = 11;
    /**
     * Order matches TOOLTIP_KEYS and the switch in click(); renderActions swaps the glyph at index
     * 2 by favorite state.
     */
    private static final String[] ICONS = {"S", "C", "\u2605", "E"};
    private static final String[] TOOLTIP_KEYS = {
        "wavechat.shot.send_action",
        "wavechat.shot.copy_action",
        "wavechat.shot.favorite_action",
        "wavechat.shot.edit_action",
    };

    /**
     * Front is the newest card, and render() and click() both walk it front to back, so their
     * layouts agree.
     */
    private static final Deque<Shot> SHOTS = new ArrayDeque<>();

    private ScreenshotShelf() {
    }

    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof class_433) && !(screen instanceof class_408)) return;
            ScreenEvents.afterRender(screen).register(ScreenshotShelf::render);
            // allowMouseClick cancels the click when the listener returns false, so negating
            // click()'s "consumed" result keeps shelf clicks from reaching the screen.
            ScreenMouseEvents.allowMouseClick(screen)
                .register((s, mx, my, button) -> !click(s, mx, my, button));
        });
    }

    public static void add(Path screenshot) {
        // Missing paths and directories are ignored, so no card is made for them.
        if (!Files.isRegularFile(screenshot)) return;
        // Dedupe by path: keep one card per screenshot.
        Shot duplicate = null;
        for (Shot shot : SHOTS) {
            if (shot.path.equals(screenshot)) {
                duplicate = shot;
                break;
            }
        }
        // The old card is closed so its asset and any pending decode are freed before a fresh card
        // for the same path replaces it.
        if (duplicate != null) {
            SHOTS.remove(duplicate);
            duplicate.close();
        }
        Shot shot = new Shot(screenshot);
        SHOTS.addFirst(shot);
        shot.decode();
        while (SHOTS.size() > MAX_SHOTS) SHOTS.removeLast().close();
    }

    private static boolean visibleOn(class_437 screen) {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        if (!cfg.screenshotUiEnabled() || "off".equals(cfg.shelfMode)) return false;
        // In "pause" mode this is false only on class_408; any other mode value shows the shelf on
        // both screen types.
        return !"pause".equals(cfg.shelfMode) || !(screen instanceof class_408);
    }

    /**
     * Draws the picker header button and the column of staged screenshot cards
     * below it on the right edge of the screen.
     */
    private static void render(class_437 screen, class_332 graphics, int mouseX, int mouseY, float delta) {
        if (!visibleOn(screen)) return;
        // Header x is field_22789 minus HEADER_W minus GAP; with 480 that gives 480 - 72 - 6 =
        // 402. click() computes the same value.
        int header = screen.field_22789 - HEADER_W - GAP;
        boolean boxHovered = inside(mouseX, mouseY, header, 8, HEADER_W, HEADER_H);
        graphics.method_25294(header, 8, header + HEADER_W, 8 + HEADER_H, 0xFF080808);
        graphics.method_25294(header + 1, 9, header + HEADER_W - 1, 8 + HEADER_H - 1,
            boxHovered ? 0xFF565656 : 0xFF303030);
        graphics.method_27534(class_310.method_1551().field_1772,
            class_2561.method_43471("screen.wavechat.shots"), header + HEADER_W / 2, 13, 0xFFFFFFFF);

        int x = screen.field_22789 - CARD_W - GAP;
        // Cards start below the header and step CARD_H + GAP = 96, so three cards sit at y = 32,
        // 128 and 224.
        int y = 32;
        for (Shot shot : SHOTS) {
            // Upload happens here, on the render callback, once the worker has stored a decode.
            shot.uploadIfReady();
            boolean hovered = inside(mouseX, mouseY, x, y, CARD_W, CARD_H);
            graphics.method_25294(x - 1, y - 1, x + CARD_W + 1, y + CARD_H + 1,
                hovered ? 0xFFE0E0E0 : 0xFF656565);
            graphics.method_25294(x, y, x + CARD_W, y + CARD_H, 0xFF101010);
            if (shot.asset != null) {
                // Fit inside the card keeping aspect ratio: a 144x256 frame gives min(1.11, 0.35)
                // = 0.35, so w = 51, h = 90, centered 54 px from the card's left edge.
                float scale = Math.min((float) CARD_W / shot.asset.frameWidth(),
                    (float) CARD_H / shot.asset.frameHeight());
                // Rounding could give zero for a very thin frame; the floor keeps at least one
                // pixel.
                int w = Math.max(1, Math.round(shot.asset.frameWidth() * scale));
                int h = Math.max(1, Math.round(shot.asset.frameHeight() * scale));
                // Smooth the texture when the shot is scaled down; pixel-perfect otherwise.
                shot.asset.setBlur(scale < 1f);
                ChatMediaRenderer.drawWhole(graphics, shot.asset,
                    x + (CARD_W - w) / 2, y + (CARD_H - h) / 2, w, h, 1f);
            }
            if (hovered) {
                renderActions(screen, graphics, shot, x, y, mouseX, mouseY);
                renderClose(screen, graphics, x, y, mouseX, mouseY);
            }
            y += CARD_H + GAP;
        }
    }

    private static void renderActions(class_437 screen, class_332 graphics, Shot shot,
                                      int x, int y, int mouseX, int mouseY) {
        graphics.method_25294(x, y + CARD_H - ACTION_H, x + CARD_W, y + CARD_H, 0xCC080808);
        // 160 / 4 = 40 px per button, matching the divisor click() uses.
        int buttonW = CARD_W / ICONS.length;
        for (int i = 0; i < ICONS.length; i++) {
            int bx = x + i * buttonW;
            boolean over = inside(mouseX, mouseY, bx, y + CARD_H - ACTION_H, buttonW, ACTION_H);
            if (over) {
                graphics.method_25294(bx, y + CARD_H - ACTION_H, bx + buttonW, y + CARD_H, 0xFF4B4B4B);
            }
            // Both lines query the library so the glyph and its color follow the current favorite
            // state every frame.
            String icon = i == 2 && !ScreenshotLibrary.isFavorite(shot.path) ? "\u2606" : ICONS[i];
            int color = i == 2 && ScreenshotLibrary.isFavorite(shot.path) ? 0xFFFFD34E : 0xFFFFFFFF;
            graphics.method_25300(class_310.method_1551().field_1772, icon,
                bx + buttonW / 2, y + CARD_H - 14, color);
            if (over) {
                screen.method_47415(class_2561.method_43471(TOOLTIP_KEYS[i]));
            }
        }
    }

    private static void renderClose(class_437 screen, class_332 graphics, int x, int y,
                                    int mouseX, int mouseY) {
        // Close box sits in the card's top-right corner, inset one pixel, above the thumbnail and
        // clear of the action row.
        int cx = x + CARD_W - CLOSE - 1;
        int cy = y + 1;
        boolean over = inside(mouseX, mouseY, cx, cy, CLOSE, CLOSE);
        graphics.method_25294(cx, cy, cx + CLOSE, cy + CLOSE, over ? 0xFFB03030 : 0xCC080808);
        graphics.method_25300(class_310.method_1551().field_1772, "x",
            cx + CLOSE / 2, cy + 2, 0xFFFFFFFF);
        if (over) {
            screen.method_47415(class_2561.method_43471("wavechat.shot.dismiss_action"));
        }
    }

    /** Returns true when the click landed on the shelf and must not reach the screen. */
    private static boolean click(class_437 screen, double mouseX, double mouseY, int button) {
        // Only button 0 is handled; any other button, or a hidden shelf, passes the click on to
        // the screen.
        if (button != 0 || !visibleOn(screen)) return false;
        int header = screen.field_22789 - HEADER_W - GAP;
        if (inside(mouseX, mouseY, header, 8, HEADER_W, HEADER_H)) {
            class_310.method_1551().method_1507(new ScreenshotPicker(screen));
            return true;
        }
        int x = screen.field_22789 - CARD_W - GAP;
        int y = 32;
        // Removal waits until after the loop because removing from an ArrayDeque while iterating
        // it makes the iterator throw ConcurrentModificationException.
        Shot dismissed = null;
        for (Shot shot : SHOTS) {
            if (inside(mouseX, mouseY, x + CARD_W - CLOSE - 1, y + 1, CLOSE, CLOSE)) {
                dismissed = shot;
                break;
            }
            if (inside(mouseX, mouseY, x, y + CARD_H - ACTION_H, CARD_W, ACTION_H)) {
                // Index from the offset in the row: 85 px in gives 85 / 40 = 2.125, so 2
                // (favorite). The min keeps the index within 0 to 3.
                int action = Math.min(ICONS.length - 1, (int) ((mouseX - x) / (CARD_W / (double) ICONS.length)));
                switch (action) {
                    case 0 -> ImageSources.sendFileToDiscordAsync(shot.path);
                    case 1 -> ScreenshotClipboard.copy(shot.path);
                    case 2 -> ScreenshotLibrary.toggleFavorite(shot.path);
                    case 3 -> class_310.method_1551().method_1507(new ScreenshotEditorScreen(screen, shot.path));
                    default -> {
                    }
                }
                // Any action-row hit is consumed; a click on the card body outside the row and
                // close box returns false and reaches the screen.
                return true;
            }
            y += CARD_H + GAP;
        }
        if (dismissed != null) {
            SHOTS.remove(dismissed);
            dismissed.close();
            return true;
        }
        return false;
    }

    /**
     * Half-open bounds, so a point on a shared edge belongs to only one of two adjacent buttons.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Environment(EnvType.CLIENT)
    private static final class Shot {
        final Path path;
        /**
         * Volatile because the decode thread writes these and the render thread reads them.
         */
        volatile DecodedMedia decoded;
        volatile boolean failed;
        volatile boolean closed;
        MediaAsset asset;

        Shot(Path path) {
            this.path = path;
        }

        /**
         * Must run after the card is in SHOTS so a dismissal or eviction during decoding can mark
         * it closed.
         */
        void decode() {
            Thread thread = new Thread(() -> {
                try {
                    DecodedMedia result = MediaDecoder.decode(Files.readAllBytes(path), 256, 1, 1.0);
                    // If the card was closed during decoding, nothing else will free the result,
                    // so it is freed here. The lock pairs with close(), so the check and the
                    // store cannot straddle it.
                    synchronized (this) {
                        if (closed) result.close();
                        else decoded = result;
                    }
                } catch (Throwable e) {
                    failed = true;
                    WaveMotes.LOGGER.warn("[WaveChat] shelf thumbnail: {}", e.toString());
                }
            }, "WaveChat-Shot-Shelf");
            // Daemon so a slow decode never keeps the JVM alive at exit.
            thread.setDaemon(true);
            thread.start();
        }

        void uploadIfReady() {
            DecodedMedia pending = decoded;
            // Runs once: after an asset exists, or while decoding is still in progress, nothing
            // happens.
            if (pending == null || asset != null) return;
            // Cleared before uploading so the same result is not uploaded again and close() does
            // not free it a second time.
            decoded = null;
            try {
                asset = MediaAsset.upload(pending);
            } catch (Throwable e) {
                pending.close();
                failed = true;
            }
        }

        /**
         * Shares the Shot's lock with the worker's store; closed is set first so a decode that
         * finishes later frees its own result.
         */
        synchronized void close() {
            closed = true;
            if (asset != null) {
                asset.close();
                asset = null;
            }
            DecodedMedia pending = decoded;
            if (pending != null) {
                pending.close();
                decoded = null;
            }
        }
    }
}
