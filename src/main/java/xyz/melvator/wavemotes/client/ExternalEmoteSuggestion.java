package xyz.melvator.wavemotes.client;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * An autocomplete suggestion for an emote from outside the server.
 *
 * The visible label is {@code "   :name:"}; what gets inserted on accept is the
 * separate insertion text.
 */
@Environment(EnvType.CLIENT)
public final class ExternalEmoteSuggestion extends LabeledSuggestion {
    private final String name;
    private final String file;

    public ExternalEmoteSuggestion(StringRange range, String insertion, String name,
                                   String file, Message tooltip) {
        // For the name "wave", the label is "   :wave:"; the insertion is passed on unchanged.
        super(range, insertion, "   :" + name + ":", tooltip);
        this.name = name;
        this.file = file;
    }

    public String name() { return name; }
    public String file() { return file; }
}
