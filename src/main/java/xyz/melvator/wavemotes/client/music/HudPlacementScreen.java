/*
 * Lets the player place and tune the now-playing card: a left press inside the card grabs it,
 * dragging writes its position into the config as fractions of the space left beside it, and
 * scrolling steps its opacity. Each frame reads the same config through MusicHud, so every change
 * shows at once. Closing saves the config and returns to the parent screen.
 */
package xyz.melvator.wavemotes.client.music;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * Places the now-playing card: drag it where it should sit, scroll to change how opaque it is,
 * and show or hide it. Saved on leaving.
 */
@Environment(EnvType.CLIENT)
public class HudPlacementScreen extends class_437 {

    private final class_437 parent;
    /** Where inside the card the pointer holds it; -1 while nothing is held. */
    private int grabX = -1;
    /**
     * Only meaningful while grabX is 0 or more.
     */
    private int grabY;

    public HudPlacementScreen(class_437 parent) {
        super(class_2561.method_43471("wavechat.music.place_title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        WaveMotesConfig config = WaveMotesConfig.get();
        // The toggle flips the setting in memory and relabels itself; nothing is written to disk
        // until method_25419.
        method_37063(class_4185.method_46430(shown(config), b -> {
                    config.musicHudEnabled = !config.musicHudEnabled;
                    b.method_25355(shown(config));
                })
                .method_46434(field_22789 / 2 - 104, field_22790 - 28, 100, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(field_22789 / 2 + 4, field_22790 - 28, 100, 20).method_46431());
    }

    private static class_2561 shown(WaveMotesConfig config) {
        return class_2561.method_43471(config.musicHudEnabled ? "wavechat.music.hud_on" : "wavechat.music.hud_off");
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        WaveMotesConfig config = WaveMotesConfig.get();
        int x = MusicHud.originX(field_22787);
        int y = MusicHud.originY(field_22787);
        // While a drag is held the box stays bright even if the pointer slips off the card.
        boolean over = grabX >= 0 || inside(mouseX, mouseY, x, y);
        g.method_25294(x - 2, y - 2, x + MusicHud.width() + 2, y + MusicHud.height() + 2, over ? 0x60FFFFFF : 0x30FFFFFF);
        // A hidden card is drawn faint, so it can still be placed.
        float alpha = config.musicHudEnabled ? Math.max(0.2f, Math.min(1f, config.musicHudOpacity / 100f)) : 0.2f;
        // With the card shown, opacity 50 gives alpha 0.5; a stored value below 20 is lifted to
        // 0.2.
        MusicHud.render(g, x, y, alpha);
        g.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 20, 0xFFFFFF);
        g.method_27534(field_22793, class_2561.method_43469("wavechat.music.place_help", config.musicHudOpacity),
                field_22789 / 2, field_22790 / 2 - 6, 0xAAAAAA);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y) {
        return mouseX >= x && mouseX < x + MusicHud.width() && mouseY >= y && mouseY < y + MusicHud.height();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) return true;
        int x = MusicHud.originX(field_22787);
        int y = MusicHud.originY(field_22787);
        // Other buttons and presses outside the card are left unhandled, so no drag starts.
        if (button != 0 || !inside(mouseX, mouseY, x, y)) return false;
        // The offset keeps the card's held point under the pointer: card at x 100, press at 130
        // gives grabX 30.
        grabX = (int) mouseX - x;
        grabY = (int) mouseY - y;
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        if (grabX < 0) return super.method_25403(mouseX, mouseY, button, dx, dy);
        // Stored as fractions of the free space, the way MusicHud reads them back.
        WaveMotesConfig config = WaveMotesConfig.get();
        // Max(1) keeps the divisor above zero when the card is as large as the window. With a
        // window width of 480 and a card width of 120, rangeX is 360, so a pointer at 250 with
        // grabX 30 stores 220 / 360, about 0.61.
        int rangeX = Math.max(1, field_22787.method_22683().method_4486() - MusicHud.width());
        int rangeY = Math.max(1, field_22787.method_22683().method_4502() - MusicHud.height());
        // Clamping to 0..1 pins the card at an edge when it is dragged past it.
        config.musicHudX = Math.max(0, Math.min(1, (mouseX - grabX) / rangeX));
        config.musicHudY = Math.max(0, Math.min(1, (mouseY - grabY) / rangeY));
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (grabX < 0) return super.method_25406(mouseX, mouseY, button);
        // Clearing the grab sends later drags and releases back to the superclass.
        grabX = -1;
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Five points a notch, from 20 to 100.
        WaveMotesConfig config = WaveMotesConfig.get();
        // Signum turns any scroll amount into one notch of five points, so 95 scrolled up gives
        // 100 and stays there.
        config.musicHudOpacity = Math.max(20, Math.min(100, config.musicHudOpacity + 5 * (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    public void method_25419() {
        // The config is saved only here, so settings changed on this screen persist when it closes
        // this way.
        WaveMotesConfig.get().save();
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        // False keeps the game running behind the screen.
        return false;
    }
}
