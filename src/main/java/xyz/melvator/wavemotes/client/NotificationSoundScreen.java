/*
 * Lets the user pick a notification sound id, pitch and volume from a searchable, scrollable list
 * built from the ids that field_22787.method_1483().method_4864() returns. method_25426 fills and
 * sorts allSounds once, and filterAndRebuild narrows it to filtered from the search text. Only one
 * page of row buttons, visibleRows long and starting at scroll, exists at a time, and it is
 * rebuilt whenever the filter, the selection or scroll changes. Row clicks, the sliders and reset
 * write straight into the shared WaveMotesConfig instance, which is saved only when method_25419
 * closes the screen.
 */
package xyz.melvator.wavemotes.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import xyz.melvator.wavemotes.client.reply.NotificationSound;

@Environment(EnvType.CLIENT)
public final class NotificationSoundScreen extends class_437 {

    /**
     * Vertical pitch of one list row: 20-pixel buttons plus a 1-pixel gap. Also used for wheel
     * hit-testing and the scroll bar height.
     */
    private static final int ROW_H = 21;

    private final class_437 parent;
    /**
     * Shared config object; every edit on this screen lands in it immediately, before any save.
     */
    private final WaveMotesConfig cfg = WaveMotesConfig.get();

    /**
     * Every sound id, sorted by soundPriority and then by id string.
     */
    private final List<class_2960> allSounds = new ArrayList<>();
    /**
     * Subset of allSounds matching the search text; scroll and the row buttons index into this
     * list.
     */
    private final List<class_2960> filtered = new ArrayList<>();
    /**
     * Row buttons currently added, kept so the next rebuild can remove them before adding new
     * ones.
     */
    private final List<class_4185> soundButtons = new ArrayList<>();

    private class_342 search;
    private PitchSlider pitchSlider;
    private VolumeSlider volumeSlider;

    private int listX;
    private int listY;
    private int listWidth;
    private int visibleRows;
    /**
     * Index in filtered of the top visible row, held by clampScroll in 0..max(0, filtered.size() -
     * visibleRows).
     */
    private int scroll;

