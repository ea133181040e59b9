package xyz.melvator.wavemotes.client.media;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2583;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import xyz.melvator.wavemotes.client.EmojiFont;
import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * Decides whether a glyph is an animated emote (and which file), and draws such emotes and linked
 * media in place of their glyphs.
 */
@Environment(EnvType.CLIENT)
public final class AnimatedEmotes {
    /**
     * Only holds static state; instances are never made.
     */
    private AnimatedEmotes() {}

    /**
     * Where Discord-saved emotes are fetched from.
     */
    private static final MediaStore.Source SAVED_EMOTE_SOURCE =
            new MediaStore.Source("https://cdn.discordapp.com/emojis/", "saved-emotes", 64);

    /**
     * The GIF file behind each registered codepoint.
     */
    private static final Map<Integer, String> GIFS = new ConcurrentHashMap<>();

    /**
     * Where the GIFs come from.
     */
    private static volatile String baseUrl = "";

    /**
     * Size limit passed to the emote source.
     */
    private static final int EMOTE_MAX_PIXELS = 64;

    /**
     * Vertical centre of an emote glyph, measured from the top of its line.
     */
    private static final int GLYPH_CENTER = 5;

    /**
     * Vertical centre of a linked emote, measured from the top of its line.
     */
    private static final int EXTERNAL_GLYPH_CENTER = 4;

    /**
     * Height a linked emote is drawn at.
     */
    private static final int GLYPH_HEIGHT = 14;

    public static void clear() {
        GIFS.clear();
    }

    public static void register(int codepoint, String gifFile) {
        // Null and empty names are dropped, because an empty gif in a Piece means a static emote
        // and must never come from this map.
        if (gifFile == null || gifFile.isEmpty()) return;
        GIFS.put(codepoint, gifFile);
    }

    /**
     * The directory part of the manifest URL, which the emote files are fetched relative to.
     */
    public static void setBaseUrl(String manifestUrl) {
        // Keeps everything up to and including the last slash, so "packs/a/manifest.json" gives
        // "packs/a/"; a name with no slash is kept whole.
        int cut = manifestUrl.lastIndexOf('/');
        baseUrl = cut >= 0 ? manifestUrl.substring(0, cut + 1) : manifestUrl;
    }

    public static String gifOf(int codepoint) {
        return GIFS.get(codepoint);
    }

    /**
     * Where an animating sign letter's frames live, for the renderer that animates it.
     */
    public static MediaStore.Source emoteSource() {
        return new MediaStore.Source(baseUrl, "emotes", EMOTE_MAX_PIXELS);
    }

    public static int size() {
        return GIFS.size();
    }

    /**
     * Whether lines need to be split at all.
     */
    private static boolean enabled() {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        // Linked media runs need splitting whenever chat media is on, even with no emotes
        // registered or no base URL set.
        return (cfg.animatedEmotesEnabled && !GIFS.isEmpty() && !baseUrl.isEmpty())
                || cfg.chatMediaEnabled;
    }

    /**
     * Draws one rendered line, positioning the emotes itself.
     *
     * @return the x after the line, or -1 when it has none and can be drawn normally
     */
    public static int draw(class_332 graphics, class_327 font, class_5481 line, int x, int y, int color) {
        return drawIntroduced(graphics, font, line, x, y, color, 1F);
    }

    /**
     * Draws a line whose emotes ease in as {@code progress} goes from 0 to 1.
     */
    public static int drawIntroduced(class_332 graphics, class_327 font, class_5481 line,
                                     int x, int y, int color, float progress) {
        // Out-of-range progress is clamped, so the scale stays between 0.82 and 1 and the alpha
        // between 35% and 100%.
        progress = Math.max(0F, Math.min(1F, progress));
        // While progress is below 1 the line is split even when nothing is enabled, so static
        // emotes still ease in.
        if (!enabled() && progress >= 1F) return -1;
        List<Piece> pieces = split(font, line, progress < 1F);
        if (pieces == null) return -1;

        int cx = x;
        for (Piece p : pieces) {
            if (p.gif() == null) {
                cx = graphics.method_35720(font, p.text(), cx, y, color);
                continue;
            }
            graphics.method_51448().method_22903();
            try {
                // Grows from 0.82 at progress 0 to 1.0 at progress 1; at 0.5 it is 0.91.
                float scale = 0.82F + (0.18F * progress);
                // Paired with the offsets -width/2 and -GLYPH_CENTER below, this places the
                // piece's centre at this point, so the scale shrinks it toward its centre.
                graphics.method_51448().method_46416(cx + p.width() / 2F, y + GLYPH_CENTER, 0F);
                graphics.method_51448().method_22905(scale, scale, 1F);
                int alpha = color >>> 24 & 0xFF;
                // A colour with no alpha byte, such as 0xFFFFFF, is treated as opaque rather than
                // invisible.
                if (alpha == 0) alpha = 0xFF;
                // Alpha rises from 35% to 100% of the original; with alpha 255 at progress 0 it is
                // 89.
                int faded = ((int) (alpha * (0.35F + (0.65F * progress))) << 24) | (color & 0xFFFFFF);
                if (p.gif().isEmpty()) {
                    // A static emote: its own glyph, scaled and faded in.
                    graphics.method_35720(font, p.text(), -p.width() / 2, -GLYPH_CENTER, faded);
                } else {
                    drawEmote(graphics, p, -p.width() / 2, -GLYPH_CENTER, faded);
                }
            } finally {
                // Runs even when drawing throws, so the call before the try is always balanced.
                graphics.method_51448().method_22909();
            }
            // Advances by the unscaled width so the following text lands where the font would have
            // put it.
            cx += p.width();
        }
        return cx;
    }

