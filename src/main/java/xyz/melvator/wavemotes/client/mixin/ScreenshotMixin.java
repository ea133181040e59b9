/*
 * Replaces the message consumer passed to the screenshot method with a wrapper. The wrapper first
 * delivers each message to the original consumer, then, if the screenshot UI is enabled and the
 * message carries an OPEN_FILE click, shelves the file and shows its toast on the client thread.
 * It then sends a second message that offers to send the file.
 */
package xyz.melvator.wavemotes.client.mixin;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_318;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.upload.ScreenshotShelf;
import xyz.melvator.wavemotes.client.upload.ScreenshotToast;

/**
 * Follows the vanilla screenshot message with an offer to send the screenshot. The path rides in a RUN_COMMAND that only fires on a deliberate click.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_318.class)
public class ScreenshotMixin {

    /**
     * argsOnly with index 3 selects the consumer argument; swapping it at HEAD routes every
     * message the method reports through the wrapper.
     */
    @ModifyVariable(method = "method_1662", at = @At("HEAD"), argsOnly = true, index = 3)
    private static Consumer<class_2561> wavemotes$offerToSend(Consumer<class_2561> original) {
        return message -> {
            original.accept(message);
            if (!WaveMotesConfig.get().screenshotUiEnabled()) return;
            // A message without an OPEN_FILE click gets only its original delivery, with no shelf,
            // toast or offer.
            String path = pathOf(message);
            if (path == null) return;

            // Shelve the screenshot and show its toast on the client thread.
            class_310 client = class_310.method_1551();
            client.execute(() -> {
                Path shot = Path.of(path);
                ScreenshotShelf.add(shot);
                client.method_1566().method_1999(new ScreenshotToast(shot));
            });

            // The underlined, coloured "send" text runs /wcsend followed by the path when clicked,
            // and becomes the argument of the prompt translation.
            class_2561 send = class_2561.method_43471("wavechat.shot.send").method_27694(s -> s
                    .method_30938(true)
                    .method_10977(class_124.field_1075)
                    .method_10958(new class_2558(class_2558.class_2559.field_11750, "/wcsend " + path)));
            original.accept(class_2561.method_43469("wavechat.shot.prompt", send));
        };
    }

    // The screenshot path is the value of the message's OPEN_FILE click event.
    private static String pathOf(class_2561 message) {
        // A one-element array lets the visitor lambda store the result, since captured locals must
        // be effectively final.
        String[] found = {null};
        message.method_27658((style, text) -> {
            class_2558 click = style.method_10970();
            if (found[0] == null && click != null
                    && click.method_10845() == class_2558.class_2559.field_11746) {
                // Only the first OPEN_FILE value is kept; the null check ignores any later ones.
                found[0] = click.method_10844();
            }
            // Returning empty keeps the visit going over every styled part, so the scan does not
            // stop at the first match.
            return Optional.empty();
        }, class_2583.field_24360);
        return found[0];
    }
}
