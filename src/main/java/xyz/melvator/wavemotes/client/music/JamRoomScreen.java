/*
 * Shows one jam room: a header with the jam's label, what is playing and who is listening, a
 * scrollable chat log, and a field for sending lines. Setup asks JamChat to watch the room. Every
 * frame then polls JamChat, marks the room read and passes an 8000 ms age to JamDirectory.refresh
 * before drawing. Sending and renaming hand text to JamChat with a failure callback that writes
 * into the shared status text, which the next frame shows. Back and Leave both open a fresh
 * JamsScreen over the same parent, while Done and closing return straight to that parent.
 */
package xyz.melvator.wavemotes.client.music;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7919;
import org.lwjgl.glfw.GLFW;

import xyz.melvator.wavemotes.client.EmoteCatalog;
import xyz.melvator.wavemotes.client.WaveChatScreen;
import xyz.melvator.wavemotes.client.WaveOops;
import xyz.melvator.wavemotes.client.media.AnimatedEmotes;
import xyz.melvator.wavemotes.client.media.ChatMedia;

/**
 * Inside one jam: who's here and what they've been saying.
 */
@Environment(EnvType.CLIENT)
public class JamRoomScreen extends class_437 implements WaveChatScreen {

    /**
     * Screen that Done and close return to; it is also handed to any JamsScreen opened from here
     * so the chain keeps its root.
     */
    private final class_437 parent;
    /**
     * Directory key of the room. Each frame looks it up with JamDirectory.byKey, so a jam that has
     * gone shows the ended title. Setup compares it with JamPresence.room() to decide whether
     * Leave is usable.
     */
    private final String room;

    private class_342 input;
    /**
     * Non-null only while the naming prompt is open; toggleNaming and the Enter handler use null
     * to tell the two states apart.
     */
    private class_342 nameBox;
    private class_4185 nameButton;
    /**
     * Last failure from a send or rename callback; an empty text hides the status line.
     */
    private class_2561 status = class_2561.method_43473();
    /**
     * How many of the newest chat lines are skipped from the bottom; 0 keeps the newest line in
     * view.
     */
    private int scroll;

    /**
     * Width of the centred panel, so its left edge is half the screen width minus 190.
     */
    private static final int PANEL = 380;
    private static final int TOP = 30;
    /**
     * Height of the header band; its three text rows sit 6, 18 and 30 px below TOP.
     */
    private static final int HEAD = 44;
    /**
     * Timestamps are shown as 24-hour hours and minutes in the machine's time zone.
     */
    private static final DateTimeFormatter CLOCK =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    public JamRoomScreen(class_437 parent, String room) {
        super(class_2561.method_43471("wavechat.jams.room"));
        this.parent = parent;
        this.room = room;
    }