    /**
     * Splits the line into the pieces the font draws as they are and the emotes that need to be
     * drawn separately, or null when there is no emote at all.
     */
    private static List<Piece> split(class_327 font, class_5481 line, boolean introduce) {
        List<Piece> pieces = new ArrayList<>();
        List<Glyph> buffer = new ArrayList<>();
        boolean[] any = {false};
        // The key of the linked media run being collected, and its width so far.
        String[] pending = {null};
        int[] pendingWidth = {0};

        // Results are held in one-element arrays because the lambda can only capture effectively
        // final locals.
        line.accept((index, style, codePoint) -> {
            String external = externalOf(style);
            if (external != null) {
                // A different link key closes the previous link run and any buffered text first,
                // so pieces keep the line's order.
                if (!external.equals(pending[0])) {
                    flushExternal(pieces, pending, pendingWidth);
                    flush(font, pieces, buffer);
                    pending[0] = external;
                }
                // A link run's width is the sum of its glyphs measured one at a time.
                pendingWidth[0] += font.method_30880(of(List.of(new Glyph(style, codePoint))));
                any[0] = true;
                return true;
            }
            // Any glyph outside a link ends the pending link run.
            flushExternal(pieces, pending, pendingWidth);

            boolean emoteFont = EmojiFont.drawsEmotes(style);
            String gif = emoteFont && WaveMotesConfig.get().animatedEmotesEnabled
                    ? GIFS.get(codePoint) : null;
            // Static emotes get a piece of their own only while the line is being introduced.
            boolean staticEmote = emoteFont && introduce && Character.getType(codePoint) == Character.PRIVATE_USE;
            if (gif == null && !staticEmote) {
                buffer.add(new Glyph(style, codePoint));
                return true;
            }
            any[0] = true;
            flush(font, pieces, buffer);
            class_5481 one = of(List.of(new Glyph(style, codePoint)));
            // Text is kept only for a static emote, which is drawn by the font; when a gif is
            // registered it wins, and the text is null.
            pieces.add(new Piece(staticEmote && gif == null ? one : null, gif == null ? "" : gif,
                    font.method_30880(one), false));
            return true;
        });
        // A link run that ends the line is emitted before the check, and it counts as an emote.
        flushExternal(pieces, pending, pendingWidth);
        // With no emote or link, the buffered text is discarded and the caller draws the line
        // normally.
        if (!any[0]) return null;
        flush(font, pieces, buffer);
        return pieces;
    }

    @Environment(EnvType.CLIENT)
    private record Glyph(class_2583 style, int codePoint) {}

    private static String externalOf(class_2583 style) {
        return ChatMedia.externalRenderKey(style);
    }

    /**
     * Emits the run of glyphs a link contributed.
     */
    private static void flushExternal(List<Piece> pieces, String[] pending, int[] width) {
        if (pending[0] == null) return;
        pieces.add(new Piece(null, pending[0], width[0], true));
        pending[0] = null;
        width[0] = 0;
    }

    private static void flush(class_327 font, List<Piece> pieces, List<Glyph> buffer) {
        if (buffer.isEmpty()) return;
        // Copied because the buffer is cleared and reused for the next run.
        class_5481 seq = of(List.copyOf(buffer));
        pieces.add(new Piece(seq, null, font.method_30880(seq), false));
        buffer.clear();
    }

