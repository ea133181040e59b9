/*
 * Draws the now-playing card for the current track: a music disc item scaled up with the cover
 * spinning over its centre, then the title (scrolling when too wide), the artist, a progress bar
 * with elapsed and total time, and a JamPresence line below. The one-argument render returns early
 * unless the client, its player and an options flag allow it, music is playing and the card is
 * enabled, then places the card from config fractions and opacity. The four-argument render draws
 * at any given point and alpha, and can be called directly. Scrolling and spinning are both worked
 * out from the wall clock, so no animation state is kept between frames.
 */
package xyz.melvator.wavemotes.client.music;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7833;

import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * The now-playing card: a spinning disc with the cover in the middle, title
 * and position next to it.
 */
@Environment(EnvType.CLIENT)
public final class MusicHud {

    private MusicHud() {}

    /** Music discs to draw; a track keeps the same one every time. */
    private static final List<class_1792> DISCS = List.of(
            class_1802.field_8144, class_1802.field_8075, class_1802.field_8425,
            class_1802.field_8623, class_1802.field_8502, class_1802.field_8534,
            class_1802.field_8344, class_1802.field_8834, class_1802.field_8065,
            class_1802.field_8355, class_1802.field_8731, class_1802.field_8806,
            class_1802.field_35358, class_1802.field_38973, class_1802.field_23984,
            class_1802.field_44705, class_1802.field_51628, class_1802.field_51630);

    private static final int MARGIN = 6;
    /**
     * Card height and disc size in pixels; the 16-pixel item is scaled by 34/16 = 2.125 to fill
     * it.
     */
    private static final int DISC = 34;
    /** Share of the disc that the spinning cover takes up. */
    private static final float LABEL_FRACTION = 0.42f;
    /**
     * One full turn of the cover takes this long.
     */
    private static final double TURN_SECONDS = 6.0;

    private static final int TEXT_WIDTH = 150;
    /**
     * Number of 200 ms scroll steps the title rests at each end: 8 steps is 1.6 seconds.
     */
    private static final int PAUSE = 8;

