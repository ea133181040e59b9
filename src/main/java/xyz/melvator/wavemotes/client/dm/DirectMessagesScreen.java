/*
 * Runs a direct-message screen with a contact sidebar on the left and the selected conversation,
 * friend action, listen-together button and compose row on the right. The sidebar merges
 * conversations, friends and both kinds of friend request into one sorted list, rebuilt on each
 * frame and on each click or scroll that needs it. The selected chat is held in targetUuid and
 * targetName, which select changes, and unsent text is kept per contact in drafts. The sending and
 * socialAction flags allow one network request of each kind at a time, and their results are
 * applied on the client thread through execute. Rendering rebuilds jamHits, which the next click
 * tests.
 */
package xyz.melvator.wavemotes.client.dm;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4717;
import net.minecraft.class_5481;
import net.minecraft.class_7919;
import org.lwjgl.glfw.GLFW;

import xyz.melvator.wavemotes.client.EmojiFont;
import xyz.melvator.wavemotes.client.EmoteCatalog;
import xyz.melvator.wavemotes.client.WaveChatScreen;
import xyz.melvator.wavemotes.client.WaveChatTabs;
import xyz.melvator.wavemotes.client.media.AnimatedEmotes;
import xyz.melvator.wavemotes.client.media.ChatMedia;
import xyz.melvator.wavemotes.client.media.MediaStore;
import xyz.melvator.wavemotes.client.music.JamDirectory;
import xyz.melvator.wavemotes.client.music.JamInvite;
import xyz.melvator.wavemotes.client.music.MusicPlayer;
import xyz.melvator.wavemotes.client.reply.EmotePicker;

