/*
 * Hooks every return of method_26165 on class_4970.class_4971 and scales the float it already
 * computed when two checks on the state and the player's stack both pass; otherwise the original
 * value is kept.
 */
package xyz.melvator.ripdeepslate.mixin;

import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_1922;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4970.class_4971.class)
public class AbstractBlockStateMixin {
    // Doubles the breaking progress for this one block when the player holds the matching item in the main hand.
    @Inject(method = "method_26165", at = @At("RETURN"), cancellable = true)
    private void ripdeepslate$mineLikeStone(final class_1657 player, final class_1922 world, final class_2338 pos, final CallbackInfoReturnable<Float> cir) {
        // The cast through Object is needed because the compiler sees this as the mixin class,
        // while at runtime it is the target state.
        class_2680 state = (class_2680) (Object) this;
        if (!state.method_27852(class_2246.field_28888)) {
            return;
        }

        if (!player.method_6047().method_31574(class_1802.field_22024)) {
            return;
        }

        // Scales the value after the original calculation, so a returned 0.25 becomes 0.5.
        cir.setReturnValue(cir.getReturnValue() * 2.0f);
    }
}