    public NotificationSoundScreen(class_437 parent) {
        super(class_2561.method_43471("screen.wavechat.notification_sound"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Width is capped at 400 and keeps 12 pixels each side; e.g. a 300-wide screen gives width
        // 276 and listX 12.
        int width = Math.min(400, field_22789 - 24);
        this.listX = (field_22789 - width) / 2;
        this.listWidth = width;
        this.listY = 58;
        int controlsTop = field_22790 - 76;
        // Rows that fit between listY and a 4-pixel margin above the controls, at least 2; e.g.
        // height 240 gives controlsTop 164 and (164 - 4 - 58) / 21 = 4 rows.
        this.visibleRows = Math.max(2, (controlsTop - 4 - listY) / ROW_H);
        allSounds.clear();
        // Cleared first so running this method again does not duplicate ids.
        allSounds.addAll(field_22787.method_1483().method_4864());
        // Note block sounds first, then other block sounds, then everything else
        allSounds.sort(Comparator.comparingInt(NotificationSoundScreen::soundPriority)
                .thenComparing(class_2960::toString));

        // The field is 25 pixels narrower than the list so the 21-wide clear button fits after a
        // 4-pixel gap.
        this.search = new class_342(field_22793, listX, 33, width - 25, 20, class_2561.method_43471("wavechat.sound.search"));
        search.method_47404(class_2561.method_43471("wavechat.sound.search"));
        search.method_1880(120);
        method_37063(search);
        method_37063(class_4185.method_46430(class_2561.method_43470("×"), b -> {
            search.method_1852("");
            method_48265(search);
        }).method_46434(listX + width - 21, 33, 21, 20).method_46431());
        // Any text change sends the list back to the top before refiltering, so an old offset
        // cannot point past a shorter result.
        search.method_1863(ignored -> {
            scroll = 0;
            filterAndRebuild();
        });

        // Two equal columns with a 4-pixel gap; e.g. width 400 gives half = 198.
        int half = (width - 4) / 2;
        // Both sliders start from the values already stored in cfg.
        this.pitchSlider = method_37063(new PitchSlider(listX, controlsTop, half, 20, cfg.notificationSoundSemitone));
        this.volumeSlider = method_37063(new VolumeSlider(listX + half + 4, controlsTop, half, 20, cfg.notificationSoundVolume));
        int buttonsY = controlsTop + 24;
        method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.sound.preview"),
                b -> NotificationSound.playTest(false)).method_46434(listX, buttonsY, half, 20).method_46431());
        // Reset writes the defaults into cfg and then pushes them into the sliders, whose
        // positions would otherwise still show the old values. scrollToSelected searches only
        // filtered, so the default is found only if it is in the list at that point.
        method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.sound.reset"), b -> {
            cfg.notificationSoundId = WaveMotesConfig.DEFAULT_NOTIFICATION_SOUND;
            cfg.notificationSoundSemitone = WaveMotesConfig.DEFAULT_NOTIFICATION_SEMITONE;
            cfg.notificationSoundVolume = WaveMotesConfig.DEFAULT_NOTIFICATION_VOLUME;
            pitchSlider.setSemitone(cfg.notificationSoundSemitone);
            volumeSlider.setPercent(cfg.notificationSoundVolume);
            search.method_1852("");
            scrollToSelected();
            rebuildSoundButtons();
            NotificationSound.playTest(false);
        }).method_46434(listX + half + 4, buttonsY, half, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(listX, field_22790 - 28, width, 20).method_46431());

        // Order matters: filtered must be filled before scrollToSelected can find the selection,
        // and the last rebuild shows the page at the scroll it chose.
        filterAndRebuild();
        scrollToSelected();
        rebuildSoundButtons();
    }

    /**
     * Ranks an id by the string from method_12832: "block.note_block.harp" gives 0,
     * "block.stone.break" gives 1, and anything not starting with "block." gives 2.
     */
    private static int soundPriority(class_2960 id) {
        String path = id.method_12832();
        if (path.startsWith("block.note_block.")) {
            return 0;
        }
        if (path.startsWith("block.")) {
            return 1;
        }
        return 2;
    }

    private void filterAndRebuild() {
        // Returns without doing anything until the search field exists.
        if (search == null) {
            return;
        }
        // Case-insensitive substring test on the trimmed query against the whole id string; e.g. "
        // Harp " becomes "harp" and keeps every id containing it. An empty query keeps every id.
        String query = search.method_1882().strip().toLowerCase(Locale.ROOT);
        filtered.clear();
        for (class_2960 id : allSounds) {
            if (query.isEmpty() || id.toString().toLowerCase(Locale.ROOT).contains(query)) {
                filtered.add(id);
            }
        }
        // A shorter result can leave scroll past its end, so it is pulled back before the rows are
        // built.
        clampScroll();
        rebuildSoundButtons();
    }

    private void rebuildSoundButtons() {
        // All old row buttons are removed first, so only one page is ever present.
        for (class_4185 button : soundButtons) {
            method_37066(button);
        }
        soundButtons.clear();
        clampScroll();
        for (int row = 0; row < visibleRows; row++) {
            int index = scroll + row;
            if (index >= filtered.size()) {
                break;
            }
            class_2960 id = filtered.get(index);
            // The selected row is found by comparing the id string with cfg.notificationSoundId
            // and is marked with a leading arrow.
            boolean selected = id.toString().equals(cfg.notificationSoundId);
            // Clicking stores the id, then rebuilds so the arrow moves; this removes the clicked
            // button from inside its own callback. The sound is played afterwards. Buttons stop 7
            // pixels short of the list edge to leave room for the scroll bar.
            class_4185 button = class_4185.method_46430(class_2561.method_43470((selected ? "▶ " : "") + id), b -> {
                cfg.notificationSoundId = id.toString();
                rebuildSoundButtons();
                NotificationSound.playTest(false);
            }).method_46434(listX, listY + row * ROW_H, listWidth - 7, 20).method_46431();
            soundButtons.add(method_37063(button));
        }
    }

    /**
     * Places the selection near the middle of the page; e.g. index 30 with 8 rows gives scroll 26
     * before clamping. If the id is not in filtered, scroll is left unchanged.
     */
    private void scrollToSelected() {
        for (int i = 0; i < filtered.size(); i++) {
            if (filtered.get(i).toString().equals(cfg.notificationSoundId)) {
                scroll = Math.max(0, i - visibleRows / 2);
                clampScroll();
                return;
            }
        }
    }

    private void clampScroll() {
        // E.g. 10 matches with 4 rows allows scroll 0..6; with no more matches than rows, scroll
        // is always 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, filtered.size() - visibleRows)));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling is handled only over the list rectangle; there the event is consumed even at
        // either end. Elsewhere it goes to super.
        if (mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY && mouseY < listY + visibleRows * ROW_H) {
            int before = scroll;
            // Only the sign of scrollY counts, so each event moves exactly one row.
            scroll -= (int) Math.signum(scrollY);
            clampScroll();
            // Buttons are rebuilt only when the offset really changed, which skips needless work
            // at the ends.
            if (scroll != before) {
                rebuildSoundButtons();
            }
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 10, 0xFFFFFF);
        // The count shown is filtered.size(), the number of matches, not the size of allSounds.
        class_2561 selected = class_2561.method_43469(
                "wavechat.sound.selected", cfg.notificationSoundId, filtered.size());
        graphics.method_27534(field_22793, selected, field_22789 / 2, 22, 0xAAAAAA);
        if (filtered.isEmpty()) {
            graphics.method_27534(field_22793, class_2561.method_43471("wavechat.sound.none"),
                    field_22789 / 2, listY + 8, 0x999999);
        }
        renderScrollBar(graphics);
    }

    private void renderScrollBar(class_332 graphics) {
        // No bar when everything fits on one page.
        if (filtered.size() <= visibleRows) {
            return;
        }
        int x = listX + listWidth - 5;
        int height = visibleRows * ROW_H - 1;
        graphics.method_25294(x, listY, x + 3, listY + height, 0x50303030);
        // Thumb length is proportional to the visible share, at least 8. E.g. 4 rows gives height
        // 83; with 20 matches the thumb is max(8, 83*4/20) = 16, travel is 67, max is 16, and
        // scroll 8 puts the thumb 67*8/16 = 33 pixels down.
        int thumb = Math.max(8, height * visibleRows / filtered.size());
        int travel = height - thumb;
        int max = filtered.size() - visibleRows;
        int y = listY + (max == 0 ? 0 : travel * scroll / max);
        graphics.method_25294(x, y, x + 3, y + thumb, 0xFFA0A0A0);
    }

    @Override
    public void method_25419() {
        // The only save on this screen: the selection and slider values are written to disk here,
        // then the parent is shown again.
        cfg.save();
        field_22787.method_1507(parent);
    }

    @Environment(EnvType.CLIENT)
    private final class PitchSlider extends class_357 {

        PitchSlider(int x, int y, int width, int height, int semitone) {
            super(x, y, width, height, class_2561.method_43473(), (semitone + 12) / 24.0D);
            method_25346();
        }

        void setSemitone(int semitone) {
            // Clamps to -12..12 before mapping, then refreshes the label.
            field_22753 = (Math.max(-12, Math.min(12, semitone)) + 12) / 24.0D;
            method_25346();
        }

        @Override
        protected void method_25346() {
            int semitone = (int) Math.round(field_22753 * 24) - 12;
            // Positive values get an explicit "+"; negatives already carry "-" and zero shows as
            // "0".
            String shown = semitone > 0 ? "+" + semitone : String.valueOf(semitone);
            method_25355(class_2561.method_43469("wavechat.sound.pitch", shown));
        }

        @Override
        protected void method_25344() {
            // Writes the rounded semitone into cfg only; it reaches disk when the screen closes.
            cfg.notificationSoundSemitone = (int) Math.round(field_22753 * 24) - 12;
        }
    }

    @Environment(EnvType.CLIENT)
    private final class VolumeSlider extends class_357 {

        VolumeSlider(int x, int y, int width, int height, int percent) {
            super(x, y, width, height, class_2561.method_43473(), percent / 100.0D);
            method_25346();
        }

        void setPercent(int percent) {
            // Clamps to 0..100 before mapping, then refreshes the label.
            field_22753 = Math.max(0, Math.min(100, percent)) / 100.0D;
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43469("wavechat.sound.volume", (int) Math.round(field_22753 * 100)));
        }

        @Override
        protected void method_25344() {
            // Stores the rounded percent in cfg; it is saved only when the screen closes.
            cfg.notificationSoundVolume = (int) Math.round(field_22753 * 100);
        }
    }
}