@Environment(EnvType.CLIENT)
public class DirectMessagesScreen extends class_437 implements WaveChatScreen {
    private static final int TOP = 34;
    private static final int BOTTOM = 34;
    private static final int CONTACT_W = 150;
    private static final int CONTACT_H = 29;
    private static final int FACE = 16;
    /**
     * First y the conversation may use (34 + 37 = 71), leaving room above it for the name,
     * presence and friend-action header.
     */
    private static final int CONVERSATION_TOP = TOP + 37;
    private static final DateTimeFormatter CLOCK =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault());
    /**
     * Five minutes in milliseconds (300,000); consecutive messages from one sender closer than
     * this share a header.
     */
    private static final long GROUP_WINDOW_MS = 5 * 60_000L;
    private static final int DAY_DIVIDER_H = 14;

    private final class_437 parent;
    /**
     * Unsent text per target UUID, saved when switching contacts and restored when a contact is
     * selected again.
     */
    private final Map<String, String> drafts = new HashMap<>();
    /**
     * True while a message or jam invite is in flight; it disables the input, send and invite
     * buttons until the reply is handled.
     */
    private final AtomicBoolean sending = new AtomicBoolean();

    /**
     * True while a friend add, accept or remove request is running, so a second click cannot start
     * another one.
     */
    private final AtomicBoolean socialAction = new AtomicBoolean();
    /**
     * Join-button areas from the most recent conversation render; cleared and refilled on each
     * frame, so clicks test the positions last drawn.
     */
    private final List<JamHit> jamHits = new ArrayList<>();

    /** Clickable area of a "join" button drawn under a jam invite message. */
    private record JamHit(int x, int y, int width, int height, String id, long epoch) {
        /**
         * Half-open test: the left and top edges count as inside, the right and bottom edges do
         * not.
         */
        boolean covers(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    private String targetUuid;
    private String targetName;
    private class_342 input;
    private class_4185 sendButton;
    private class_4185 inviteButton;
    private class_4185 emoteButton;
    private class_4717 suggestions;
    private EmotePicker emotePicker;
    /**
     * How many messages the view is scrolled up from the newest; 0 keeps the newest message at the
     * bottom.
     */
    private int messageScroll;
    /**
     * Id of the newest message seen on the last render, used to keep a scrolled-up view still when
     * messages arrive; 0 means no anchor.
     */
    private long newestVisibleId;
    /**
     * Index of the first sidebar row drawn.
     */
    private int contactScroll;

    /**
     * Opens with no chat selected; widget setup then selects the first sorted contact, if any.
     */
    public DirectMessagesScreen(class_437 parent) {
        this(parent, null, null);
    }

    /**
     * Both values are cleaned, so a malformed UUID becomes null (no chat) and an invalid name
     * becomes the fallback name.
     */
    public DirectMessagesScreen(class_437 parent, String targetUuid, String targetName) {
        super(class_2561.method_43471("screen.wavechat.dms"));
        this.parent = parent;
        this.targetUuid = normalizeUuid(targetUuid);
        this.targetName = cleanName(targetName);
    }

    /**
     * Builds the compose row, emote toggle, send and invite buttons and the suggestion list, then
     * selects a chat and starts a sync. It can run again on the same instance, so it carries over
     * any text already typed.
     */
    @Override
    protected void method_25426() {
        // On a rebuild the live input text wins; on the first build the saved draft is used, and a
        // null target looks up the null key, which a HashMap accepts.
        String draft = this.input == null ? this.drafts.getOrDefault(this.targetUuid, "")
                : this.input.method_1882();
        WaveChatTabs.add(this, WaveChatTabs.Tab.MESSAGES, this.parent, this::method_37063);
        // The compose row sits 5 px into the bottom strip, e.g. a height of 240 gives y = 211.
        int compose = this.field_22790 - BOTTOM + 5;
        int sendWidth = 64;
        int emoteWidth = 24;
        // With a width of 427 the emote button starts at 427 - 64 - 10 - 24 = 329, so the input
        // spans 329 - 162 - 4 = 163 px; it never shrinks below 40.
        int emoteX = this.field_22789 - sendWidth - 10 - emoteWidth;
        this.input = new class_342(this.field_22793, 162, compose, Math.max(40, emoteX - 162 - 4), 20,
                class_2561.method_43471("wavechat.dm.input"));
        this.input.method_1880(500);
        this.input.method_47404(class_2561.method_43471("wavechat.dm.hint"));
        this.input.method_1852(draft);
        this.method_37063(this.input);

        // The emote button toggles the picker, placing it above the button with their right edges
        // lined up and never closer than 2 px to the left edge.
        this.emoteButton = this.method_37063(class_4185
                .method_46430(class_2561.method_43470(":)"),
                        b -> this.emotePicker = this.emotePicker == null ? new EmotePicker(Math.max(2, emoteX + emoteWidth - EmotePicker.WIDTH), compose - 2 - EmotePicker.HEIGHT) : null)
                .method_46434(emoteX, compose, emoteWidth, 20).method_46431());
        this.sendButton = this.method_37063(class_4185
                .method_46430(class_2561.method_43471("wavechat.dm.send"), b -> send())
                .method_46434(this.field_22789 - sendWidth - 6, compose, sendWidth, 20).method_46431());
        // The invite width follows its label plus 12 px padding, clamped to 70–120 px; rendering
        // later resizes it to fit the current label.
        int inviteWidth = Math.min(120, Math.max(70, this.field_22793
                .method_27525(class_2561.method_43471("wavechat.music.invite_person")) + 12));
        this.inviteButton = this.method_37063(class_4185
                .method_46430(class_2561.method_43471("wavechat.music.invite_person"), button -> inviteToListen())
                .method_46434(socialActionX() - inviteWidth - 4, TOP + 5, inviteWidth, 19)
                .method_46436(class_7919.method_47407(class_2561.method_43471("wavechat.music.invite_person_hint")))
                .method_46431());
        // The suggestion list is created only when this client field is set, so every later use
        // checks suggestions for null.
        if (this.field_22787.field_1724 != null) {
            this.suggestions = new class_4717(this.field_22787, this, this.input,
                    this.field_22793, false, false, 1, 8, false, 0xD0100018);
            this.suggestions.method_53869(false);
            // Each edit to the input re-enables the suggestion list and refreshes it against the
            // new text.
            this.input.method_1863(text -> {
                this.suggestions.method_23933(true);
                this.suggestions.method_23934();
            });
            this.suggestions.method_23934();
        }
        // Without a preselected target the first sorted contact is opened, which also restores its
        // draft and marks it read.
        if (this.targetUuid == null) {
            var contacts = visibleContacts();
            if (!contacts.isEmpty()) select(contacts.get(0).uuid(), contacts.get(0).name());
        }
        updateInputState();
        // Focuses the input and clears unread counts for the open chat.
        if (this.targetUuid != null) {
            this.method_48265(this.input);
            DirectMessages.markRead(this.targetUuid);
        }
        DirectMessages.syncNow();
    }

    /**
     * Sends the trimmed, shortcode-expanded input to the open chat. The target and text are
     * captured first, so the reply is matched to the chat it was sent to even if the user switches
     * chats meanwhile.
     */
    private void send() {
        if (this.targetUuid == null || this.sending.get()) return;
        String typedBefore = this.input.method_1882();
        String sentTarget = this.targetUuid;
        String body = EmoteCatalog.expandChatShortcodes(typedBefore.strip());
        // Blank input is dropped; the compare-and-set makes sure only one send can be in flight
        // even if two triggers race past the earlier check.
        if (body.isEmpty() || !this.sending.compareAndSet(false, true)) return;
        updateInputState();
        // The reply runs on the client thread, since it touches widgets and screen fields.
        DirectMessages.send(this.targetUuid, this.targetName, body).thenAccept(ok -> this.field_22787.execute(() -> {
            this.sending.set(false);
            if (ok) {
                this.drafts.remove(sentTarget);
                // Only clear the box if the user is still on the same chat and hasn't typed since sending
                if (Objects.equals(this.targetUuid, sentTarget)
                        && this.input.method_1882().equals(typedBefore)) this.input.method_1852("");
                // Jumping back to the newest message only happens when the user is still viewing
                // the chat that was sent to.
                if (Objects.equals(this.targetUuid, sentTarget)) {
                    this.messageScroll = 0;
                    this.newestVisibleId = 0L;
                }
            }
            // Runs whether or not the send worked; on failure the typed text is left in place so
            // it can be retried.
            updateInputState();
        }));
    }

    /**
     * Enables the compose widgets only with a chat open and no send in flight, and sets the invite
     * button's label, tooltip and state from the jam status.
     */
    private void updateInputState() {
        boolean active = this.targetUuid != null && !this.sending.get();
        if (this.input != null) this.input.method_1888(active);
        if (this.sendButton != null) this.sendButton.field_22763 = active;
        if (this.inviteButton != null) {
            // The button switches to joining when the contact is found in the jam directory.
            // Otherwise it offers an invite, which is usable only while something is playing and a
            // track is known.
            boolean theyAre = this.targetUuid != null && JamDirectory.listeningTo(this.targetName) != null;
            boolean iAm = MusicPlayer.isPlaying() && MusicPlayer.track() != null;
            this.inviteButton.method_25355(class_2561.method_43471(theyAre
                    ? "wavechat.music.join_them" : "wavechat.music.invite_person"));
            this.inviteButton.method_47400(class_7919.method_47407(class_2561.method_43471(
                    theyAre ? "wavechat.music.join_them_hint" : "wavechat.music.invite_person_hint")));
            this.inviteButton.field_22763 = active && (theyAre || iAm);
        }
    }

    /**
     * Joins the contact's jam if they have one; otherwise posts an invite line for the current
     * track as a message in this chat.
     */
    private void inviteToListen() {
        if (this.targetUuid == null || this.sending.get()) return;
        JamDirectory.Jam theirs = JamDirectory.listeningTo(this.targetName);
        if (theirs != null) {
            // Joining does not use the sending flag and ignores the status message passed to the
            // callback.
            JamInvite.join(theirs.id(), theirs.epoch(), message -> {});
            return;
        }
        if (!MusicPlayer.isPlaying()) return;
        String line = JamInvite.compose(MusicPlayer.track());
        // An empty invite line sends nothing; otherwise it uses the same one-in-flight guard as
        // send.
        if (line.isEmpty() || !this.sending.compareAndSet(false, true)) return;
        updateInputState();
        // Unlike send, the view jumps back to the newest message whether or not the invite was
        // delivered.
        DirectMessages.send(this.targetUuid, this.targetName, line).thenAccept(ok ->
                this.field_22787.execute(() -> {
                    this.sending.set(false);
                    this.messageScroll = 0;
                    this.newestVisibleId = 0L;
                    updateInputState();
                }));
    }

    /**
     * Switches chats: the current input is saved under the old target before the new target is
     * set, then the new target's draft is loaded. Scroll is reset and the new chat marked read.
     */
    private void select(String uuid, String name) {
        if (this.input != null && this.targetUuid != null) this.drafts.put(this.targetUuid, this.input.method_1882());
        this.targetUuid = normalizeUuid(uuid);
        this.targetName = cleanName(name);
        if (this.input != null) this.input.method_1852(this.drafts.getOrDefault(this.targetUuid, ""));
        this.messageScroll = 0;
        this.newestVisibleId = 0L;
        if (this.targetUuid != null) DirectMessages.markRead(this.targetUuid);
        updateInputState();
    }

    /**
     * One sidebar row; created and unread come from conversation history, while state and online
     * come from the friend lists.
     */
    private record SidebarContact(String uuid, String name, class_2561 subtitle, long created, int unread,
            DirectMessages.FriendState state, boolean online) {}

    /**
     * Merges four sources by UUID in a fixed order: conversations, then friends, incoming requests
     * and outgoing requests. A later source replaces an earlier entry's name, subtitle and state
     * but keeps its created time and unread count, so a UUID that is both a friend and an incoming
     * request ends up INCOMING.
     */
    private List<SidebarContact> visibleContacts() {
        Map<String, SidebarContact> result = new LinkedHashMap<>();
        for (DirectMessages.Contact contact : DirectMessages.contacts()) {
            // Hide attached image/gif markers from the preview line
            String preview = contact.preview().replaceAll("\\s*\\[dmo:\\d{1,20}\\.(?:png|gif)]", "");
            result.put(contact.uuid(), new SidebarContact(contact.uuid(),
                    contact.name(), class_2561.method_43470(preview), contact.created(), contact.unread(),
                    DirectMessages.FriendState.NONE, false));
        }
        for (DirectMessages.Friend friend : DirectMessages.friends()) {
            SidebarContact old = result.get(friend.uuid());
            JamDirectory.Jam jam = JamDirectory.listeningTo(friend.name());
            // Subtitle priority for friends is: what they are listening to, then where they are
            // online, then offline.
            class_2561 subtitle = jam != null
                    ? class_2561.method_43469("wavechat.friends.listening_to", jam.title())
                    : friend.online()
                    ? class_2561.method_43469("wavechat.friends.online_at",
                    presenceName(friend.serverName(), friend.serverAddress()))
                    : class_2561.method_43471("wavechat.friends.offline");
            result.put(friend.uuid(), mergeSocial(old, friend.uuid(), friend.name(),
                    subtitle, DirectMessages.FriendState.FRIEND, friend.online()));
        }
        for (DirectMessages.FriendRequest request : DirectMessages.incomingRequests()) {
            SidebarContact old = result.get(request.uuid());
            result.put(request.uuid(), mergeSocial(old, request.uuid(), request.name(),
                    class_2561.method_43471("wavechat.friends.request_incoming"),
                    DirectMessages.FriendState.INCOMING, false));
        }
        for (DirectMessages.FriendRequest request : DirectMessages.outgoingRequests()) {
            SidebarContact old = result.get(request.uuid());
            result.put(request.uuid(), mergeSocial(old, request.uuid(), request.name(),
                    class_2561.method_43471("wavechat.friends.request_outgoing"),
                    DirectMessages.FriendState.OUTGOING, false));
        }
        // The open chat stays listed even with no history or friendship, shown with an empty
        // subtitle.
        if (this.targetUuid != null && !result.containsKey(this.targetUuid))
            result.put(this.targetUuid, new SidebarContact(this.targetUuid, this.targetName,
                    class_2561.method_43473(), 0L, 0, DirectMessages.FriendState.NONE, false));
        List<SidebarContact> contacts = new ArrayList<>(result.values());
        // Sorted by friendship priority, then most recent conversation first, then name without
        // regard to case; an incoming request therefore tops the list even with no messages.
        contacts.sort(Comparator.comparingInt(DirectMessagesScreen::contactPriority)
                .thenComparing(Comparator.comparingLong(SidebarContact::created).reversed())
                .thenComparing(SidebarContact::name, String.CASE_INSENSITIVE_ORDER));
        return contacts;
    }

    /**
     * Builds the social version of a row; an entry with no conversation gets created 0 and no
     * unread messages, so it sorts after chats with history in its group.
     */
    private static SidebarContact mergeSocial(SidebarContact old, String uuid, String name,
            class_2561 subtitle, DirectMessages.FriendState state, boolean online) {
        return new SidebarContact(uuid, name, subtitle, old == null ? 0L : old.created(),
                old == null ? 0 : old.unread(), state, online);
    }

    /**
     * Lower sorts first: incoming requests, online friends, offline friends, outgoing requests,
     * then everyone else.
     */
    private static int contactPriority(SidebarContact contact) {
        if (contact.state() == DirectMessages.FriendState.INCOMING) return 0;
        if (contact.state() == DirectMessages.FriendState.FRIEND && contact.online()) return 1;
        if (contact.state() == DirectMessages.FriendState.FRIEND) return 2;
        if (contact.state() == DirectMessages.FriendState.OUTGOING) return 3;
        return 4;
    }

    /**
     * A blank server name becomes "Minecraft"; the address is appended after a middle dot unless
     * it is blank or equal to the name.
     */
    private static String presenceName(String serverName, String serverAddress) {
        String name = serverName == null || serverName.isBlank() ? "Minecraft" : serverName;
        return serverAddress == null || serverAddress.isBlank() || serverAddress.equals(name)
                ? name : name + " \u00b7 " + serverAddress;
    }

    /**
     * Starts the friend action that fits the current state: request when none, accept when
     * incoming, remove when already friends. An outgoing request has nothing to do, so it
     * completes at once with false.
     */
    private void runSocialAction() {
        if (this.targetUuid == null || !this.socialAction.compareAndSet(false, true)) return;
        var state = DirectMessages.friendState(this.targetUuid);
        var future = switch (state) {
            case NONE -> DirectMessages.requestFriend(this.targetUuid, this.targetName);
            case INCOMING -> DirectMessages.acceptFriend(this.targetUuid, this.targetName);
            case FRIEND -> DirectMessages.removeFriend(this.targetUuid, this.targetName);
            case OUTGOING -> CompletableFuture.completedFuture(false);
        };
        // whenComplete clears the flag on success, on false and on an exceptional result, so the
        // button cannot stay stuck.
        future.whenComplete((ok, error) -> this.field_22787.execute(() -> this.socialAction.set(false)));
    }

    /**
     * Shows "updating" while a request runs; the label also decides the button width, so the
     * button moves as it changes.
     */
    private class_2561 socialActionLabel() {
        if (this.socialAction.get()) return class_2561.method_43471("wavechat.friends.updating");
        return switch (DirectMessages.friendState(this.targetUuid)) {
            case NONE -> class_2561.method_43471("wavechat.friends.add");
            case INCOMING -> class_2561.method_43471("wavechat.friends.accept");
            case FRIEND -> class_2561.method_43471("wavechat.friends.remove");
            case OUTGOING -> class_2561.method_43471("wavechat.friends.pending");
        };
    }

    private int socialActionWidth() {
        // Label width plus 12 px, clamped to 54–112 px, e.g. a 30 px label gives 54 and a 120 px
        // label gives 112.
        return Math.min(112, Math.max(54, this.field_22793.method_27525(this.socialActionLabel()) + 12));
    }

    private int socialActionX() {
        // Right-aligned 10 px from the screen edge.
        return this.field_22789 - 10 - this.socialActionWidth();
    }

    private int inviteX() {
        // Places the invite button 4 px left of the friend action; 74 stands in for its width
        // before it exists.
        return socialActionX() - (this.inviteButton == null ? 74 : this.inviteButton.method_25368()) - 4;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // An open picker gets keys first. Escape closes it, and backspace is consumed only if the
        // picker used it.
        if (this.emotePicker != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE) { this.emotePicker = null; return true; }
            if (key == GLFW.GLFW_KEY_BACKSPACE && this.emotePicker.backspace()) return true;
        }
        // The suggestion list comes next and consumes any key it reports as handled.
        if (this.suggestions != null && this.suggestions.method_23924(key, scan, modifiers)) return true;
        // Enter sends only while the input has focus.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && this.input != null && this.input.method_25370()) {
            send();
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public boolean method_25400(char character, int modifiers) {
        if (this.emotePicker != null && (Character.isLetterOrDigit(character) || character == '_' || character == '-')) {
            this.emotePicker.type(character);
            return true;
        }
        return super.method_25400(character, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && this.emotePicker != null) {
            // A click on the emote button goes to the widgets, so its toggle closes the picker
            // instead of the picker being closed here and then reopened.
            if (this.emoteButton != null && this.emoteButton.method_25405(mouseX, mouseY))
                return super.method_25402(mouseX, mouseY, button);
            if (this.emotePicker.inside(mouseX, mouseY)) {
                String inserted = this.emotePicker.clicked(mouseX, mouseY);
                if (inserted != null) this.input.method_1867(inserted);
                return true;
            }
            // A click anywhere else closes the picker and is still passed on to the other targets
            // below.
            this.emotePicker = null;
        }
        if (this.suggestions != null && this.suggestions.method_23922(mouseX, mouseY, button)) return true;
        // Tests the join buttons drawn on the last frame; the same hit object supplies the jam id
        // and epoch to join.
        if (button == 0) for (JamHit hit : this.jamHits) if (hit.covers(mouseX, mouseY)) {
            JamInvite.join(hit.id(), hit.epoch(), message -> {});
            this.field_22787.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
            return true;
        }
        // Uses the same bounds the header button is drawn with; a pending outgoing request is not
        // clickable, matching its disabled look.
        if (button == 0 && this.targetUuid != null && mouseX >= socialActionX()
                && mouseX < socialActionX() + socialActionWidth()
                && mouseY >= TOP + 5 && mouseY < TOP + 24
                && DirectMessages.friendState(this.targetUuid)
                != DirectMessages.FriendState.OUTGOING) {
            runSocialAction();
            return true;
        }
        if (button == 0 && mouseX >= 4 && mouseX < CONTACT_W
                && mouseY >= TOP && mouseY < this.field_22790 - BOTTOM) {
            // Maps y to a row, e.g. y = 100 with contactScroll 2 gives (100 - 34) / 29 + 2 = row
            // 4.
            int row = ((int) mouseY - TOP) / CONTACT_H + this.contactScroll;
            List<SidebarContact> contacts = visibleContacts();
            if (row >= 0 && row < contacts.size()) {
                SidebarContact contact = contacts.get(row);
                select(contact.uuid(), contact.name());
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.emotePicker != null && this.emotePicker.inside(mouseX, mouseY)) {
            this.emotePicker.scroll(scrollY);
            return true;
        }
        if (this.suggestions != null && this.suggestions.method_23921(scrollY)) return true;
        if (mouseX < CONTACT_W) {
            // With a height of 240, (240 - 68) / 29 = 5 rows fit, so 12 contacts allow a scroll of
            // up to 7.
            int visible = Math.max(1, (this.field_22790 - TOP - BOTTOM) / CONTACT_H);
            int max = Math.max(0, visibleContacts().size() - visible);
            this.contactScroll = Math.max(0, Math.min(max, this.contactScroll - (int) Math.signum(scrollY)));
        } else if (this.targetUuid != null) {
            // Scrolling up raises messageScroll towards older messages, up to the point where only
            // the oldest is at the bottom.
            int max = Math.max(0, DirectMessages.conversation(this.targetUuid).size() - 1);
            this.messageScroll = Math.max(0,
                    Math.min(max, this.messageScroll + (int) Math.signum(scrollY)));
        }
        return true;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        MediaStore.pumpUploads();
        JamDirectory.refresh(10_000L);
        if (this.inviteButton != null) {
            this.inviteButton.field_22764 = this.targetUuid != null;
            this.inviteButton.method_25358(Math.min(130, Math.max(70, this.field_22793
                    .method_27525(this.inviteButton.method_25369()) + 14)));
            // The friend-action width can change between frames, so the invite button is placed
            // again on each frame to sit just left of it.
            this.inviteButton.method_46421(this.inviteX());
            this.updateInputState();
        }
        super.method_25394(g, mouseX, mouseY, delta);
        g.method_25294(0, 0, this.field_22789, TOP - 2, 0xD0100018);
        g.method_25294(4, TOP, CONTACT_W, this.field_22790 - BOTTOM, 0xD0181520);
        g.method_25294(CONTACT_W + 4, TOP, this.field_22789 - 4, this.field_22790 - BOTTOM, 0xC0100E16);

        class_2561 status = DirectMessages.status();
        g.method_51439(this.field_22793, status, this.field_22789 - 8 - this.field_22793.method_27525(status), 10,
                DirectMessages.statusError() ? 0xFF7777 : 0x8ED081, false);
        renderContacts(g, mouseX, mouseY);
        renderConversation(g, mouseX, mouseY);
        // Marks the open chat read on every frame, so messages arriving while it is shown never
        // count as unread.
        if (this.targetUuid != null) DirectMessages.markRead(this.targetUuid);
        if (this.suggestions != null && this.emotePicker == null) {
            g.method_51448().method_22903();
            // Lifted 200 units in depth so the suggestion list is drawn over the panels; it is
            // hidden while the picker is open.
            g.method_51448().method_46416(0.0F, 0.0F, 200.0F);
            this.suggestions.method_23923(g, mouseX, mouseY);
            g.method_51448().method_22909();
        }
        if (this.emotePicker != null) this.emotePicker.render(g, this.field_22793, mouseX, mouseY);
    }

    /**
     * Draws the rows that fit from contactScroll on, with a face, a trimmed name line and the
     * first wrapped line of the subtitle.
     */
    private void renderContacts(class_332 g, int mouseX, int mouseY) {
        List<SidebarContact> contacts = visibleContacts();
        int visible = Math.max(1, (this.field_22790 - TOP - BOTTOM) / CONTACT_H);
        if (contacts.isEmpty()) {
            g.method_51440(this.field_22793, class_2561.method_43471("wavechat.dm.empty"), 9, TOP + 8, 136, 0x999999);
            return;
        }
        for (int i = 0; i < visible && i + this.contactScroll < contacts.size(); i++) {
            SidebarContact contact = contacts.get(i + this.contactScroll);
            int y = TOP + i * CONTACT_H;
            boolean selected = contact.uuid().equals(this.targetUuid);
            boolean hover = mouseX >= 4 && mouseX < CONTACT_W && mouseY >= y && mouseY < y + CONTACT_H;
            if (selected || hover) g.method_25294(5, y + 1, CONTACT_W - 1, y + CONTACT_H - 1,
                    selected ? 0x905A4A9C : 0x40FFFFFF);
            PlayerFaces.draw(g, contact.uuid(), contact.name(), 9, y + 6, FACE);
            int textX = 9 + FACE + 5;
            // Text gets 150 - 30 - 5 = 115 px.
            int textW = CONTACT_W - textX - 5;
            // Friends get a filled dot when online and a hollow one when offline; the unread count
            // is appended, e.g. "Alex (3)".
            String prefix = contact.state() == DirectMessages.FriendState.FRIEND
                    ? (contact.online() ? "\u25cf " : "\u25cb ")
                    : "";
            String name = prefix + contact.name()
                    + (contact.unread() > 0 ? " (" + contact.unread() + ")" : "");
            g.method_51433(this.field_22793, this.field_22793.method_27523(name, textW), textX, y + 4,
                    contact.unread() > 0 ? 0xFFD866 : contact.online() ? 0x78E08A : 0xFFFFFF, false);
            class_5481 subtitle = this.field_22793.method_1728(EmojiFont.apply(contact.subtitle()), textW)
                    .stream().findFirst().orElse(class_5481.field_26385);
            boolean listening = JamDirectory.listeningTo(contact.name()) != null;
            g.method_51430(this.field_22793, subtitle,
                    textX, y + 16, listening ? 0x9EE7F5 : contact.online() ? 0x78C98A : 0x888888, false);
        }
    }

    /**
     * Draws the header for the open chat, then lays out messages from the bottom up until the
     * space runs out, recording join-button hit areas as it goes.
     */
    private void renderConversation(class_332 g, int mouseX, int mouseY) {
        int left = CONTACT_W + 12;
        int right = this.field_22789 - 10;
        if (this.targetUuid == null) {
            g.method_27534(this.field_22793, class_2561.method_43471("wavechat.dm.select"),
                    (CONTACT_W + this.field_22789) / 2, this.field_22790 / 2, 0x999999);
            return;
        }
        PlayerFaces.draw(g, this.targetUuid, this.targetName, left, TOP + 2, FACE);
        g.method_51439(this.field_22793, class_2561.method_43470(this.targetName), left + FACE + 5, TOP + 4, 0xFFCCFF, false);
        DirectMessages.Friend friend = DirectMessages.friend(this.targetUuid);
        DirectMessages.FriendState friendState = DirectMessages.friendState(this.targetUuid);
        JamDirectory.Jam theirJam = JamDirectory.listeningTo(this.targetName);
        // Presence priority: current jam, online server, offline friend, incoming request,
        // outgoing request, not a friend.
        class_2561 presence = theirJam != null
                ? class_2561.method_43469("wavechat.friends.listening_to", theirJam.title())
                : friend != null && friend.online()
                ? class_2561.method_43469("wavechat.friends.online_at",
                presenceName(friend.serverName(), friend.serverAddress()))
                : friendState == DirectMessages.FriendState.FRIEND ? class_2561.method_43471("wavechat.friends.offline")
                : friendState == DirectMessages.FriendState.INCOMING ? class_2561.method_43471("wavechat.friends.request_incoming")
                : friendState == DirectMessages.FriendState.OUTGOING ? class_2561.method_43471("wavechat.friends.request_outgoing")
                : class_2561.method_43471("wavechat.friends.not_friend");
        // Trimmed to the space before the invite button, but never to less than 30 px.
        g.method_51433(this.field_22793, this.field_22793.method_27523(presence.getString(), Math.max(30, this.inviteX() - left - FACE - 11)),
                left + FACE + 5, TOP + 16, theirJam != null ? 0x9EE7F5 : friend != null && friend.online() ? 0x78E08A : 0x888888, false);
        class_2561 action = this.socialActionLabel();
        int actionX = this.socialActionX();
        int actionW = this.socialActionWidth();
        // The friend action is drawn here, not as a widget; it looks disabled for an outgoing
        // request or while a request runs.
        boolean actionEnabled = friendState != DirectMessages.FriendState.OUTGOING && !this.socialAction.get();
        boolean actionHover = actionEnabled && mouseX >= actionX && mouseX < actionX + actionW
                && mouseY >= TOP + 5 && mouseY < TOP + 24;
        int actionFill = !actionEnabled ? 0xFF28242E
                : actionHover ? 0xFF7563B8 : 0xFF4E416F;
        g.method_25294(actionX, TOP + 5, actionX + actionW, TOP + 24, 0xFF15111D);
        g.method_25294(actionX + 1, TOP + 6, actionX + actionW - 1, TOP + 23, actionFill);
        g.method_25300(this.field_22793, this.field_22793.method_27523(action.getString(), actionW - 6),
                actionX + actionW / 2, TOP + 10, actionEnabled ? 0xFFFFFF : 0x777777);
        List<DirectMessages.Message> messages = DirectMessages.conversation(this.targetUuid);
        long newest = messages.isEmpty() ? 0L : messages.getLast().id();
        // Keep the view anchored while scrolled up and new messages arrive
        if (this.messageScroll > 0 && this.newestVisibleId > 0L && newest > this.newestVisibleId)
            this.messageScroll += (int) messages.stream().filter(m -> m.id() > this.newestVisibleId).count();
        // Stored after the adjustment so the same arrivals are counted only once: scrolled up 3
        // with newest id 40, the arrival of 41 and 42 raises the scroll to 5 and the anchor to 42.
        this.newestVisibleId = newest;
        // Clamped in case the conversation got shorter, keeping at least one message on screen.
        this.messageScroll = Math.min(this.messageScroll, Math.max(0, messages.size() - 1));
        int index = messages.size() - 1 - this.messageScroll;
        // y is the bottom edge of the next message to place and moves up as messages are drawn.
        int y = this.field_22790 - BOTTOM - 7;
        String mine = DirectMessages.selfUuid();
        this.jamHits.clear();
        // Whether the message drawn just before, the one below, shares a header with the current
        // one.
        boolean newerGrouped = false;
        // Messages are laid out bottom-up, newest first
        while (index >= 0 && y > CONVERSATION_TOP) {
            DirectMessages.Message m = messages.get(index--);
            // The next older message decides grouping and whether a day divider goes above this
            // one.
            DirectMessages.Message older = index >= 0 ? messages.get(index) : null;
            boolean sameDay = older != null && sameDay(older.created(), m.created());
            // Grouped only with the same day, sender and a gap under five minutes: 12:00:00 and
            // 12:04:59 group, 12:05:00 does not.
            boolean grouped = sameDay && older.senderUuid().equals(m.senderUuid())
                    && m.created() - older.created() < GROUP_WINDOW_MS;
            boolean firstOfDay = older == null || !sameDay;
            JamInvite.Session session = JamInvite.find(m.body());
            String text = session == null ? m.body() : JamInvite.strip(m.body());
            class_2561 body = EmojiFont.apply(ChatMedia.expandEmotes(class_2561.method_43470(text)));
            List<class_5481> lines = this.field_22793.method_1728(body, Math.max(40, right - left - 8));
            // A header of 12 px (5 when grouped), 12 px per line, and 14 more for a join button,
            // e.g. an ungrouped two-line invite is 12 + 24 + 14 = 50.
            int height = (grouped ? 5 : 12) + lines.size() * 12 + (session == null ? 0 : 14);
            int divider = firstOfDay ? DAY_DIVIDER_H : 0;
            y -= height;
            // A message that would cross the top, counting its divider, is not drawn at all.
            if (y - divider < CONVERSATION_TOP) break;
            boolean own = m.senderUuid().equals(mine);
            int bubble = own ? 0x80412F63 : 0x80303A42;
            // Bubbles leave a 2 px gap at the bottom unless the message below is grouped with this
            // one, so grouped bubbles touch.
            g.method_25294(left, y, right, y + height - (newerGrouped ? 0 : 2), bubble);
            if (!grouped) {
                String name = m.senderName();
                g.method_51433(this.field_22793, name, left + 4, y + 3, own ? 0xD5B8FF : 0x8ED8FF, false);
                g.method_51439(this.field_22793, stamp(m.created()), left + 8 + this.field_22793.method_1727(name), y + 3, 0x8A8A99, false);
            }
            int lineY = y + (grouped ? 3 : 13);
            // A negative result from the animated-emote drawer means nothing was drawn, so the
            // line is drawn as plain text.
            for (var line : lines) { int drawn = AnimatedEmotes.draw(g, this.field_22793, line, left + 4, lineY, 0xFFFFFFFF); if (drawn < 0) g.method_51430(this.field_22793, line, left + 4, lineY, 0xFFFFFF, false); lineY += 12; }
            if (session != null) this.drawJamButton(g, left + 4, lineY, session, mouseX, mouseY);
            newerGrouped = grouped;
            // A 3 px gap above each ungrouped message; grouped ones join the older bubble.
            y -= grouped ? 0 : 3;
            // The divider fills the space reserved above the first message of a day.
            if (firstOfDay) { y -= divider; this.drawDayDivider(g, left, right, y + 2, m.created()); }
        }
    }

    /**
     * Centres the day label between two faint rules, each stopping 6 px from the text and clamped
     * so it never runs past the panel insets.
     */
    private void drawDayDivider(class_332 g, int left, int right, int y, long created) {
        class_2561 label = dayLabel(created);
        int half = this.field_22793.method_27525(label) / 2;
        int mid = (left + right) / 2;
        int ruleY = y + 4;
        g.method_25294(left + 4, ruleY, Math.max(left + 4, mid - half - 6), ruleY + 1, 0x40FFFFFF);
        g.method_25294(Math.min(right - 4, mid + half + 6), ruleY, right - 4, ruleY + 1, 0x40FFFFFF);
        g.method_27534(this.field_22793, label, mid, y, 0x9A93A8);
    }

    /**
     * Today and yesterday get their own text; older days show the date in the system time zone.
     */
    private static class_2561 dayLabel(long created) {
        LocalDate date = dayOf(created);
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        if (date.equals(today)) return class_2561.method_43471("wavechat.dm.day.today");
        if (date.equals(today.minusDays(1))) return class_2561.method_43471("wavechat.dm.day.yesterday");
        return class_2561.method_43470(DAY.format(Instant.ofEpochMilli(created)));
    }

    /**
     * Header time: the clock alone for today and yesterday with its own text, otherwise date and
     * clock, all in the system time zone.
     */
    private static class_2561 stamp(long created) {
        LocalDate date = dayOf(created);
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        String clock = CLOCK.format(Instant.ofEpochMilli(created));
        if (date.equals(today)) return class_2561.method_43469("wavechat.dm.stamp.today", clock);
        if (date.equals(today.minusDays(1))) return class_2561.method_43469("wavechat.dm.stamp.yesterday", clock);
        return class_2561.method_43469("wavechat.dm.stamp.date",
                DAY.format(Instant.ofEpochMilli(created)), clock);
    }

    private static boolean sameDay(long first, long second) {
        return dayOf(first).equals(dayOf(second));
    }

    /**
     * Converts epoch milliseconds to a calendar date in the system time zone, which all day
     * comparisons share.
     */
    private static LocalDate dayOf(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Draws a join button 13 px tall, starting 1 px above the line, and records the same rectangle
     * as a click area.
     */
    private void drawJamButton(class_332 g, int x, int y,
            JamInvite.Session session, int mouseX, int mouseY) {
        class_2561 label = class_2561.method_43471("wavechat.music.join_button");
        int width = this.field_22793.method_27525(label) + 10, height = 13;
        boolean hover = mouseX >= x && mouseX < x + width && mouseY >= y - 1 && mouseY < y - 1 + height;
        g.method_25294(x, y - 1, x + width, y - 1 + height, hover ? 0xFF3E6E7A : 0xFF2A4A52);
        g.method_51439(this.field_22793, label, x + 5, y + 2, hover ? 0xFFFFFF : 0x9EE7F5, false);
        this.jamHits.add(new JamHit(x, y - 1, width, height, session.id(), session.epoch()));
    }

    @Override
    public void method_25419() { this.field_22787.method_1507(this.parent); }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Removes dashes and lower-cases the value, then accepts exactly 32 hex digits, e.g.
     * "1234ABCD-0000-0000-0000-000000000000" becomes "1234abcd000000000000000000000000"; anything
     * else, including null, gives null.
     */
    private static String normalizeUuid(String uuid) {
        String clean = uuid == null ? "" : uuid.replace("-", "").toLowerCase();
        return clean.matches("[0-9a-f]{32}") ? clean : null;
    }

    /**
     * Accepts 1–16 letters, digits or underscores after stripping; null, empty or other names
     * become "Jugador".
     */
    private static String cleanName(String name) {
        String clean = name == null ? "Jugador" : name.strip();
        return clean.matches("[A-Za-z0-9_]{1,16}") ? clean : "Jugador";
    }
}
