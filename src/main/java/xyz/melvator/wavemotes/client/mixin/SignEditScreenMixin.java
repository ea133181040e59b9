/*
 * Adds an emote button and a floating picker panel to the sign edit screen, with all picker state
 * held in the picker field (null means closed). Init builds the button only when sign emotes are
 * enabled, the chat scope is active and built-in emotes exist; the button toggles the picker.
 * While the picker is open it takes clicks and scrolls inside its bounds and every key and
 * character, and inserts clicked glyphs through the sign's text field. The edited line preview is
 * redrawn with coloured emotes when sign emotes are active.
 */
package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3728;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7743;
import net.minecraft.class_7919;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.melvator.wavemotes.client.EmoteCatalog;
import xyz.melvator.wavemotes.client.SignEmotes;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.reply.EmotePicker;

/**
 * Lets a sign be written with the shared emote picker. The button only exists when there are emotes to pick, and opening the picker never closes the sign.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_7743.class)
public abstract class SignEditScreenMixin extends class_437 {
    /**
     * Shadowed from the sign screen; clicked glyphs are written through it.
     */
    @Shadow private class_3728 field_40429;
    @Unique private static final int BUTTON = 20;

    protected SignEditScreenMixin(class_2561 title) {
        super(title);
    }

    @Unique private EmotePicker wavemotes$picker;
    @Unique private int wavemotes$buttonX;
    @Unique private int wavemotes$buttonY;

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void wavemotes$addEmoteButton(CallbackInfo ci) {
        // Reset on every init, including a resize, so a panel placed for the old size does not
        // stay open.
        this.wavemotes$picker = null;
        // The button sits right of the centre, below the sign text.
        if (!WaveMotesConfig.get().signEmotesEnabled
                || !WaveChatScope.active()
                || EmoteCatalog.builtinNames().isEmpty()) return;
        // On a 427x240 screen this gives x 213 + 104 = 317 and y 60 + 144 = 204.
        this.wavemotes$buttonX = this.field_22789 / 2 + 4 + 100;
        this.wavemotes$buttonY = this.field_22790 / 4 + 144;
        this.method_37063(class_4185
                .method_46430(class_2561.method_43470(wavemotes$icon()), b -> wavemotes$toggle())
                .method_46434(this.wavemotes$buttonX, this.wavemotes$buttonY, BUTTON, BUTTON)
                .method_46436(class_7919.method_47407(class_2561.method_43471("wavechat.sign.emotes")))
                .method_46431());
    }

    // Preferred built-in emotes for the button icon, in order; otherwise the
    // first built-in emote, and ":)" as a last resort.
    @Unique private static final String[] ICONS = {"tet", "happ", "monke"};
    @Unique private static String wavemotes$icon() {
        for (String name : ICONS) {
            String text = EmoteCatalog.builtinInsert(name);
            if (text != null) return text;
        }
        // Index 0 exists here, because the button, the only caller's trigger, is built only when
        // the built-in name list is not empty.
        String fallback = EmoteCatalog.builtinInsert(EmoteCatalog.builtinNames().get(0));
        return fallback != null ? fallback : ":)";
    }

    /**
     * A second press closes the panel. Otherwise a new panel is built, right-aligned to the
     * button's right edge and placed above it.
     */
    @Unique private void wavemotes$toggle() {
        if (this.wavemotes$picker != null) {
            this.wavemotes$picker = null;
            return;
        }
        int width = EmotePicker.WIDTH;
        // x = buttonX + 20 - WIDTH, clamped between 2 and screen width - WIDTH - 2. The max is
        // applied last, so on a screen narrower than WIDTH + 4 the panel pins to x 2 instead of
        // going negative.
        int x = Math.max(2, Math.min(this.field_22789 - width - 2,
                this.wavemotes$buttonX + BUTTON - width));
        // Place the panel above the button.
        int y = Math.max(2, this.wavemotes$buttonY - 2 - EmotePicker.HEIGHT);
        EmotePicker picker = new EmotePicker(x, y, true);
        // An empty picker is not opened.
        this.wavemotes$picker = picker.isEmpty() ? null : picker;
    }

    /**
     * Replaces the plain string draw in the sign line rendering. With sign emotes inactive, the
     * same arguments are forwarded, so the vanilla output is unchanged.
     */
    @Redirect(method = "method_45655",
            at = @At(value = "INVOKE", target =
                "Lnet/minecraft/class_332;method_51433(Lnet/minecraft/class_327;Ljava/lang/String;IIIZ)I"))
    private int wavemotes$previewInColour(class_332 graphics, class_327 font, String text,
                                          int x, int y, int color, boolean shadow) {
        if (!SignEmotes.active()) return graphics.method_51433(font, text, x, y, color, shadow);
        // Draw the edited line with its emotes coloured.
        return graphics.method_51430(font, SignEmotes.colour(text), x, y,
                color, shadow);
    }

    /**
     * Drawn at TAIL so the panel lies over the sign and the widgets already rendered.
     */
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void wavemotes$renderPicker(class_332 graphics, int mouseX, int mouseY, float partialTick,
                                        CallbackInfo ci) {
        if (this.wavemotes$picker != null) this.wavemotes$picker.render(graphics, this.field_22793, mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (this.wavemotes$picker != null) {
            if (this.wavemotes$picker.inside(mouseX, mouseY)) {
                // Insert the clicked emote at the cursor.
                String glyph = this.wavemotes$picker.clicked(mouseX, mouseY);
                if (glyph != null && this.field_40429 != null) this.field_40429.method_16197(glyph);
                // The click is consumed even when it hits no emote and clicked returns null, so it
                // never reaches the sign or its buttons.
                return true;
            }
            // A click outside the picker closes it, except on the button,
            // which toggles the picker itself.
            boolean onButton = mouseX >= this.wavemotes$buttonX && mouseX < this.wavemotes$buttonX + BUTTON
                    && mouseY >= this.wavemotes$buttonY && mouseY < this.wavemotes$buttonY + BUTTON;
            if (!onButton) this.wavemotes$picker = null;
        }
        // Clicks outside the panel still reach super, so widgets under them, including the emote
        // button, still respond.
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is captured only while the pointer is over the open panel; elsewhere it
        // behaves as in vanilla.
        if (this.wavemotes$picker != null && this.wavemotes$picker.inside(mouseX, mouseY)) {
            this.wavemotes$picker.scroll(scrollY);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    // While the picker is open it owns the keyboard, so typing does not reach the sign text.
    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void wavemotes$pickerKeys(int keyCode, int scanCode, int modifiers,
                                      CallbackInfoReturnable<Boolean> cir) {
        if (this.wavemotes$picker == null) return;
        // Escape closes only the picker and is consumed, so the sign screen stays open. Every
        // other key, Enter included, is swallowed while the picker is open.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) this.wavemotes$picker = null;
        else if (keyCode == GLFW.GLFW_KEY_BACKSPACE) this.wavemotes$picker.backspace();
        cir.setReturnValue(true);
    }

    @Inject(method = "method_25400", at = @At("HEAD"), cancellable = true)
    private void wavemotes$pickerChars(char character, int modifiers,
                                       CallbackInfoReturnable<Boolean> cir) {
        if (this.wavemotes$picker == null) return;
        // Only name characters go into the picker's search.
        if (character == '_' || Character.isLetterOrDigit(character)) this.wavemotes$picker.type(character);
        cir.setReturnValue(true);
    }
}
