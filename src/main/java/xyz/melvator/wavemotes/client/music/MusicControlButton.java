package xyz.melvator.wavemotes.client.music;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

/**
 * A playback button drawn with its own shapes instead of font glyphs.
 */
@Environment(EnvType.CLIENT)
public final class MusicControlButton extends class_4185 {

    /** Which symbol to draw. The label stays the accessible name. */
    @Environment(EnvType.CLIENT)
    public enum Icon { PREVIOUS, REWIND, PLAY, PAUSE, NEXT, STOP, FORWARD }

    /**
     * Starts null, so the constructor's setIcon call always applies the first icon, label and
     * tooltip.
     */
    private Icon icon;

    public MusicControlButton(int x, int y, Icon icon, String label, class_4185.class_4241 onPress) {
        super(x, y, 24, 20, class_2561.method_43471(label), onPress, field_40754);
        setIcon(icon, label);
    }

    public void setIcon(Icon icon, String label) {
        // The label and tooltip change only with the icon; passing a new label with the same icon
        // leaves the old one showing.
        if (this.icon == icon) return;
        this.icon = icon;
        method_25355(class_2561.method_43471(label));
        method_47400(class_7919.method_47407(method_25369()));
    }

    @Override
    public void method_48589(class_332 g, class_327 font, int colour) {
        // c and m are the button's centre; with 24 by 20 at (0, 0) they are (12, 10), and every
        // shape is placed from them.
        int c = method_46426() + method_25368() / 2;
        int m = method_46427() + method_25364() / 2;
        switch (icon) {
            case PREVIOUS, NEXT -> {
                boolean previous = icon == Icon.PREVIOUS;
                triangle(g, c - 3, m - 4, 5, previous, colour);
                // The bar sits on the side the triangle points to: at c-5 for previous and at c+2
                // for next, just past the triangle's five columns.
                int barX = previous ? c - 5 : c + 2;
                g.method_25294(barX, m - 4, barX + 2, m + 5, colour);
            }
            case REWIND, FORWARD -> {
                boolean back = icon == Icon.REWIND;
                // Two triangles three columns wide, six pixels apart, so they read as a double
                // arrow.
                triangle(g, c - 5, m - 5, 3, back, colour);
                triangle(g, c + 1, m - 5, 3, back, colour);
                // A small "10" below the arrows.
                g.method_25294(c - 4, m + 1, c - 2, m + 2, colour);
                g.method_25294(c - 3, m + 1, c - 2, m + 6, colour);
                g.method_25294(c - 4, m + 5, c - 1, m + 6, colour);
                g.method_25294(c + 1, m + 1, c + 4, m + 2, colour);
                g.method_25294(c + 1, m + 5, c + 4, m + 6, colour);
                g.method_25294(c + 1, m + 2, c + 2, m + 5, colour);
                g.method_25294(c + 3, m + 2, c + 4, m + 5, colour);
            }
            case PLAY -> triangle(g, c - 3, m - 4, 5, false, colour);
            case PAUSE -> {
                g.method_25294(c - 4, m - 4, c - 1, m + 5, colour);
                g.method_25294(c + 1, m - 4, c + 4, m + 5, colour);
            }
            case STOP -> g.method_25294(c - 4, m - 4, c + 4, m + 4, colour);
        }
    }

    /**
     * A triangle made of stacked one-pixel columns, pointing left or right.
     */
    private static void triangle(class_332 g, int left, int top, int height, boolean pointLeft, int colour) {
        for (int column = 0; column < height; column++) {
            int inset = pointLeft ? (height - column - 1) : column;
            // Each column is height*2-1-2*inset tall. For height 5 pointing right, the columns are
            // 9, 7, 5, 3 and 1 pixels, so the tip is on the right.
            g.method_25294(left + column, top + inset, left + column + 1, top + height * 2 - 1 - inset, colour);
        }
    }
}