    /**
     * Indices restart at 0 for each sequence, and feeding stops as soon as the sink returns false.
     */
    private static class_5481 of(List<Glyph> glyphs) {
        return sink -> {
            for (int i = 0; i < glyphs.size(); i++) {
                Glyph g = glyphs.get(i);
                if (!sink.accept(i, g.style(), g.codePoint())) return false;
            }
            return true;
        };
    }

    /**
     * Draws one emote in the space of the glyphs it replaces, once it is loaded.
     */
    private static void drawEmote(class_332 graphics, Piece p, int x, int y, int color) {
        // A linked file may carry its origin as a folder ("discord/123.png"); the part after it is
        // the file fetched, and the origin decides where from.
        String externalFile = p.external() && p.gif().contains("/")
                ? p.gif().substring(p.gif().indexOf('/') + 1) : p.gif();
        // For example "discord/123.png" fetches "123.png" from the saved-emote source; any other
        // folder is stripped and the file comes from the default store.
        boolean discord = p.external() && p.gif().startsWith("discord/");
        MediaStore.Entry entry = p.external()
                ? (discord ? MediaStore.get(externalFile, SAVED_EMOTE_SOURCE) : MediaStore.get(externalFile))
                : MediaStore.get(p.gif(), new MediaStore.Source(baseUrl, "emotes", EMOTE_MAX_PIXELS));
        // Nothing is drawn until the file is ready, but the caller still advances past its width,
        // so the text does not shift when it appears.
        if (entry.state() != MediaStore.Entry.State.READY || entry.asset() == null) return;
        MediaAsset asset = entry.asset();

        int w = Math.max(1, p.width());
        int h;
        if (p.external()) {
            // Fixed height, keeping the aspect ratio, centred and no wider than the run.
            h = GLYPH_HEIGHT;
            // A run 40 wide with 32x16 frames gives natural = round(14 * 32 / 16) = 28, drawn 28
            // and x shifted by 6.
            int natural = Math.max(1, Math.round((float) h * asset.frameWidth() / asset.frameHeight()));
            int drawn = Math.min(w, natural);
            x += (w - drawn) / 2;
            w = drawn;
        } else {
            // The glyph's width is kept and the height follows the frames; width 9 with 64x32
            // frames gives round(4.5) = 5.
            h = Math.max(1, Math.round((float) w * asset.frameHeight() / asset.frameWidth()));
        }
        int center = p.external() ? EXTERNAL_GLYPH_CENTER : GLYPH_CENTER;
        // Centres the image vertically on the glyph's centre line.
        int top = y + center - (h / 2);
        int packedAlpha = color >>> 24 & 0xFF;

        // Blurred when drawn smaller than its frames.
        float alpha = (packedAlpha == 0 ? 255 : packedAlpha) / 255F;
        asset.setBlur(w < asset.frameWidth());

        graphics.method_51452();
        ChatMediaRenderer.drawWhole(graphics, asset, x, top, w, h, alpha, true);
    }

    /**
     * Draws a Discord-saved emote file scaled to fit the given box and centred in it.
     *
     * @return false when the file name is not a saved emote or the asset isn't loaded yet
     */
    public static boolean drawSavedThumbnail(class_332 graphics, String file, int x, int y, int width, int height) {
        // Only names of 1 to 20 digits ending in .png or .gif are accepted; anything else returns
        // false without fetching.
        if (file == null || !file.matches("[0-9]{1,20}\\.(?:png|gif)")) return false;
        MediaStore.Entry entry = MediaStore.get(file, SAVED_EMOTE_SOURCE);
        MediaAsset asset = entry.asset();
        if (entry.state() != MediaStore.Entry.State.READY || asset == null) return false;

        // The smaller ratio fits both sides; a 32x32 box with 64x48 frames gives scale 0.5, 32x24,
        // moved down 4.
        float scale = Math.min((float) width / asset.frameWidth(), (float) height / asset.frameHeight());
        int drawnW = Math.max(1, Math.round(asset.frameWidth() * scale));
        int drawnH = Math.max(1, Math.round(asset.frameHeight() * scale));
        asset.setBlur(drawnW < asset.frameWidth() || drawnH < asset.frameHeight());
        ChatMediaRenderer.drawWhole(graphics, asset, x + (width - drawnW) / 2, y + (height - drawnH) / 2, drawnW, drawnH, 1F, true);
        return true;
    }

    /**
     * One run of a line: plain text when gif is null, otherwise an emote or linked media drawn in
     * place (an empty gif being a static emote glyph).
     */
    @Environment(EnvType.CLIENT)
    private record Piece(class_5481 text, String gif, int width, boolean external) {}
}
