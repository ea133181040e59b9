/*
 * Lists jams from JamDirectory on two tabs, jams playing now and the user's groups, and opens a
 * room when a row is clicked. The chosen tab is kept in a static field, so a later instance opens
 * on the same tab. Switching tabs resets scroll and status and rebuilds the widgets. Setup reloads
 * both lists, keying groups by the current player name, and each frame refreshes only the shown
 * tab with an 8000 ms age before drawing. Clicking another jam enters it in JamPresence, asks
 * JamInvite to join its music and opens a JamRoomScreen over the same parent.
 */
package xyz.melvator.wavemotes.client.music;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

import xyz.melvator.wavemotes.client.WaveChatScreen;
import xyz.melvator.wavemotes.client.WaveChatTabs;

/**
 * Two sides: jams playing right now, and your groups.
 */
@Environment(EnvType.CLIENT)
public class JamsScreen extends class_437 implements WaveChatScreen {

    /** The two tabs; the last one looked at is kept for the next open. */
    @Environment(EnvType.CLIENT)
    private static enum Side { NOW, GROUPS }
    /**
     * Static, so it outlives each screen instance; every new instance copies it into side.
     */
    private static Side lastSide = Side.NOW;

    private final class_437 parent;
    /**
     * Index of the first shown row in the current tab; it is reset to 0 on each tab switch.
     */
    private int scroll;
    /**
     * Holds joining messages and JamInvite callback text; only the now tab draws it.
     */
    private class_2561 status = class_2561.method_43473();
    private Side side = lastSide;

    private static final int PANEL = 340;
    private static final int LIST_TOP = 74;
    /**
     * Each row takes 34 px: a 30 px drawn box plus a 4 px gap.
     */
    private static final int ROW = 34;
    /**
     * Age passed to the directory refresh of whichever tab is shown, every frame.
     */
    private static final long STALE_MILLIS = 8000L;

