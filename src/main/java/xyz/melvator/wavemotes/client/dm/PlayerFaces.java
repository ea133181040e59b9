package xyz.melvator.wavemotes.client.dm;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_7532;

/**
 * A player's face: their skin's head while they are in the tab list, otherwise a tile coloured
 * from their UUID with the first letter of their name.
 */
@Environment(EnvType.CLIENT)
public final class PlayerFaces {
    private PlayerFaces() {}

    public static void draw(class_332 g, String uuid, String name, int x, int y, int size) {
        class_310 mc = class_310.method_1551();
        class_634 network = mc.method_1562();
        class_640 entry = network == null || name == null ? null : network.method_2874(name);
        if (entry != null) {
            class_7532.method_44443(g, entry.method_52810().comp_1626(), x, y, size);
            return;
        }
        int hue = (uuid == null ? 0 : uuid.hashCode()) & 0x7F7F7F;
        g.method_25294(x, y, x + size, y + size, 0xFF000000 | 0x404040 | hue);
        String initial = name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
        g.method_51433(mc.field_1772, initial, x + (size - mc.field_1772.method_1727(initial) + 1) / 2,
                y + (size - 8) / 2, 0xFFFFFF, true);
    }
}
