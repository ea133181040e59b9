/*
 * After the pause menu builds its widgets, adds a direct message button in the bottom right corner
 * and a music button stacked above it. Each button opens its screen with the pause menu as parent.
 * The render hook then uses the DM button kept from init to draw the unread count at that button's
 * corner every frame.
 */
package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.dm.DirectMessages;
import xyz.melvator.wavemotes.client.dm.DirectMessagesScreen;
import xyz.melvator.wavemotes.client.dm.UnreadBadge;
import xyz.melvator.wavemotes.client.music.MusicScreen;

/**
 * Adds the direct message and music buttons in the bottom right corner of the
 * pause menu, with an unread badge on the direct message button.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_433.class)
public abstract class PauseScreenMixin extends class_437 {

    private static final int WIDTH = 60;
    private static final int HEIGHT = 20;
    /**
     * Set only when init runs while the chat scope is active; the render hook draws nothing while
     * this is null.
     */
    private class_4185 wavemotes$dmButton;

    protected PauseScreenMixin() {
        super(null);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void wavemotes$addDmButton(CallbackInfo ci) {
        if (!WaveChatScope.active()) return;
        // Anchored 6 pixels in from the right and bottom edges, so on a 427x240 screen the button
        // spans x 361 to 421 and y 214 to 234.
        this.wavemotes$dmButton = this.method_37063(class_4185
                .method_46430(class_2561.method_43471("wavechat.dm.button"), b ->
                        this.field_22787.method_1507(new DirectMessagesScreen(this)))
                .method_46434(this.field_22789 - WIDTH - 6, this.field_22790 - HEIGHT - 6, WIDTH, HEIGHT)
                .method_46431());
        // One button height plus 10 pixels above the DM button: on a 240-high screen y = 240 - 20
        // - 10 - 20 = 190, leaving a 4-pixel gap above the DM button at 214.
        this.method_37063(class_4185
                .method_46430(class_2561.method_43471("wavechat.music.button"), b ->
                        this.field_22787.method_1507(new MusicScreen(this)))
                .method_46434(this.field_22789 - WIDTH - 6,
                        this.field_22790 - HEIGHT - 10 - HEIGHT, WIDTH, HEIGHT)
                .method_46431());
    }

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void wavemotes$renderBadge(class_332 g, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (this.wavemotes$dmButton == null) return;
        // The badge is anchored at the button's top-right corner (its x plus WIDTH, its y), and
        // the unread count is read fresh each frame.
        UnreadBadge.draw(g, this.field_22793,
                this.wavemotes$dmButton.method_46426() + WIDTH,
                this.wavemotes$dmButton.method_46427(),
                DirectMessages.unreadCount());
    }
}