    public JamsScreen(class_437 parent) {
        super(class_2561.method_43471("wavechat.jams.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // WaveChatTabs gets the parent and a callback that adds its widgets to this screen.
        WaveChatTabs.add(this, WaveChatTabs.Tab.JAMS,
                this.parent, w -> this.method_37063(w));
        int half = PANEL / 2 - 2;
        int x = this.field_22789 / 2 - PANEL / 2;
        // The button for the tab being shown is disabled, so only the other tab can be pressed;
        // the same holds for the groups button below.
        this.method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.jams.now"),
                        b -> switchTo(Side.NOW))
                .method_46434(x, 50, half, 20).method_46431()).field_22763 = this.side != Side.NOW;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.jams.mine_tab"),
                        b -> switchTo(Side.GROUPS))
                .method_46434(x + half + 4, 50, PANEL - half - 4, 20)
                .method_46436(class_7919.method_47407(
                        class_2561.method_43471("wavechat.jams.mine_tab_hint")))
                .method_46431()).field_22763 = this.side != Side.GROUPS;

        // Opens the room you are in; only active while you are in one.
        boolean inOne = !JamPresence.room().isEmpty();
        // The label reads as your jam only when presence has a room name. The button is enabled
        // only while presence has a room, because it opens JamRoomScreen on JamPresence.room().
        boolean named = !JamPresence.roomName().isEmpty();
        class_4185 mine = this.method_37063(class_4185.method_46430(class_2561.method_43471(named
                                ? "wavechat.jams.mine" : "wavechat.jams.create"),
                        b -> this.field_22787.method_1507(
                                new JamRoomScreen(this.parent, JamPresence.room())))
                .method_46434(this.field_22789 / 2 - 154, this.field_22790 - 28, 100, 20)
                .method_46436(class_7919.method_47407(
                        class_2561.method_43471(inOne ? "wavechat.jams.create_hint"
                                : "wavechat.jams.create_needs_music")))
                .method_46431());
        mine.field_22763 = inOne;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.jams.refresh"),
                        b -> JamDirectory.reload())
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 28, 100, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> this.method_25419())
                .method_46434(this.field_22789 / 2 + 54, this.field_22790 - 28, 100, 20)
                .method_46431());
        // Setup also runs on resize, so resizing the window fetches both lists again. me() gives
        // an empty name when no user is signed in.
        JamDirectory.reload();
        JamDirectory.reloadGroups(me());
    }

    /**
     * Remembers the tab in both the instance and the static field, clears scroll and status, then
     * rebuilds the widgets so the two tab buttons swap their enabled state.
     */
    private void switchTo(Side side) {
        this.side = side;
        lastSide = side;
        this.scroll = 0;
        this.status = class_2561.method_43473();
        this.method_41843();
    }

    /**
     * Name of the signed-in user, or an empty string when there is none.
     */
    private static String me() {
        class_320 user = class_310.method_1551().method_1548();
        return user == null ? "" : user.method_1676();
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The groups tab refreshes and draws only groups; the code below refreshes and draws only
        // jams.
        if (this.side == Side.GROUPS) {
            JamDirectory.refreshGroups(me(), STALE_MILLIS);
            super.method_25394(g, mouseX, mouseY, delta);
            renderGroups(g, mouseX, mouseY);
            return;
        }
        JamDirectory.refresh(STALE_MILLIS);
        super.method_25394(g, mouseX, mouseY, delta);

        int x = this.field_22789 / 2 - PANEL / 2;
        List<JamDirectory.Jam> jams = JamDirectory.jams();

        if (jams.isEmpty()) {
            // An empty list shows the directory's error when there is one, otherwise the
            // nobody-playing text.
            class_2561 empty = JamDirectory.error().isEmpty()
                    ? class_2561.method_43471("wavechat.jams.nobody")
                    : class_2561.method_43469("wavechat.music.failed", JamDirectory.error());
            g.method_27534(this.field_22793, empty, this.field_22789 / 2, LIST_TOP + 20, 0xFF888888);
            return;
        }

        // Only rows that fit and that remain after scroll are drawn; with 5 fitting, 7 jams and
        // scroll 4, only 3 are drawn.
        int rows = Math.min(visibleRows(), jams.size() - this.scroll);
        for (int i = 0; i < rows; i++) {
            JamDirectory.Jam jam = jams.get(this.scroll + i);
            int y = LIST_TOP + i * ROW;
            boolean hovered = mouseX >= x && mouseX <= x + PANEL
                    && mouseY >= y && mouseY < y + ROW - 4;
            g.method_25294(x, y, x + PANEL, y + ROW - 4, hovered ? 0x60FFFFFF : 0x40000000);
            // Request the cover and draw it once it has loaded.
            int textX = x + 6;
            // The cover is requested and the loader pumped every frame. Text moves right of the 20
            // px cover only once a texture comes back, so rows without art keep their text at the
            // left.
            if (jam.artUrl() != null) {
                AlbumArt.request(jam.artUrl());
                AlbumArt.pump();
                class_2960 cover = AlbumArt.get(jam.artUrl());
                if (cover != null) {
                    AlbumArt.draw(g, cover, x + 5, y + 5, 20, 20);
                    textX = x + 30;
                }
            }
            // Text width leaves 60 px on the right for the action box; with a cover it is 340 - 30
            // - 60 = 250 px.
            int width = PANEL - (textX - x) - 60;
            g.method_51433(this.field_22793, this.field_22793.method_27523(
                            jam.named() ? "# " + jam.name() : jam.title(), width),
                    textX, y + 4, jam.named() ? 0xFFFFDD88 : 0xFFFFFFFF, false);
            String people = String.join(", ", jam.listeners());
            // A named jam shows its name on top, with the track and any listeners below. An
            // unnamed one shows its title on top, with the listeners below or, when nobody is
            // listed, the artist.
            String under = jam.named()
                    ? "\u266a " + jam.title() + (people.isEmpty() ? "" : "  \u00b7  " + people)
                    : (people.isEmpty() ? jam.artist() : people);
            g.method_51433(this.field_22793, this.field_22793.method_27523(under, width),
                    textX, y + 16, 0xFF8ED8FF, false);

            // Your jam gets Open (or Name it); everyone else's gets Join.
            boolean mine = jam.key().equals(JamPresence.room());
            class_2561 join = class_2561.method_43471(mine
                    ? (jam.named() ? "wavechat.jams.open" : "wavechat.jams.name_it") : "wavechat.jams.join");
            // The action box is sized to its label plus 10 px and right-aligned 5 px from the
            // panel edge. It is only drawn; clicks anywhere on the row go through the click
            // handler.
            int joinW = this.field_22793.method_27525(join) + 10;
            int joinX = x + PANEL - joinW - 5;
            boolean overJoin = mouseX >= joinX && mouseX < joinX + joinW
                    && mouseY >= y + 7 && mouseY < y + 23;
            g.method_25294(joinX, y + 7, joinX + joinW, y + 23,
                    overJoin ? (mine ? 0xFF7563B8 : 0xFF3E6E7A) : (mine ? 0xFF4E416F : 0xFF2A4A52));
            g.method_51439(this.field_22793, join, joinX + 5, y + 11,
                    overJoin ? 0xFFFFFF : (mine ? 0xFFD5B8FF : 0x9EE7F5), false);
        }

        // Status sits 44 px above the bottom, over the button row.
        if (!this.status.getString().isEmpty()) {
            g.method_51433(this.field_22793, this.field_22793.method_27523(this.status.getString(), PANEL),
                    x, this.field_22790 - 44, 0xFFFFAA55, true);
        }
    }

    /** Your groups, live ones marked. */
    private void renderGroups(class_332 g, int mouseX, int mouseY) {
        int x = this.field_22789 / 2 - PANEL / 2;
        List<JamDirectory.Group> groups = JamDirectory.groups();
        if (groups.isEmpty()) {
            g.method_27534(this.field_22793, class_2561.method_43471("wavechat.jams.no_groups"),
                    this.field_22789 / 2, LIST_TOP + 20, 0xFF888888);
            return;
        }
        int rows = Math.min(visibleRows(), groups.size() - this.scroll);
        for (int i = 0; i < rows; i++) {
            JamDirectory.Group group = groups.get(this.scroll + i);
            int y = LIST_TOP + i * ROW;
            boolean hovered = mouseX >= x && mouseX <= x + PANEL
                    && mouseY >= y && mouseY < y + ROW - 4;
            g.method_25294(x, y, x + PANEL, y + ROW - 4, hovered ? 0x60FFFFFF : 0x40000000);
            // An unread count is appended and turns the name yellow; otherwise live groups use the
            // named-jam colour and idle ones grey.
            String name = "# " + group.name() + (group.unread() > 0 ? "  (" + group.unread() + ")" : "");
            g.method_51433(this.field_22793, this.field_22793.method_27523(name, PANEL - 70), x + 6, y + 4,
                    group.unread() > 0 ? 0xFFFFD866 : (group.live() ? 0xFFFFDD88 : 0xFFBBBBBB), false);
            // Live groups show the track and who is in the room; idle ones list their members.
            String under = group.live()
                    ? "\u266a " + group.title() + "  \u00b7  " + String.join(", ", group.here())
                    : String.join(", ", group.members());
            g.method_51433(this.field_22793, this.field_22793.method_27523(under, PANEL - 70), x + 6, y + 16,
                    group.live() ? 0xFF8ED8FF : 0xFF777788, false);
            class_2561 enter = class_2561.method_43471(group.live() ? "wavechat.jams.join" : "wavechat.jams.open");
            int width = this.field_22793.method_27525(enter) + 10;
            int at = x + PANEL - width - 5;
            boolean over = mouseX >= at && mouseX < at + width && mouseY >= y + 7 && mouseY < y + 23;
            g.method_25294(at, y + 7, at + width, y + 23, over ? 0xFF7563B8 : 0xFF4E416F);
            g.method_51439(this.field_22793, enter, at + 5, y + 11, over ? 0xFFFFFF : 0xFFD5B8FF, false);
        }
    }

    /**
     * Counts the rows that fit between LIST_TOP and 40 px above the bottom, never fewer than 1; a
     * 300 px tall screen gives (300 - 74 - 40) / 34 = 5.
     */
    private int visibleRows() {
        return Math.max(1, (this.field_22790 - LIST_TOP - 40) / ROW);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int x = this.field_22789 / 2 - PANEL / 2;
        // Only left clicks inside the rows area count, and the whole row acts as the button.
        if (this.side == Side.GROUPS) {
            List<JamDirectory.Group> groups = JamDirectory.groups();
            if (button == 0 && mouseX >= x && mouseX <= x + PANEL && mouseY >= LIST_TOP
                    && mouseY < LIST_TOP + visibleRows() * ROW) {
                // Any point of the shown rows maps to a row, the 4 px gap included. For example,
                // mouseY 40 px below LIST_TOP with scroll 2 gives index 3.
                int index = this.scroll + (int) ((mouseY - LIST_TOP) / ROW);
                if (index >= 0 && index < groups.size()) {
                    enter(groups.get(index));
                    return true;
                }
            }
            return super.method_25402(mouseX, mouseY, button);
        }
        List<JamDirectory.Jam> jams = JamDirectory.jams();
        if (button == 0 && mouseX >= x && mouseX <= x + PANEL && mouseY >= LIST_TOP
                && mouseY < LIST_TOP + visibleRows() * ROW) {
            int index = this.scroll + (int) ((mouseY - LIST_TOP) / ROW);
            // A click on empty space below the last row falls through to default handling.
            if (index >= 0 && index < jams.size()) {
                JamDirectory.Jam jam = jams.get(index);
                // Yours: just open it (naming, leaving, chatting all live there).
                if (jam.key().equals(JamPresence.room())) {
                    this.field_22787.method_1507(new JamRoomScreen(this.parent, jam.key()));
                    return true;
                }
                // Someone else's: tune into their music, then open.
                this.status = class_2561.method_43469("wavechat.jams.joining_with",
                        jam.listeners().isEmpty() ? jam.label() : String.join(", ", jam.listeners()));
                JamPresence.enter(jam.key());
                JamInvite.join(jam.id(), jam.epoch(), message -> this.status = message);
                this.field_22787.method_1507(new JamRoomScreen(this.parent, jam.key()));
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /** Tune into this group (if live) and open its room. */
    private void enter(JamDirectory.Group group) {
        JamPresence.enter(group.key());
        if (group.live()) {
            JamDirectory.Jam live = JamDirectory.byKey(group.key());
            if (live != null) {
                JamInvite.join(live.id(), live.epoch(), message -> this.status = message);
            }
        }
        this.field_22787.method_1507(new JamRoomScreen(this.parent, group.key()));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amountX, double amountY) {
        // Scrolling down (a negative amount) raises scroll by one per notch. It is clamped so the
        // last page stays full: 12 groups with 5 rows allow scroll up to 7.
        if (this.side == Side.GROUPS) {
            int max = Math.max(0, JamDirectory.groups().size() - visibleRows());
            this.scroll = Math.max(0, Math.min(max, this.scroll - (int) Math.signum(amountY)));
            return true;
        }
        int max = Math.max(0, JamDirectory.jams().size() - visibleRows());
        this.scroll = Math.max(0, Math.min(max, this.scroll - (int) Math.signum(amountY)));
        return true;
    }

    @Override
    public void method_25419() {
        // Done and close both return straight to the parent rather than to the room.
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while the list is open.
        return false;
    }
}