    @Override
    protected void method_25426() {
        // Setup runs again when the window is resized, so watch can be called repeatedly for the
        // same room.
        JamChat.watch(room);

        int x = this.field_22789 / 2 - PANEL / 2;
        // The reference is kept because toggleNaming swaps this button's label between the naming
        // and saving text.
        this.nameButton = this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("wavechat.jams.name_it"), b -> toggleNaming())
                .method_46434(x + PANEL - 74, TOP + 2, 74, 18)
                .method_46431());
        // The input row sits 52 px above the bottom, just below the chat panel's lower edge at
        // height minus 56. It leaves 56 px on the right for the 52 px send button.
        int bottom = this.field_22790 - 52;
        this.input = new class_342(this.field_22793, x, bottom, PANEL - 56, 20,
                class_2561.method_43471("wavechat.jams.say"));
        // Typed chat is capped at 240 characters; shortcode expansion in send happens after this
        // limit.
        this.input.method_1880(240);
        this.input.method_47404(class_2561.method_43471("wavechat.jams.say_hint"));
        this.method_37063(this.input);
        this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("wavechat.dm.send"), b -> send())
                .method_46434(x + PANEL - 52, bottom, 52, 20)
                .method_46431());
        this.method_48265(this.input);

        this.method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.jams.back"),
                        b -> this.field_22787.method_1507(new JamsScreen(this.parent)))
                .method_46434(this.field_22789 / 2 - 154, this.field_22790 - 28, 100, 20)
                .method_46431());
        // Presence is dropped and playback stopped before the list opens, so the list reads the
        // state after leaving.
        class_4185 leave = this.method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.jams.leave"),
                        b -> {
                            JamPresence.leave();
                            MusicPlayer.stopByUser();
                            this.field_22787.method_1507(new JamsScreen(this.parent));
                        })
                .method_46434(this.field_22789 / 2 - 50, this.field_22790 - 28, 100, 20)
                .method_46436(class_7919.method_47407(
                        class_2561.method_43471("wavechat.jams.leave_hint")))
                .method_46431());
        // Leave is enabled only when this screen shows the room you are present in; viewing
        // another room leaves it disabled.
        leave.field_22763 = this.room.equals(JamPresence.room());
        this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> this.method_25419())
                .method_46434(this.field_22789 / 2 + 54, this.field_22790 - 28, 100, 20)
                .method_46431());
    }

    /** The name field appears only when asked - a naming prompt, not chrome. */
    private void toggleNaming() {
        // A second press saves: the typed name goes to JamChat.name, the field is removed and the
        // label returns to the naming text. No check is made on the name, so an empty field is
        // sent as typed.
        if (this.nameBox != null) {
            JamChat.name(this.room, this.nameBox.method_1882(),
                    message -> this.status = class_2561.method_43469("wavechat.music.failed", message));
            this.method_37066(this.nameBox);
            this.nameBox = null;
            this.nameButton.method_25355(class_2561.method_43471("wavechat.jams.name_it"));
            return;
        }
        // The field is prefilled only when the directory marks the jam named, so an unnamed or
        // missing jam starts empty with the hint showing.
        JamDirectory.Jam jam = JamDirectory.byKey(this.room);
        int x = this.field_22789 / 2 - PANEL / 2;
        this.nameBox = new class_342(this.field_22793, x + PANEL - 220, TOP + 2, 142, 18,
                class_2561.method_43471("wavechat.jams.name_it"));
        // Names are capped at 24 characters.
        this.nameBox.method_1880(24);
        this.nameBox.method_47404(class_2561.method_43471("wavechat.jams.name_hint"));
        if (jam != null && jam.named()) {
            this.nameBox.method_1852(jam.name());
        }
        this.method_37063(this.nameBox);
        // Focusing the box lets Enter save the name through the key handler.
        this.method_48265(this.nameBox);
        this.nameButton.method_25355(class_2561.method_43471("wavechat.jams.name_save"));
    }

    private void send() {
        // Shortcodes are expanded after trimming, and the empty check runs on the expanded text,
        // so whitespace-only input sends nothing.
        String text = EmoteCatalog.expandChatShortcodes(this.input.method_1882().strip());
        if (text.isEmpty()) {
            return;
        }
        JamChat.say(this.room, text,
                message -> this.status = WaveOops.about("CHAT", new IOException(message)));
        this.input.method_1852("");
        // Resetting scroll to 0 brings the view back to the newest line, where the sent line
        // appears once it arrives.
        this.scroll = 0;
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        // Enter is claimed only when one of the two fields has focus, and the naming field is
        // checked first. Other keys, and Enter with neither field focused, go to the default
        // handling.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (this.nameBox != null && this.nameBox.method_25370()) {
                toggleNaming();
                return true;
            }
            if (this.input != null && this.input.method_25370()) {
                send();
                return true;
            }
        }
        return super.method_25404(key, scancode, modifiers);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Polling and marking read happen every frame while the room is open; the header and chat
        // are drawn after the widgets, on top of them.
        JamChat.poll();
        JamChat.markRead(this.room);
        JamDirectory.refresh(8000L);
        super.method_25394(g, mouseX, mouseY, delta);

        int x = this.field_22789 / 2 - PANEL / 2;
        JamDirectory.Jam jam = JamDirectory.byKey(this.room);
        g.method_25294(x, TOP, x + PANEL, TOP + HEAD, 0x66000000);
        // A room missing from the directory gets the ended title and no playing or listener rows.
        String title = jam == null ? class_2561.method_43471("wavechat.jams.ended").getString() : jam.label();
        g.method_51433(this.field_22793, this.field_22793.method_27523(title, PANEL - 90),
                x + 6, TOP + 6, 0xFFFFFFFF, false);
        if (jam != null) {
            // Named jams show a note sign and the track title; unnamed ones show only the artist.
            String playing = jam.named() ? "\u266a " + jam.title() : jam.artist();
            g.method_51433(this.field_22793, this.field_22793.method_27523(playing, PANEL - 90),
                    x + 6, TOP + 18, 0xFF9EE7F5, false);
            String people = String.join(", ", jam.listeners());
            g.method_51433(this.field_22793, this.field_22793.method_27523(people, PANEL - 12),
                    x + 6, TOP + 30, 0xFF888899, false);
        }

        int top = TOP + HEAD + 6;
        // The chat panel runs from 6 px under the header to 56 px above the bottom, above the
        // input row.
        int bottom = this.field_22790 - 56;
        g.method_25294(x, top, x + PANEL, bottom, 0x40000000);

        List<JamChat.Line> lines = JamChat.lines();
        if (lines.isEmpty()) {
            g.method_51439(this.field_22793, class_2561.method_43471("wavechat.jams.chat_empty"),
                    x + 6, top + 6, 0xFF777777, false);
        }
        // Newest line at the bottom, older ones stacked upwards until the panel is full.
        int i = lines.size() - 1 - this.scroll;
        // The start index skips the `scroll` newest lines: with 5 lines and scroll 0 the first
        // drawn is index 4, and with scroll 4 only index 0 can show. Each step moves y up 2 px for
        // a gap before the entry's own height is taken off.
        for (int y = bottom - 4; i >= 0 && y > top; y -= 2, i--) {
            JamChat.Line line = lines.get(i);
            class_2561 body = ChatMedia.expandEmotes(class_2561.method_43470(line.text()));
            List<class_5481> wrapped = this.field_22793.method_1728(body, PANEL - 16);
            // An entry is an 11 px name-and-time row plus 10 px per wrapped row, so three wrapped
            // rows take 41 px, or 43 with the gap.
            int height = 11 + wrapped.size() * 10;
            y -= height;
            // An entry that would cross the panel's top is dropped whole rather than clipped, and
            // no older line is tried.
            if (y < top) {
                break;
            }
            g.method_51433(this.field_22793, line.who() + "  " + CLOCK.format(Instant.ofEpochMilli(line.at())),
                    x + 6, y, 0xFF8ED8FF, false);
            int lineY = y + 11;
            for (class_5481 piece : wrapped) {
                // A negative result from AnimatedEmotes.draw makes the row be drawn as plain text
                // instead.
                int drawn = AnimatedEmotes.draw(
                        g, this.field_22793, piece, x + 6, lineY, 0xFFFFFFFF);
                if (drawn < 0) {
                    g.method_51430(this.field_22793, piece, x + 6, lineY, 0xFFFFFF, false);
                }
                lineY += 10;
            }
        }
        if (!this.status.getString().isEmpty()) {
            g.method_51433(this.field_22793, this.field_22793.method_27523(this.status.getString(), PANEL),
                    x, this.field_22790 - 40, 0xFFFFAA55, true);
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amountX, double amountY) {
        // Scrolling up (a positive amount) moves one line per notch toward older lines. The value
        // is clamped to 0 through size minus 1, so with 10 lines the limit is 9 and the oldest
        // line stays at the bottom.
        int max = Math.max(0, JamChat.lines().size() - 1);
        this.scroll = Math.max(0, Math.min(max, this.scroll + (int) Math.signum(amountY)));
        return true;
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
