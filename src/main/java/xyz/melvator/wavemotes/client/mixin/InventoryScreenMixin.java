package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_490;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * Lets the chat key open chat from inventory exactly as it does in the world.
 * Minecraft only consults the chat binds in screenless play and in chat itself,
 * so the key must be caught here and chat opened by hand.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_490.class)
public abstract class InventoryScreenMixin extends class_437 {
    protected InventoryScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void wavemotes$openChat(int key, int scan, int modifiers,
                                    CallbackInfoReturnable<Boolean> cir) {
        // With the option off or no client attached, the key falls through to the inventory's own
        // handling.
        if (!WaveMotesConfig.get().chatFromInventory || this.field_22787 == null) return;
        // The first bind checked wins when a key matches both. It opens chat empty, and the second
        // opens it prefilled with a slash.
        if (this.field_22787.field_1690.field_1890.method_1417(key, scan)) {
            this.field_22787.method_1507(new class_408(""));
            // Returning true marks the key as handled and skips the rest of the inventory's key
            // handling.
            cir.setReturnValue(true);
        } else if (this.field_22787.field_1690.field_1845.method_1417(key, scan)) {
            this.field_22787.method_1507(new class_408("/"));
            cir.setReturnValue(true);
        }
    }
}
