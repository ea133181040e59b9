package xyz.melvator.wavemotes.client.music;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_442;

/** A music button on the title screen, so songs can play before joining a world. */
@Environment(EnvType.CLIENT)
public final class MenuMusicButton {

    private MenuMusicButton() {}

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (!(screen instanceof class_442)) return;
            // Top right, where the title screen has nothing of its own.
            Screens.getButtons(screen).add(class_4185
                    .method_46430(class_2561.method_43471("wavechat.music.button"),
                            button -> client.method_1507(new MusicScreen(screen)))
                    .method_46434(scaledWidth - 66, 6, 60, 20).method_46431());
        });
    }
}
