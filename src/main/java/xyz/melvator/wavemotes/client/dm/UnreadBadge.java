package xyz.melvator.wavemotes.client.dm;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** The red count of unread private messages, drawn over a button's top right corner. */
@Environment(EnvType.CLIENT)
public final class UnreadBadge {
    private UnreadBadge() {}

    /** Nothing for no unread messages; above 99 it reads "99+". */
    public static void draw(class_332 g, class_327 font, int rightX, int topY, int count) {
        if (count <= 0) return;
        String label = count > 99 ? "99+" : Integer.toString(count);
        int width = Math.max(9, font.method_1727(label) + 4);
        int right = rightX + 3;
        int top = topY - 3;
        g.method_25294(right - width, top, right, top + 10, 0xFFD93838);
        g.method_51433(font, label, right - width + (width - font.method_1727(label) + 1) / 2, top + 1, 0xFFFFFF, false);
    }
}
