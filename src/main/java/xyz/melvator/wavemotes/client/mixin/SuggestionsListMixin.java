/*
 * Hooks a brigadier suggestion list with two redirects. The first substitutes a labeled
 * suggestion's insertion text wherever one list method reads suggestion text. The second works out
 * from the draw's y coordinate and the list's scroll offset which suggestion a text draw belongs
 * to. For an external emote suggestion it draws a 10x10 saved thumbnail followed by the name in
 * colons.
 */
package xyz.melvator.wavemotes.client.mixin;

import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_768;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import xyz.melvator.wavemotes.client.ExternalEmoteSuggestion;
import xyz.melvator.wavemotes.client.LabeledSuggestion;
import xyz.melvator.wavemotes.client.media.AnimatedEmotes;
import xyz.melvator.wavemotes.client.media.MediaStore;

/** Measures labeled suggestions by what they insert, and draws external emote suggestions with a thumbnail. */
@Environment(EnvType.CLIENT)
@Mixin(targets = "net/minecraft/class_4717$class_464")
public abstract class SuggestionsListMixin {

    @Shadow @Final private class_768 field_2771;
    @Shadow @Final private List<Suggestion> field_25709;
    /**
     * First visible suggestion, added to the on-screen row number to index the full suggestion
     * list.
     */
    @Shadow private int field_2769;

    // Use the insertion text of a labeled suggestion instead of its label.
    @Redirect(method = "method_2375", at = @At(value = "INVOKE",
        target = "Lcom/mojang/brigadier/suggestion/Suggestion;getText()Ljava/lang/String;"))
    private String wavemotes$insertedLength(Suggestion suggestion) {
        // Plain suggestions keep their own text, so only labeled ones change.
        return suggestion instanceof LabeledSuggestion labeled
                ? labeled.insertion() : suggestion.getText();
    }

    @Redirect(method = "method_2373", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_332;method_25303(Lnet/minecraft/class_327;Ljava/lang/String;III)I"))
    private int wavemotes$drawExternalSuggestion(class_332 graphics, class_327 font, String text,
                                                 int x, int y, int color) {
        // Rows are 12 pixels high, starting 2 pixels below the list's top.
        int visibleIndex = (y - (this.field_2771.method_3322() + 2)) / 12;
        // Example: with the list top at 100, a row drawn at y 126 is row (126 - 102) / 12 = 2, so
        // with an offset of 5 it is suggestion 7.
        int suggestionIndex = this.field_2769 + visibleIndex;
        // Rows that map outside the list, and suggestions of any other type, fall back to the
        // original draw.
        if (visibleIndex < 0 || suggestionIndex < 0
                || suggestionIndex >= this.field_25709.size()
                || !(this.field_25709.get(suggestionIndex) instanceof ExternalEmoteSuggestion external)) {
            return graphics.method_25303(font, text, x, y, color);
        }

        // Let pending thumbnail uploads progress before drawing.
        MediaStore.pumpUploads();
        graphics.method_51452();
        // The thumbnail sits 1 pixel above the text row at 10x10, so the name starting at x + 12
        // leaves a 2-pixel gap after it.
        AnimatedEmotes.drawSavedThumbnail(graphics, external.file(), x, y - 1, 10, 10);
        // The row's text is rebuilt from the emote name, so the suggestion's own text is not drawn
        // for these rows.
        return graphics.method_25303(font, ":" + external.name() + ":", x + 12, y, color);
    }
}
