/*
 * Lays out one button per CatalogSearch.Engine in a two-column grid, with a Done button at the
 * bottom, and paints a title and up to two help lines above them. Clicking an engine passes it to
 * choose, then method_25419 opens parent again. The button for selected is prefixed with "> " and
 * disabled. An engine is also disabled when albums is set and it lacks album support, or when it
 * is SOUNDCLOUD and LocalFetch is unavailable.
 */
package xyz.melvator.wavemotes.client.music;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** The choice of which search engine to use. */
@Environment(EnvType.CLIENT)
public final class MusicSearchOptionsScreen extends class_437 {

    private final class_437 parent;

    private final CatalogSearch.Engine selected;

    private final boolean albums;

    private final Consumer<CatalogSearch.Engine> choose;

    public MusicSearchOptionsScreen(
            class_437 parent, CatalogSearch.Engine selected, boolean albums, Consumer<CatalogSearch.Engine> choose) {
        super(class_2561.method_43471("wavechat.music.engine.title"));
        this.parent = parent;
        this.selected = selected;
        this.albums = albums;
        this.choose = choose;
    }

    /** The translated name of an engine. */
    public static class_2561 label(CatalogSearch.Engine engine) {
        return class_2561.method_43471(
                "wavechat.music.engine." + engine.name());
    }

    @Override
    protected void method_25426() {
        // Each column is at most 180 wide; otherwise field_22789 minus a 36 margin is split in
        // two, and the pair sits centred with an 8 gap. For field_22789 = 300: w = 132, left = 14,
        // and the second column starts at 154.
        int w = Math.min(180, (this.field_22789 - 36) / 2);
        int left = this.field_22789 / 2 - w - 4;
        // The help text reserves two lines under the title; the grid starts below them so it
        // can never paint over the last explanation line.
        int top = Math.max(65, (this.field_22790 - 96) / 2);
        CatalogSearch.Engine[] choices = CatalogSearch.Engine.values();

        // i % 2 picks the column and i / 2 the row, 24 apart. Entry 3 lands in the right column of
        // the second row, at top + 24.
        for (int i = 0; i < choices.length; i++) {
            CatalogSearch.Engine engine = choices[i];

            class_2561 text = class_2561.method_43470(
                            engine == selected ? "> " : "")
                    .method_10852(label(engine));

            class_4185 button = this.method_37063(class_4185.method_46430(text, b -> {
                        this.choose.accept(engine);

                        // Choosing returns to parent straight away, so each opening of the screen
                        // reports at most one choice.
                        this.method_25419();
                    })
                    .method_46434(left + (i % 2) * (w + 8), top + (i / 2) * 24, w, 20)
                    .method_46431());

            // A board that cannot do albums does not get to be picked for them.
            button.field_22763 =
                    engine != selected
                            && (!albums || engine.albums)
                            && (engine != CatalogSearch.Engine.SOUNDCLOUD || LocalFetch.available());
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> this.method_25419())
                .method_46434(this.field_22789 / 2 - 60, this.field_22790 - 28, 120, 20)
                .method_46431());
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xE8181A1E);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xFFFFFF);

        // Up to two lines of help, below the title and above the buttons.
        List<class_5481> help =
                this.field_22793.method_1728(class_2561.method_43471("wavechat.music.engine.help"), Math.min(420, this.field_22789 - 32));
        // Wrapped lines beyond the second are never drawn, so the help ends at y 48 and stays
        // clear of a grid that starts at 65 or lower.
        int left = Math.max(16, (this.field_22789 - 420) / 2);
        for (int i = 0; i < Math.min(2, help.size()); i++) {
            graphics.method_35720(this.field_22793, help.get(i), left, 38 + i * 10, 0xAAAAAA);
        }
    }

    @Override
    public void method_25419() {
        // Both the engine buttons and Done close through here, returning to the screen that opened
        // this one.
        this.field_22787.method_1507(parent);
    }
}
