package xyz.melvator.wavemotes.client.update;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import xyz.melvator.wavemotes.client.WaveChatPaths;
import xyz.melvator.wavemotes.client.WaveChatScope;

/**
 * The release notes, shown not every time but once per installed version — right
 * when it matters: the first time a player joins after updating. The list travels
 * inside the jar, shown in English or Spanish following the game's own language,
 * and can be shown again on demand.
 */
@Environment(EnvType.CLIENT)
public final class PatchNotes {

    private PatchNotes() {}

    private static final Path SEEN = WaveChatPaths.root().resolve("patch-notes-seen.txt");

    /** Set when we join with an unseen version; cleared once the screen opens. */
    private static boolean pending;
    /** Ticks survived in-world-ish: the notes wait for the loading screen to close. */
    private static int joinedTicks;

    /** Arms the notes for this join; they open a few seconds later, once things settle. */
    public static void onJoin() {
        joinedTicks = 0;
        try {
            pending = !Files.exists(SEEN)
                    || !Files.readString(SEEN).strip().equals(VersionCheck.installed());
        } catch (Exception e) {
            pending = true;
        }
    }

    /** Opens the notes when they're due: in a world, not over another screen. */
    public static void tick(class_310 mc) {
        if (!pending || !WaveChatScope.active() || mc.field_1724 == null) return;
        if (++joinedTicks < 40 || mc.field_1755 != null) return;
        pending = false; // even if the player closes it without reading, it's been offered
        mc.method_1507(new NotesScreen(null));
    }

    /** The bullet list (at most 24 entries) from the bundled notes file, in the game's language; pure, so testable. */
    public static List<String> lines(String json, String locale) {
        var root = JsonParser.parseString(json).getAsJsonObject();
        var array = root.getAsJsonArray(locale.startsWith("es") ? "es" : "en");
        var out = new ArrayList<String>();
        for (var e : array) {
            if (out.size() >= 24) break;
            out.add(e.getAsString());
        }
        return List.copyOf(out);
    }

    /** Opens the notes on demand, over whatever is open. */
    public static void show() {
        class_310.method_1551().method_1507(new NotesScreen(class_310.method_1551().field_1755));
    }

    private static void remember() {
        try {
            Files.createDirectories(SEEN.getParent());
            Files.writeString(SEEN, VersionCheck.installed());
        } catch (Exception ignored) {}
    }

    @Environment(EnvType.CLIENT)
    private static final class NotesScreen extends class_437 {

        private final class_437 parent;
        private List<class_5481> rows = List.of();
        private int scroll;

        NotesScreen(class_437 parent) {
            super(class_2561.method_43470("WaveChat " + VersionCheck.installed()));
            this.parent = parent;
        }

        @Override
        protected void method_25426() {
            try (var in = PatchNotes.class.getResourceAsStream("/assets/wavechat/patch-notes.json")) {
                var json = new String(Objects.requireNonNull(in).readAllBytes(),
                        StandardCharsets.UTF_8);
                var wrapped = new ArrayList<class_5481>();
                for (var line : lines(json, field_22787.method_1526().method_4669())) {
                    wrapped.addAll(field_22793.method_1728(
                            class_2561.method_43470("\u2022 " + line), Math.min(520, field_22789 - 48)));
                    wrapped.add(class_2561.method_43470("").method_30937());
                }
                rows = List.copyOf(wrapped);
            } catch (Exception e) {
                rows = field_22793.method_1728(class_2561.method_43470("Release notes unavailable."), field_22789 - 48);
            }
            scroll = Math.min(scroll, maxScroll());

            // "Update now" rides along: the player reads what changed and can
            // update from the same screen.
            method_37063(class_4185.method_46430(
                            class_2561.method_43471("wavechat.update.button"),
                            button -> { VersionCheck.run(); method_25419(); })
                    .method_46434(field_22789 / 2 - 148, field_22790 - 32, 140, 20).method_46431());
            method_37063(class_4185.method_46430(
                            class_2561.method_43471("gui.done"), button -> method_25419())
                    .method_46434(field_22789 / 2 + 8, field_22790 - 32, 140, 20).method_46431());
        }

        private int maxScroll() {
            return Math.max(0, rows.size() - (field_22790 - 108) / 12);
        }

        @Override
        public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (deltaY * 3)));
            return true;
        }

        @Override
        public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
            graphics.method_25294(0, 0, field_22789, field_22790, 0xE8181A1E);
        }

        @Override
        public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
            super.method_25394(graphics, mouseX, mouseY, delta);
            graphics.method_27534(field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFF);
            graphics.method_27534(field_22793, class_2561.method_43471("wavechat.notes.title"),
                    field_22789 / 2, 36, 0xAAAAAA);

            int left = Math.max(24, (field_22789 - 520) / 2);
            int visible = (field_22790 - 108) / 12;
            for (int i = 0; i < visible && i + scroll < rows.size(); i++) {
                graphics.method_35720(field_22793, rows.get(i + scroll), left, 60 + i * 12, 0xDDDDDD);
            }

            if (maxScroll() > 0) {
                int track = field_22790 - 108;
                int thumb = 60 + (int) (track * ((float) scroll / (maxScroll() + visible)));
                graphics.method_25294(field_22789 - 20, 60, field_22789 - 18, 60 + track, 0x50555555);
                graphics.method_25294(field_22789 - 20, thumb, field_22789 - 18,
                        thumb + Math.max(5, track * visible / (maxScroll() + visible)), 0xFFAAAAAA);
            }
        }

        @Override
        public void method_25419() {
            remember();
            field_22787.method_1507(parent);
        }
    }
}
