package xyz.melvator.wavemotes.client.reply;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The right-click menu on a chat line: a column of labelled actions opened at the cursor and kept
 * inside the screen. Clicking an item runs it; the host closes the menu after any click.
 */
@Environment(EnvType.CLIENT)
public final class ChatContextMenu {
    private static final int PAD = 4;
    private static final int ROW = 12;
    private static final int BG = 0xF0100010;
    private static final int BORDER = 0xFF6A5ACD;
    private static final int HOVER = 0x50FFFFFF;

    /** One action of the menu. */
    @Environment(EnvType.CLIENT)
    public record Item(class_2561 label, Runnable action) {}

    private final List<Item> items;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public ChatContextMenu(int x, int y, class_327 font, List<Item> items) {
        this.items = List.copyOf(items);
        int widest = 0;
        for (Item item : this.items) widest = Math.max(widest, font.method_27525(item.label()));
        this.width = widest + 2 * PAD;
        this.height = this.items.size() * ROW + 2;
        // Opened at the cursor, then moved left and up as far as needed to stay on screen.
        class_437 screen = class_310.method_1551().field_1755;
        int right = screen == null ? Integer.MAX_VALUE : screen.field_22789;
        int bottom = screen == null ? Integer.MAX_VALUE : screen.field_22790;
        this.x = Math.max(0, Math.min(x, right - width));
        this.y = Math.max(0, Math.min(y, bottom - height));
    }

    /** The item under the point, or -1. */
    private int indexAt(double mouseX, double mouseY) {
        if (mouseX < x || mouseX >= x + width || mouseY < y + 1 || mouseY >= y + 1 + items.size() * ROW) return -1;
        return (int) ((mouseY - y - 1) / ROW);
    }

    /** Runs the item clicked, if any; true when the click fell on the menu. */
    public boolean click(double mouseX, double mouseY) {
        int index = indexAt(mouseX, mouseY);
        if (index >= 0) items.get(index).action().run();
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public void render(class_332 g, class_327 font, int mouseX, int mouseY) {
        g.method_51448().method_22903();
        // Above the chat, the reply bar and the emote picker.
        g.method_51448().method_46416(0.0F, 0.0F, 500.0F);
        try {
            g.method_25294(x, y, x + width, y + height, BG);
            g.method_25294(x, y, x + width, y + 1, BORDER);
            g.method_25294(x, y + height - 1, x + width, y + height, BORDER);
            g.method_25294(x, y, x + 1, y + height, BORDER);
            g.method_25294(x + width - 1, y, x + width, y + height, BORDER);
            int hovered = indexAt(mouseX, mouseY);
            for (int i = 0; i < items.size(); i++) {
                int top = y + 1 + i * ROW;
                if (i == hovered) g.method_25294(x + 1, top, x + width - 1, top + ROW, HOVER);
                g.method_51439(font, items.get(i).label(), x + PAD, top + 2, 0xFFFFFF, false);
            }
        } finally {
            g.method_51448().method_22909();
        }
    }
}