    public static void render(class_332 g) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1690.field_1842 || mc.field_1724 == null) return;
        if (!MusicPlayer.isPlaying() || !WaveMotesConfig.get().musicHudEnabled) return;
        render(g, originX(mc), originY(mc), alpha());
    }

    /**
     * 34 + 6 + 150 = 190 pixels.
     */
    public static int width() { return DISC + MARGIN + TEXT_WIDTH; }

    public static int height() { return DISC; }

    /** Where the card sits, in pixels. Derived, never stored. */
    public static int originX(class_310 mc) {
        double fx = WaveMotesConfig.get().musicHudX;
        // The config value is a fraction of the free space, clamped so the card stays on screen:
        // with a reported width of 480, range is 290 and 0.5 puts the card at 145; a window
        // narrower than the card gives range 0 and x 0.
        int range = Math.max(0, mc.method_22683().method_4486() - width());
        return Math.max(0, Math.min(range, (int) Math.round(fx * range)));
    }

    public static int originY(class_310 mc) {
        double fy = WaveMotesConfig.get().musicHudY;
        int range = Math.max(0, mc.method_22683().method_4502() - height());
        return Math.max(0, Math.min(range, (int) Math.round(fy * range)));
    }

    private static float alpha() {
        // A percentage turned into 0.2 to 1, so even 0 leaves the card faintly visible; 50 gives
        // 0.5.
        return Math.max(0.2f, Math.min(1f, WaveMotesConfig.get().musicHudOpacity / 100f));
    }

    /**
     * Draws the card with its top-left corner at the given point and at the
     * given opacity.
     */
    public static void render(class_332 g, int x, int y, float alpha) {
        class_310 mc = class_310.method_1551();
        Track track = MusicPlayer.track();
        if (track != null && track.hasArt()) {
            AlbumArt.request(track.artUrl());
            AlbumArt.pump();
        }
        // Alpha becomes the top byte of an ARGB colour, ORed with each RGB below: 0.5 gives 128 <<
        // 24.
        int a = Math.round(alpha * 255) << 24;

        drawRecord(g, mc, track, x, y);

        int tx = x + DISC + MARGIN;
        int ty = y + 3;
        class_327 font = mc.field_1772;
        // An ellipsis stands in while there is no title.
        String title = track != null && !track.title().isEmpty() ? track.title() : "\u2026";
        title = scroll(font, title, TEXT_WIDTH);
        g.method_51433(font, font.method_27523(title, TEXT_WIDTH), tx, ty, a | 0xFFFFFF, true);
        if (track != null && !track.artist().isEmpty()) {
            g.method_51433(font, font.method_27523(track.artist(), TEXT_WIDTH), tx, ty + 10, a | 0xAAAAAA, true);
        }

        drawProgress(g, tx, y + DISC - 8, a);

        JamPresence.draw(g, tx, y + DISC + 2, a);
    }

    /** Scrolls a name sideways when it is wider than the card. */
    private static String scroll(class_327 font, String text, int width) {
        if (font.method_1727(text) <= width) return text;
        // Trailing spaces keep the end and the wrapped start apart.
        String padded = text + "   ";
        int span = padded.length();
        long step = System.currentTimeMillis() / 200L;
        long cycle = span + PAUSE * 2L;
        long at = step % cycle;
        int offset;
        // Example: a 10-character title pads to 13, so a cycle is 29 steps; at step 12 the offset
        // is 4, and from step 21 on it holds at 12.
        if (at < PAUSE) offset = 0;
        else if (at < PAUSE + span) offset = (int) (at - PAUSE);
        else offset = span - 1;
        // The whole padded text is appended again so the window wraps round instead of running
        // empty; the caller trims the result to the card's width.
        return padded.substring(Math.min(offset, padded.length())) + padded;
    }

    @SuppressWarnings("deprecation")
    private static void drawRecord(class_332 g, class_310 mc, Track track, int x, int y) {
        // A music disc item scaled up to the card; the cover is drawn over its
        // middle and spins.
        float scale = DISC / 16.0f;
        // Push and pop keep the scale from reaching the cover and text drawn afterwards.
        g.method_51448().method_22903();
        g.method_51448().method_46416(x, y, 0);
        g.method_51448().method_22905(scale, scale, 1);
        g.method_51427(new class_1799(discFor(track)), 0, 0);
        g.method_51448().method_22909();

        class_2960 cover = coverTexture(track);
        if (cover == null) return;

        // Turn around the disc's centre: move there, rotate, then step back by
        // half the label so it stays centred.
        int label = Math.round(DISC * LABEL_FRACTION);
        // Fraction of the current six-second turn: 1500 ms in gives 0.25, that is 90 degrees.
        double turn = (System.currentTimeMillis() % (long) (TURN_SECONDS * 1000))
                / (TURN_SECONDS * 1000);
        double degrees = turn * 360.0;

        g.method_51448().method_22903();
        g.method_51448().method_46416(x + DISC / 2.0f, y + DISC / 2.0f, 0);
        g.method_51448().method_22907(class_7833.field_40718.rotationDegrees((float) degrees));
        g.method_51448().method_46416(-label / 2.0f, -label / 2.0f, 0);
        // Blending lets transparent parts of the cover show the disc beneath.
        RenderSystem.enableBlend();
        AlbumArt.draw(g, cover, 0, 0, label, label);
        RenderSystem.disableBlend();
        g.method_51448().method_22909();
    }

    /** A bar under the text, and how far in the track is. */
    private static void drawProgress(class_332 g, int x, int y, int a) {
        double length = MusicPlayer.length();
        String time = clock(MusicPlayer.position());
        class_327 font = class_310.method_1551().field_1772;
        // With no known length only the elapsed time is shown, without a bar.
        if (length <= 0) {
            g.method_51433(font, time, x, y, a | 0x888888, true);
            return;
        }
        int bar = 100;
        // Progress is already kept within 0 to 1, so 0.37 fills 37 of the 100 pixels.
        int fill = Math.round(bar * MusicPlayer.progress());
        g.method_25294(x, y + 2, x + bar, y + 3, a | 0x3A3A3A);
        g.method_25294(x, y + 2, x + fill, y + 3, a | 0xFFFFFF);
        g.method_51433(font, time + " / " + clock(length), x + bar + 5, y - 1, a | 0x888888, true);
    }

    private static class_1792 discFor(Track track) {
        String id = track == null ? "" : track.id();
        // floorMod keeps negative hash codes in range, and the same id always picks the same disc.
        int pick = Math.floorMod(id.hashCode(), DISCS.size());
        return DISCS.get(pick);
    }

    private static class_2960 coverTexture(Track track) {
        if (track == null || !track.hasArt()) return null;
        return AlbumArt.get(track.artUrl());
    }

    private static String clock(double seconds) {
        // Rounded first and held at zero or more: 125.6 seconds gives 126, shown as 2:06.
        int s = (int) Math.max(0, Math.round(seconds));
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
