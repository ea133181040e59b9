package xyz.melvator.wavemotes.client;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestion;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A {@link Suggestion} whose {@linkplain #getText() text} (the shown label)
 * is not what gets inserted: the insertion is kept separately in
 * {@link #insertion()}.
 */
@Environment(EnvType.CLIENT)
public class LabeledSuggestion extends Suggestion {
    private final String insertion;
    private final String label;

    public LabeledSuggestion(StringRange range, String insertion, String label, Message tooltip) {
        super(range, insertion, tooltip);
        this.insertion = insertion;
        this.label = label;
    }

    /**
     * Anything reading getText() sees the label, not the text that will be inserted; call
     * insertion() to get that.
     */
    @Override public String getText() { return label; }
    public String insertion() { return insertion; }
}
