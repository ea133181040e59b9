/*
 * Adds emote, reply, edit, direct-message, image and scrollbar features to the class_408 screen
 * through Mixin injections and overrides. Several handlers inject at the HEAD of method_25402 and
 * method_25404, and each one consumes the event by setting a return value. The shared fields
 * wavemotes$menu, wavemotes$picker, wavemotes$reply and wavemotes$editingOriginal decide which
 * handler acts: most handlers step aside while a menu or picker is open. A reply or edit started
 * from the context menu or with arrow keys is kept in these fields until submit. At submit,
 * method_44056 and method_44054 either reroute the text or rewrite it. Chat lines under the cursor
 * are found through ChatComponentAccessor, using trimmed line indices and matching integer values
 * to find whole messages.
 */
package xyz.melvator.wavemotes.client.mixin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_342;
import net.minecraft.class_407;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_4717;
import net.minecraft.class_640;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xyz.melvator.wavemotes.client.EmoteCatalog;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.chat.ChatDraftHost;
import xyz.melvator.wavemotes.client.chat.ChatSync;
import xyz.melvator.wavemotes.client.chat.MinecraftChatRenderer;
import xyz.melvator.wavemotes.client.dm.DirectMessages;
import xyz.melvator.wavemotes.client.dm.DirectMessagesScreen;
import xyz.melvator.wavemotes.client.dm.UnreadBadge;
import xyz.melvator.wavemotes.client.media.ChatImageControls;
import xyz.melvator.wavemotes.client.media.ChatMedia;
import xyz.melvator.wavemotes.client.media.MediaStore;
import xyz.melvator.wavemotes.client.media.MediaViewerScreen;
import xyz.melvator.wavemotes.client.media.RecentMedia;
import xyz.melvator.wavemotes.client.reply.ChatContextMenu;
import xyz.melvator.wavemotes.client.reply.ChatReply;
import xyz.melvator.wavemotes.client.reply.ChatRich;
import xyz.melvator.wavemotes.client.reply.EmotePicker;
import xyz.melvator.wavemotes.client.reply.ReplyBar;
import xyz.melvator.wavemotes.client.reply.ReplyTarget;
import xyz.melvator.wavemotes.client.reply.RichTags;
import xyz.melvator.wavemotes.client.upload.ImageSources;
import xyz.melvator.wavemotes.client.upload.UploadService;

/**
 * Implementing ChatDraftHost lets a freshly built class_408 be cast and handed a ReplyBar after a
 * failed send, so the draft survives the screen being reopened.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_408.class)
public abstract class ChatScreenMixin extends class_437 implements ChatDraftHost {
    /**
     * The shadowed input box that the draft, reply, edit and picker handlers read and write.
     */
    @Shadow
    @Final
    protected class_342 field_2382;

    /**
     * Read only by the Shift+arrow handler, which leaves the keys alone when this is non-null and
     * its method_53867 returns true.
     */
    @Shadow
    class_4717 field_21616;
    /**
     * Open context menu, or null; while set, the next click of any button goes to it and then
     * closes it.
     */
    private ChatContextMenu wavemotes$menu;
    /**
     * Open emote picker, or null; while set it takes typed keys and blocks reactions, reply keys
     * and arrow stepping.
     */
    private EmotePicker wavemotes$picker;
    /**
     * Wire body of the own message being edited; non-null routes the next submit to the edit
     * upload, and that path clears it.
     */
    private String wavemotes$editingOriginal;
    /**
     * Active reply draft, or null; it is cleared after a successful compose, a send, Escape,
     * Backspace on empty input or a click on its close button.
     */
    private ReplyBar wavemotes$reply;
    /**
     * True from a left click on the chat scrollbar track until the left button is released.
     */
    private boolean wavemotes$draggingChatScroll;
    /**
     * Vertical distance from the thumb top to the grab point, so dragging keeps the same part of
     * the thumb under the cursor.
     */
    private double wavemotes$scrollGrab;
    @Unique
    private Object wavemotes$replyKey;
    /**
     * Side of the square emote button and the height of both buttons.
     */
    private static final int WM_BTN = 14;

    /**
     * Width of the DM button.
     */
    private static final int WM_DM_W = 18;

    /**
     * Right-aligned with a 3px margin; for a 400px-wide screen the emote button spans x 383 to
     * 396.
     */
    private int wavemotes$btnX() {
        return this.field_22789 - WM_BTN - 3;
    }

    private int wavemotes$btnY() {
        return this.field_22790 - WM_BTN;
    }

    /**
     * The DM button moves left by its own width when the emote button is shown; at width 400 it
     * starts at 361 (ending at 378), otherwise at 379.
     */
    private int wavemotes$dmBtnX() {
        return this.field_22789 - WM_DM_W - 3 - (wavemotes$pickerUsable() ? WM_DM_W : 0);
    }

    /**
     * Master gate: every toolbar, reply and media feature checks this, so none of them draw or act
     * while WaveChatScope is inactive.
     */
    private boolean wavemotes$barUsable() {
        return WaveChatScope.active();
    }

    /**
     * The emote button needs the bar plus at least one of built-in emotes or chat media enabled.
     */
    private boolean wavemotes$pickerUsable() {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        return wavemotes$barUsable() && (cfg.builtinEmotesEnabled || cfg.chatMediaEnabled);
    }

    /**
     * Runs after method_25426 has built the input box, then narrows it so the text does not run
     * under the buttons.
     */
    @Inject(method = "method_25426", at = @At("TAIL"))
    private void wavemotes$shrinkInput(CallbackInfo ci) {
        if (!wavemotes$barUsable())
            return;
        // With both buttons the input loses 14+8+18 = 40px; with only the DM button it loses 22px.
        int reserved = WM_BTN + 8 + (wavemotes$pickerUsable() ? WM_DM_W : 0);
        field_2382.method_25358(field_2382.method_25368() - reserved);
    }

    /**
     * Rewrites the string returned by method_44054, leaving it untouched when the bar is unusable.
     */
    @Inject(method = "method_44054", at = @At("RETURN"), cancellable = true)
    private void wavemotes$richTags(String message, CallbackInfoReturnable<String> cir) {
        String out = cir.getReturnValue();
        if (!wavemotes$barUsable())
            return;
        if (WaveMotesConfig.get().richTagsEnabled)
            out = RichTags.expand(out);
        // Emote expansion runs after rich tags, so tag output can itself contain emote tokens.
        out = EmoteCatalog.expandOutgoing(out);
        // Only public replies are folded into the text here; commands and empty output pass
        // unchanged and keep the draft.
        if (wavemotes$reply != null && !wavemotes$reply.isPrivate() && !out.isEmpty() && !out.startsWith("/")) {
            out = ChatReply.compose(wavemotes$reply.author(), wavemotes$reply.quoted(), out);
            wavemotes$cancelReply();
        }
        cir.setReturnValue(out);
    }

    /**
     * Persists recent media and clears the reply highlight after method_25432 finishes, so no
     * highlight outlives the screen.
     */
    @Inject(method = "method_25432", at = @At("TAIL"))
    private void wavemotes$saveRecent(CallbackInfo ci) {
        RecentMedia.saveIfDirty();
        MinecraftChatRenderer.highlight(null);
    }

    /**
     * Half-open bounds: x = bx is inside, x = bx + 14 is not.
     */
    private boolean wavemotes$onButton(double mouseX, double mouseY) {
        int bx = wavemotes$btnX(), by = wavemotes$btnY();
        return mouseX >= bx && mouseX < bx + WM_BTN && mouseY >= by && mouseY < by + WM_BTN;
    }

    private boolean wavemotes$onDmButton(double mouseX, double mouseY) {
        int bx = wavemotes$dmBtnX(), by = wavemotes$btnY();
        return mouseX >= bx && mouseX < bx + WM_DM_W && mouseY >= by && mouseY < by + WM_BTN;
    }

    protected ChatScreenMixin() {
        super(null);
    }

    /**
     * Screen-space geometry of the chat scrollbar; since it is built only when total exceeds
     * visible, maxScroll is at least 1.
     */
    @Environment(EnvType.CLIENT)
    private record WaveScrollbar(
            double x0, double x1, double top,
            double bottom, double thumbTop, double thumbBottom,
            int maxScroll
    ) {
    }

    /**
     * Returns null when there are no lines or all of them fit, which both drag and click handlers
     * treat as no scrollbar.
     */
    private WaveScrollbar wavemotes$scrollbar() {
        ChatComponentAccessor access =
                (ChatComponentAccessor) field_22787.field_1705.method_1743();
        int total = access.wavemotes$trimmedMessages().size();
        int visible = Math.min(total, field_22787.field_1705.method_1743().method_1813());
        if (visible <= 0 || total <= visible) {
            return null;
        }
        double scale = field_22787.field_1705.method_1743().method_1814();
        double bottom = this.field_22790 - 40.0;
        // Example with 100 lines, 10 visible, line height 9 and scale 1: the track is 90px, the
        // thumb max(4, 9) = 9px, maxScroll 90 and travel 81.
        double trackHeight = visible * access.wavemotes$getLineHeight() * scale;
        double top = bottom - trackHeight;
        double thumbHeight = Math.max(4.0, trackHeight * visible / total);
        int maxScroll = total - visible;
        double travel = trackHeight - thumbHeight;
        // Position 0 puts the thumb at the bottom; with the numbers above, position 45 puts its
        // bottom 40.5px above the track bottom.
        double thumbBottom =
                bottom - travel * access.wavemotes$scrollbarPos() / maxScroll;
        double thumbTop = thumbBottom - thumbHeight;
        double localWidth = Math.ceil(
                field_22787.field_1705.method_1743().method_1811() / scale
        );
        // The track sits 7 scaled pixels to the right of the chat width rounded up in unscaled
        // units; the hit zone starts 2px to its left and is at least 4px wide.
        double x0 = (localWidth + 7.0) * scale;
        return new WaveScrollbar(
                x0 - 2.0, x0 + Math.max(4.0, 3.0 * scale),
                top, bottom, thumbTop, thumbBottom, maxScroll
        );
    }

    /**
     * A left click on a reaction is consumed only when neither menu nor picker is open, so those
     * popups keep their clicks.
     */
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void wavemotes$reaction(double x, double y, int button, CallbackInfoReturnable<Boolean> cir) {
        if (button == 0 && wavemotes$menu == null && wavemotes$picker == null
                && MinecraftChatRenderer.clickReaction(x, y))
            cir.setReturnValue(true);
    }

    /**
     * Bounds here are inclusive, unlike the button tests; a hit starts dragging and also jumps the
     * thumb right away.
     */
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void wavemotes$clickChatScrollbar(
            double mouseX,
            double mouseY,
            int button,
            CallbackInfoReturnable<Boolean> cir
    ) {
        WaveScrollbar bar = wavemotes$scrollbar();
        if (button != 0 || bar == null || mouseX < bar.x0() || mouseX > bar.x1()
                || mouseY < bar.top() || mouseY > bar.bottom()) {
            return;
        }
        wavemotes$draggingChatScroll = true;
        // Clicking the track outside the thumb grabs its middle, so the thumb centres under the
        // cursor; clicking on the thumb keeps the offset.
        wavemotes$scrollGrab = mouseY < bar.thumbTop() || mouseY > bar.thumbBottom()
                ? (bar.thumbBottom() - bar.thumbTop()) / 2.0
                : mouseY - bar.thumbTop();
        wavemotes$moveChatScrollbar(mouseY, bar);
        cir.setReturnValue(true);
    }

    @Override
    public boolean method_25403(
            double mouseX,
            double mouseY,
            int button,
            double dragX,
            double dragY
    ) {
        // While dragging, the event is consumed even if the chat stopped being scrollable and the
        // bar is now null.
        if (wavemotes$draggingChatScroll && button == 0) {
            WaveScrollbar bar = wavemotes$scrollbar();
            if (bar != null) {
                wavemotes$moveChatScrollbar(mouseY, bar);
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any left release ends a drag, whether or not it began on the scrollbar, and the release
        // is still passed on.
        if (button == 0) {
            wavemotes$draggingChatScroll = false;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Inverse of the geometry in wavemotes$scrollbar: the thumb top is clamped to the track and
     * then turned back into a line position.
     */
    private void wavemotes$moveChatScrollbar(double mouseY, WaveScrollbar bar) {
        double thumbHeight = bar.thumbBottom() - bar.thumbTop();
        // Travel has a floor of 1 so a thumb as tall as the track cannot divide by zero.
        double travel = Math.max(1.0, bar.bottom() - bar.top() - thumbHeight);
        double wantedTop = Math.max(
                bar.top(),
                Math.min(bar.bottom() - thumbHeight, mouseY - wavemotes$scrollGrab)
        );
        // Thumb at the track top gives ratio 1 and position maxScroll; thumb at the bottom gives
        // 0. With travel 81, maxScroll 90 and the thumb 40.5px above the bottom, position is 45.
        double ratio = (bar.bottom() - thumbHeight - wantedTop) / travel;
        int position = (int) Math.round(ratio * bar.maxScroll());
        ChatComponentAccessor access =
                (ChatComponentAccessor) field_22787.field_1705.method_1743();
        access.wavemotes$setScrollbarPos(position);
        // At the bottom, the new-message flag is cleared, just as scrolling to the bottom would.
        if (position == 0) {
            access.wavemotes$setNewMessageSinceScroll(false);
        }
    }

    /**
     * Checks the DM button first, then the open picker, then the emote button that opens it.
     */
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void wavemotes$pickerClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (button != 0)
            return;

        // Opening direct messages closes the picker and passes this screen as parent.
        if (wavemotes$barUsable() && wavemotes$onDmButton(mouseX, mouseY)) {
            wavemotes$picker = null;
            this.field_22787.method_1507(new DirectMessagesScreen(this));
            cir.setReturnValue(true);
            return;
        }

        // While the picker is open it takes every left click: inside, the clicked text is
        // inserted; outside, the picker closes without passing the click on.
        if (wavemotes$picker != null) {
            if (wavemotes$picker.inside(mouseX, mouseY)) {
                String insert = wavemotes$picker.clicked(mouseX, mouseY);
                if (insert != null)
                    this.field_2382.method_1867(insert);
                cir.setReturnValue(true);
            } else {
                wavemotes$picker = null;
                cir.setReturnValue(true);
            }
            return;
        }

        if (wavemotes$pickerUsable() && wavemotes$onButton(mouseX, mouseY)) {
            // Anchors the picker 2px from the right edge with its bottom 16px above the screen
            // bottom, just over the buttons.
            wavemotes$picker = new EmotePicker(this.field_22789 - EmotePicker.WIDTH - 2, this.field_22790 - 16 - EmotePicker.HEIGHT);
            cir.setReturnValue(true);
        }
    }

    /**
     * Builds a right-click menu for the clicked line; items are chosen by target kind, author,
     * media marker and clicked style.
     */
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void wavemotes$contextMenu(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (!wavemotes$barUsable() && wavemotes$menu == null)
            return;
        // An open menu takes the click whatever the button and always closes; the click is
        // consumed only if it landed inside.
        if (wavemotes$menu != null) {
            boolean inside = wavemotes$menu.click(mouseX, mouseY);
            wavemotes$menu = null;
            if (inside)
                cir.setReturnValue(true);
            return;
        }

        if (button != 1)
            return;
        ReplyTarget target = wavemotes$targetAt(mouseX, mouseY);
        // Private targets get their own menu; when class_437.method_25442() is true, the reply
        // starts at once with no menu.
        if (target != null && target.isPrivate()) {
            if (class_437.method_25442()) {
                wavemotes$startReply(target);
                cir.setReturnValue(true);
                return;
            }
            DirectMessages.Partner partner = target.privateTo();
            String whisper = wavemotes$messageAt(mouseX, mouseY);
            List<ChatContextMenu.Item> items = new ArrayList<>();
            items.add(new ChatContextMenu.Item(
                    class_2561.method_43469("wavechat.menu.reply_private", partner.name()),
                    () -> wavemotes$startReply(target)
            ));
            items.add(new ChatContextMenu.Item(
                    class_2561.method_43469("wavechat.menu.dm", partner.name()),
                    () -> this.field_22787.method_1507(new DirectMessagesScreen(
                            this, partner.uuid(), partner.name()
                    ))
            ));
            // A copy item is offered only when text could be read under the cursor.
            if (whisper != null)
                items.add(new ChatContextMenu.Item(
                        class_2561.method_43471("wavechat.menu.copy"),
                        () -> this.field_22787.field_1774.method_1455(whisper)
                ));
            wavemotes$menu = new ChatContextMenu(
                    (int) mouseX, (int) mouseY, this.field_22793, items
            );
            cir.setReturnValue(true);
            return;
        }
        // A line with no readable text gives no menu, and the right click falls through.
        String line = wavemotes$messageAt(mouseX, mouseY);
        if (line == null)
            return;
        var items = new ArrayList<ChatContextMenu.Item>();

        String author = ChatReply.authorOf(line);
        // The method_25442 shortcut needs a resolved target; with one, the reply starts and no
        // menu is built.
        if (class_437.method_25442() && target != null) {
            wavemotes$startReply(target);
            cir.setReturnValue(true);
            return;
        }
        if (target != null)
            items.add(new ChatContextMenu.Item(
                    class_2561.method_43469("wavechat.menu.reply", target.author()),
                    () -> wavemotes$startReply(target)
            ));
        // Own messages are told apart by a case-insensitive name match, which gates both the DM
        // items and the edit item.
        String self = this.field_22787.method_1548().method_1676();
        if (author != null && !author.equalsIgnoreCase(self) && this.field_22787.method_1562() != null) {
            // strip a trailing " [tag]" suffix before looking the player up
            String lookup = author.replaceFirst("\\s+\\[[^]]+]$", "");
            class_640 player = this.field_22787.method_1562().method_2874(lookup);
            if (player != null) {
                String playerUuid = player.method_2966().getId().toString();
                String playerName = player.method_2966().getName();
                items.add(new ChatContextMenu.Item(
                        class_2561.method_43469("wavechat.menu.dm", playerName),
                        () -> this.field_22787.method_1507(new DirectMessagesScreen(
                                this, playerUuid, playerName
                        ))
                ));
                // Only NONE offers a request and only INCOMING offers accept; any other friend
                // state adds no friend item.
                DirectMessages.FriendState state = DirectMessages.friendState(playerUuid);
                if (state == DirectMessages.FriendState.NONE)
                    items.add(new ChatContextMenu.Item(
                            class_2561.method_43469("wavechat.menu.friend_add", playerName),
                            () -> wavemotes$friendAction(false, playerUuid, playerName)
                    ));
                else if (state == DirectMessages.FriendState.INCOMING)
                    items.add(new ChatContextMenu.Item(
                            class_2561.method_43469("wavechat.menu.friend_accept", playerName),
                            () -> wavemotes$friendAction(true, playerUuid, playerName)
                    ));
            }
        }
        // Edit loads the message's wire body as the original and puts its reply-stripped body in
        // the input.
        if (author != null && author.equalsIgnoreCase(self)) {
            String body = ChatReply.wireBodyOf(line);
            items.add(new ChatContextMenu.Item(
                    class_2561.method_43471("wavechat.menu.edit"),
                    () -> wavemotes$startEdit(body, ChatReply.replyTargetBody(body))
            ));
        }
        items.add(new ChatContextMenu.Item(
                class_2561.method_43471("wavechat.menu.copy"),
                () -> this.field_22787.field_1774.method_1455(line)
        ));
        // Media items appear only when the clicked line carries a ChatMedia marker; the emote-save
        // item comes from the style under the cursor.
        ChatMedia.Marker marker = wavemotes$markerAt(mouseX, mouseY);
        class_2583 clickedStyle = this.field_22787.field_1705.method_1743().method_1816(mouseX, mouseY);
        ChatMedia.ExternalEmote external = ChatMedia.externalEmoteOf(clickedStyle);
        if (external != null)
            items.add(new ChatContextMenu.Item(
                    class_2561.method_43469("wavechat.menu.save_emote", external.name()),
                    () -> wavemotes$saveExternalEmote(external)
            ));
        if (marker != null) {
            items.add(new ChatContextMenu.Item(
                    class_2561.method_43471("wavechat.menu.image_smaller"),
                    () -> wavemotes$resizeImage(mouseX, mouseY, 0.75)
            ));
            items.add(new ChatContextMenu.Item(
                    class_2561.method_43471("wavechat.menu.image_larger"),
                    () -> wavemotes$resizeImage(mouseX, mouseY, 1.25)
            ));
            items.add(new ChatContextMenu.Item(
                    class_2561.method_43471("wavechat.menu.image_hide"),
                    () -> wavemotes$hideImage(mouseX, mouseY)
            ));
            items.add(new ChatContextMenu.Item(
                    class_2561.method_43471("wavechat.menu.open_image"),
                    () -> this.field_22787.method_1507(new MediaViewerScreen(
                            marker.id(), this
                    ))
            ));
        }
        wavemotes$menu = new ChatContextMenu((int) mouseX, (int) mouseY, this.field_22793, items);
        cir.setReturnValue(true);
    }

    /**
     * Applies the factor (0.75 or 1.25 from the menu) to the image on the line under the given
     * point; the point is read again when the item runs.
     */
    private void wavemotes$resizeImage(double mouseX, double mouseY, double factor) {
        ChatComponentAccessor chat =
                (ChatComponentAccessor) field_22787.field_1705.method_1743();
        int index = chat.wavemotes$getMessageLineIndexAt(
                chat.wavemotes$screenToChatX(mouseX), chat.wavemotes$screenToChatY(mouseY)
        );
        ChatImageControls.resize(
                chat.wavemotes$trimmedMessages(), index, factor, chat.wavemotes$getLineHeight()
        );
    }

    private void wavemotes$hideImage(double mouseX, double mouseY) {
        ChatComponentAccessor chat =
                (ChatComponentAccessor) field_22787.field_1705.method_1743();
        int index = chat.wavemotes$getMessageLineIndexAt(
                chat.wavemotes$screenToChatX(mouseX), chat.wavemotes$screenToChatY(mouseY)
        );
        ChatImageControls.hide(chat.wavemotes$trimmedMessages(), index, chat.wavemotes$getLineHeight());
    }

    /**
     * Sends a friend request, or accepts one when accept is true, then reports the result in chat.
     */
    private void wavemotes$friendAction(boolean accept, String uuid, String name) {
        CompletableFuture<Boolean> future = accept
                ? DirectMessages.acceptFriend(uuid, name)
                : DirectMessages.requestFriend(uuid, name);
        // The result is posted through execute, so the chat message is added on the client thread;
        // true gives the accepted or request-sent key and false gives action_failed.
        future.thenAccept(ok -> this.field_22787.execute(() -> this.field_22787.field_1705.method_1743()
                .method_1812(class_2561.method_43469(ok
                        ? accept ? "wavechat.friends.accepted"
                        : "wavechat.friends.request_sent"
                        : "wavechat.friends.action_failed", name))));
    }

    private void wavemotes$saveExternalEmote(ChatMedia.ExternalEmote emote) {
        // Names outside 1 to 64 letters, digits or underscores are saved as "emote"; an existing
        // entry with the same name is overwritten.
        String name = emote.name().matches("[A-Za-z0-9_]{1,64}") ? emote.name() : "emote";
        WaveMotesConfig cfg = WaveMotesConfig.get();
        // The stored value is the emote id plus ".gif" when animated, otherwise ".png"; the config
        // is written at once.
        cfg.savedExternalEmotes.put(name, emote.id() + (emote.animated() ? ".gif" : ".png"));
        cfg.save();
        this.field_22787.field_1705.method_1743().method_1812(class_2561.method_43469("wavechat.emote.saved", name));
    }

    /**
     * Starts editing: it records the original, fills the input, calls method_1872(false) and gives
     * the input focus through method_48265.
     */
    private void wavemotes$startEdit(String original, String editable) {
        wavemotes$editingOriginal = original;
        this.field_2382.method_1852(editable);
        this.field_2382.method_1872(false);
        this.method_48265(this.field_2382);
    }

    /**
     * Runs before method_44056 sends the typed text and picks one of three routes: private reply,
     * reply by message id, or edit.
     */
    @Inject(method = "method_44056", at = @At("HEAD"), cancellable = true)
    private void wavemotes$submitEdit(String typed, boolean addToRecentChat, CallbackInfo ci) {
        String message = EmoteCatalog.expandOutgoing(typed);
        // A private reply skips commands and blank text, which go through the normal send with the
        // draft kept.
        if (wavemotes$editingOriginal == null && wavemotes$reply != null && wavemotes$reply.isPrivate()) {
            if (message.strip().startsWith("/") || message.isBlank())
                return;
            wavemotes$sendPrivateReply(message.strip(), addToRecentChat);
            ci.cancel();
            return;
        }
        // A reply with a message id goes through ChatSync instead of quoting the text; commands
        // and blank text again fall through.
        if (wavemotes$editingOriginal == null && wavemotes$reply != null && !wavemotes$reply.targetId().isEmpty()) {
            if (message.strip().startsWith("/") || message.isBlank())
                return;
            String target = wavemotes$reply.targetId();
            var draft = wavemotes$reply;
            if (addToRecentChat)
                this.field_22787.field_1705.method_1743().method_1803(message);
            wavemotes$cancelReply();
            ChatSync.reply(target, message, draft.nonce(message)).thenAccept(ok -> this.field_22787.execute(() -> {
                // On failure the text and draft are restored in a new class_408 only if no other
                // screen is open (field_1755 is null); the failure line is posted in either case.
                if (!ok && this.field_22787.field_1755 == null) {
                    class_408 restored = new class_408(message);
                    this.field_22787.method_1507(restored);
                    ((ChatDraftHost) restored).wavechat$restoreReply(draft);
                }
                if (!ok) {
                    this.field_22787.field_1705.method_1743().method_1812(class_2561.method_43471("wavechat.chat.reply_failed").method_27692(class_124.field_1080));
                }
            }));
            ci.cancel();
            return;
        }
        // With no edit and no routed reply, the normal send continues; a public text-quote reply
        // is handled in method_44054.
        if (wavemotes$editingOriginal == null)
            return;
        String original = wavemotes$editingOriginal;
        wavemotes$editingOriginal = null;
        UploadService.editDiscordMessage(original, message);
        ci.cancel();
    }

    /**
     * Sets up a reply draft, highlights its target and calls method_1880 with 256 for private or
     * id-based replies, or with ChatReply.budgetFor for text-quote replies.
     */
    private void wavemotes$startReply(ReplyTarget target) {
        String current = this.field_2382.method_1882();
        int sep = current.indexOf(" | ");
        // Input that starts with "↪" and holds " | " loses everything up to and including the
        // first separator, so an old quote prefix is not quoted again.
        if (current.startsWith("↪") && sep >= 0)
            this.field_2382.method_1852(current.substring(sep + " | ".length()));
        wavemotes$reply = new ReplyBar(target.author(), ChatReply.replyTargetBody(target.quoted()));
        wavemotes$reply.targetId(target.messageId());
        wavemotes$reply.privateTo(target.privateTo());
        wavemotes$replyKey = target.key();
        MinecraftChatRenderer.highlight(target.key());
        this.field_2382.method_1880(target.isPrivate() || !target.messageId().isEmpty() ? 256 : ChatReply.budgetFor(target.author(), target.quoted()));
        this.field_2382.method_1872(false);
        this.method_48265(this.field_2382);
    }

    /**
     * Resolves a target in three tiers: renderer entry when that renderer is active, then whole
     * message, then a text line that names an author.
     */
    private ReplyTarget wavemotes$targetAt(double mouseX, double mouseY) {
        if (MinecraftChatRenderer.active())
            return ReplyTarget.of(MinecraftChatRenderer.entryAt(mouseX, mouseY));
        class_303 message = wavemotes$guiMessageAt(mouseX, mouseY);
        if (message != null)
            return ReplyTarget.of(message);
        String line = wavemotes$lineAt(mouseX, mouseY);
        String author = line == null ? null : ChatReply.authorOf(line);
        return author == null ? null : new ReplyTarget(author, ChatReply.bodyOf(line), "", null, null);
    }

    /**
     * Shift+Up or Shift+Down steps the reply target through ReplyTarget.newestFirst(); the keys
     * pass through while a menu, picker or edit is active.
     */
    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void wavemotes$pickReplyWithArrows(int key, int scan, int modifiers,
                                               CallbackInfoReturnable<Boolean> cir) {
        if (key != GLFW.GLFW_KEY_UP && key != GLFW.GLFW_KEY_DOWN
                || (modifiers & GLFW.GLFW_MOD_SHIFT) == 0
                || !wavemotes$barUsable() || wavemotes$menu != null || wavemotes$picker != null
                || wavemotes$editingOriginal != null
                || this.field_21616 != null && this.field_21616.method_53867())
            return;
        List<ReplyTarget> targets = ReplyTarget.newestFirst();
        int current = -1;
        // The current index is found by identity of the stored key; if none matches, current stays
        // -1, the "no reply" position.
        if (wavemotes$reply != null && wavemotes$replyKey != null)
            for (int i = 0; i < targets.size(); i++)
                if (targets.get(i).key() == wavemotes$replyKey) {
                    current = i;
                    break;
                }
        int next = ReplyTarget.step(current, targets.size(), key == GLFW.GLFW_KEY_UP);
        // The key is consumed even when the step changes nothing, so the input never sees
        // Shift+arrow during stepping.
        cir.setReturnValue(true);
        if (next == current)
            return;
        // A negative step result ends the reply.
        if (next < 0) {
            wavemotes$cancelReply();
            return;
        }
        ReplyTarget target = targets.get(next);
        wavemotes$startReply(target);
        wavemotes$reveal(target.key());
    }

    /**
     * Scrolls chat so the target is visible, by delegating to the renderer when it is active or by
     * searching trimmed lines otherwise.
     */
    private void wavemotes$reveal(Object key) {
        if (MinecraftChatRenderer.active()) {
            MinecraftChatRenderer.reveal(key);
            return;
        }
        if (key instanceof class_303 message) {
            class_338 chat = field_22787.field_1705.method_1743();
            ChatComponentAccessor access = (ChatComponentAccessor) chat;
            List<class_303.class_7590> lines = access.wavemotes$trimmedMessages();
            int bottom = -1, top = -1;
            // Lines are matched by integer value: the first match becomes bottom and the last
            // becomes top, giving the line range that scrollToShow must fit.
            for (int i = 0; i < lines.size(); i++)
                if (lines.get(i).comp_895() == message.comp_892()) {
                    if (bottom < 0)
                        bottom = i;
                    top = i;
                }
            if (bottom < 0)
                return;
            access.wavemotes$setScrollbarPos(MinecraftChatRenderer.scrollToShow(access.wavemotes$scrollbarPos(),
                    chat.method_1813(), bottom, top, lines.size()));
        }
    }

    /**
     * Sends the draft's text as a direct message to the draft's partner; the draft is cleared
     * before the result arrives.
     */
    private void wavemotes$sendPrivateReply(String message, boolean addToRecentChat) {
        DirectMessages.Partner partner = wavemotes$reply.privateTo();
        var draft = wavemotes$reply;
        if (addToRecentChat)
            this.field_22787.field_1705.method_1743().method_1803(message);
        wavemotes$cancelReply();
        // Success does nothing more; failure posts the status in red and, when no screen is open,
        // reopens chat with the text and draft.
        DirectMessages.send(partner.uuid(), partner.name(), message).thenAccept(ok -> this.field_22787.execute(() -> {
            if (ok) return;
            this.field_22787.field_1705.method_1743().method_1812(DirectMessages.status().method_27661().method_27692(class_124.field_1061));
            if (this.field_22787.field_1755 == null) {
                class_408 restored = new class_408(message);
                this.field_22787.method_1507(restored);
                ((ChatDraftHost) restored).wavechat$restoreReply(draft);
            }
        }));
    }

    @Override
    public void wavechat$restoreReply(ReplyBar reply) {
        wavemotes$reply = reply;
        this.field_2382.method_1880(reply.isPrivate() || !reply.targetId().isEmpty() ? 256 : ChatReply.budgetFor(reply.author(), reply.quoted()));
    }

    /**
     * Resets all reply state and sets the method_1880 value back to 256.
     */
    private void wavemotes$cancelReply() {
        wavemotes$reply = null;
        wavemotes$replyKey = null;
        MinecraftChatRenderer.highlight(null);
        this.field_2382.method_1880(256);
    }

    /**
     * Draws the toolbar, then the reply bar, then the picker, then the menu, so the menu paints
     * over the others.
     */
    @Inject(method = "method_25394", at = @At("TAIL"))
    private void wavemotes$renderMenu(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (!wavemotes$barUsable())
            return;
        int dmX = wavemotes$dmBtnX(), by = wavemotes$btnY();
        boolean dmHover = wavemotes$onDmButton(mouseX, mouseY);
        int unread = DirectMessages.unreadCount();

        // Hover uses an opaque lighter fill; otherwise the fill is dark and partly transparent.
        int dmFill = dmHover ? 0xFF555555 : 0xC0222222;
        context.method_25294(dmX, by, dmX + WM_DM_W, by + WM_BTN, dmFill);
        // A bevel: the top and left edges are light, the bottom and right edges dark.
        context.method_25294(dmX, by, dmX + WM_DM_W, by + 1, 0xFF777777);
        context.method_25294(dmX, by + WM_BTN - 1, dmX + WM_DM_W, by + WM_BTN, 0xFF111111);

        context.method_25294(dmX, by, dmX + 1, by + WM_BTN, 0xFF777777);
        context.method_25294(dmX + WM_DM_W - 1, by, dmX + WM_DM_W, by + WM_BTN, 0xFF111111);
        String dmLabel = "DM";
        // The label is centred in 18px; it turns brighter when unread messages exist, and the
        // badge sits at the button's right edge.
        context.method_51433(field_22793, dmLabel, dmX + (WM_DM_W - field_22793.method_1727(dmLabel)) / 2, by + 3, unread > 0 ? 0xFFFFFF : 0xCCCCCC, false);
        UnreadBadge.draw(context, field_22793, dmX + WM_DM_W, by, unread);
        if (wavemotes$pickerUsable()) {
            int bx = wavemotes$btnX();
            // The emote button stays highlighted while the picker is open, not only on hover.
            boolean hover = wavemotes$onButton(mouseX, mouseY) || wavemotes$picker != null;
            int fill = hover ? 0xFF555555 : 0xC0222222;
            context.method_25294(bx, by, bx + WM_BTN, by + WM_BTN, fill);
            context.method_25294(bx, by, bx + WM_BTN, by + 1, 0xFF777777);
            context.method_25294(bx, by + WM_BTN - 1, bx + WM_BTN, by + WM_BTN, 0xFF111111);
            context.method_25294(bx, by, bx + 1, by + WM_BTN, 0xFF777777);
            context.method_25294(bx + WM_BTN - 1, by, bx + WM_BTN, by + WM_BTN, 0xFF111111);
            context.method_51433(field_22793, ":)", bx + 2, by + 3, 0xFFCCCCCC, false);
        }
        if (wavemotes$reply != null)
            wavemotes$reply.render(context, field_22793, this.field_22789, this.field_22790, mouseX, mouseY);

        if (wavemotes$picker != null)
            wavemotes$picker.render(context, field_22793, mouseX, mouseY);

        if (wavemotes$menu != null)
            wavemotes$menu.render(context, field_22793, mouseX, mouseY);
    }

    /**
     * Returns the trimmed text of the single trimmed line under the cursor, or null when the index
     * is out of range or the text is blank.
     */
    private String wavemotes$lineAt(double mouseX, double mouseY) {
        class_310 mc = class_310.method_1551();
        ChatComponentAccessor chat = (ChatComponentAccessor) mc.field_1705.method_1743();
        int index = chat.wavemotes$getMessageLineIndexAt(
                chat.wavemotes$screenToChatX(mouseX), chat.wavemotes$screenToChatY(mouseY)
        );
        List<class_303.class_7590> lines = chat.wavemotes$trimmedMessages();
        if (index < 0 || index >= lines.size())
            return null;
        StringBuilder sb = new StringBuilder();
        // The visitor appends each code point and returns true so the visit continues to the end
        // of the line.
        lines.get(index).comp_896().accept((i, style, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        String text = sb.toString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Prefers the whole message text over a single wrapped line, and falls back to the line when
     * no message matches.
     */
    private String wavemotes$messageAt(double mouseX, double mouseY) {
        if (MinecraftChatRenderer.active())
            return MinecraftChatRenderer.messageAt(mouseX, mouseY);
        class_303 message = wavemotes$guiMessageAt(mouseX, mouseY);
        return message != null ? message.comp_893().getString().trim() : wavemotes$lineAt(mouseX, mouseY);
    }

    /**
     * Maps the line under the cursor to its full message by the shared integer value; the first
     * non-blank message in allMessages with that value wins.
     */
    private class_303 wavemotes$guiMessageAt(double mouseX, double mouseY) {
        class_310 mc = class_310.method_1551();
        ChatComponentAccessor chat = (ChatComponentAccessor) mc.field_1705.method_1743();
        int index = chat.wavemotes$getMessageLineIndexAt(
                chat.wavemotes$screenToChatX(mouseX), chat.wavemotes$screenToChatY(mouseY)
        );
        List<class_303.class_7590> lines = chat.wavemotes$trimmedMessages();
        if (index < 0 || index >= lines.size())
            return null;
        int addedTime = lines.get(index).comp_895();
        for (class_303 message : chat.wavemotes$allMessages())
            if (message.comp_892() == addedTime && !message.comp_893().getString().trim().isEmpty())
                return message;
        return null;
    }

    /**
     * Returns the media marker on the line under the cursor, or null.
     */
    private ChatMedia.Marker wavemotes$markerAt(double mouseX, double mouseY) {
        class_310 mc = class_310.method_1551();
        ChatComponentAccessor chat = (ChatComponentAccessor) mc.field_1705.method_1743();
        int index = chat.wavemotes$getMessageLineIndexAt(
                chat.wavemotes$screenToChatX(mouseX), chat.wavemotes$screenToChatY(mouseY)
        );
        List<class_303.class_7590> lines = chat.wavemotes$trimmedMessages();
        if (index < 0 || index >= lines.size())
            return null;
        return ChatMedia.markerOf(lines.get(index).comp_896());
    }

    /**
     * While the picker is open it takes Escape, Backspace when the picker uses it, letters, digits
     * and minus; other keys pass through.
     */
    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void wavemotes$pickerKey(int key, int scan, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        if (wavemotes$picker == null)
            return;
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            wavemotes$picker = null;
            cir.setReturnValue(true);
            return;
        }

        if (key == GLFW.GLFW_KEY_BACKSPACE && wavemotes$picker.backspace()) {
            cir.setReturnValue(true);
            return;
        }

        // Key codes map to lowercase, so key C gives 'a' + 2 = 'c'; the minus key types '_'.
        char c = 0;
        if (key >= GLFW.GLFW_KEY_A && key <= GLFW.GLFW_KEY_Z)
            c = (char) ('a' + (key - GLFW.GLFW_KEY_A));
        else if (key >= GLFW.GLFW_KEY_0 && key <= GLFW.GLFW_KEY_9)
            c = (char) ('0' + (key - GLFW.GLFW_KEY_0));
        else if (key == GLFW.GLFW_KEY_MINUS)
            c = '_';
        if (c != 0) {
            wavemotes$picker.type(c);
            cir.setReturnValue(true);
        }
    }

    /**
     * With a reply active and no picker, Escape cancels the reply, and so does Backspace on an
     * empty input, instead of their normal effect.
     */
    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void wavemotes$replyKey(int key, int scan, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        if (wavemotes$reply == null || wavemotes$picker != null)
            return;
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            wavemotes$cancelReply();
            cir.setReturnValue(true);

        } else if (key == GLFW.GLFW_KEY_BACKSPACE && this.field_2382.method_1882().isEmpty()) {
            wavemotes$cancelReply();
            cir.setReturnValue(true);
        }
    }

    /**
     * Left clicks on the reply bar's close control cancel the reply, but not while a menu or
     * picker is open.
     */
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void wavemotes$replyClose(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (wavemotes$reply == null || wavemotes$menu != null || wavemotes$picker != null || button != 0)
            return;
        if (wavemotes$reply.onClose(mouseX, mouseY, this.field_22789, this.field_22790)) {
            wavemotes$cancelReply();
            cir.setReturnValue(true);
        }
    }

    /**
     * The scroll wheel scrolls the picker only when the cursor is over it; otherwise chat scrolls
     * as usual.
     */
    @Inject(method = "method_25401", at = @At("HEAD"), cancellable = true)
    private void wavemotes$pickerScroll(double mouseX, double mouseY, double scrollX, double scrollY,
                                        CallbackInfoReturnable<Boolean> cir) {
        if (wavemotes$picker != null && wavemotes$picker.inside(mouseX, mouseY)) {
            wavemotes$picker.scroll(scrollY);
            cir.setReturnValue(true);
        }
    }

    /**
     * Runs when class_437.method_25437(key) is true with uploads enabled; clipboard text that
     * names an image file sends that file.
     */
    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void wavemotes$pasteImage(int key, int scan, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        if (!wavemotes$barUsable() || !WaveMotesConfig.get().uploadEnabled || !class_437.method_25437(key))
            return;
        String clip = class_310.method_1551().field_1774.method_1460();
        if (clip != null && !clip.isEmpty()) {
            // clipboard text that is not an image path is left to the normal paste
            Path path = ImageSources.imagePath(clip);
            if (path != null) {
                ImageSources.sendFileAsync(path);
                cir.setReturnValue(true);
            }
            return;
        }
        // An empty or missing clipboard text is handed to sendFromClipboard, and the key is
        // consumed either way.
        ImageSources.sendFromClipboard();

        cir.setReturnValue(true);
    }

    /**
     * A left click first tries to reveal rich content on the line, then opens any media on it.
     */
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void wavemotes$openImage(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (wavemotes$menu != null || button != 0 || !wavemotes$barUsable())
            return;
        class_310 mc = class_310.method_1551();
        ChatComponentAccessor chat = (ChatComponentAccessor) mc.field_1705.method_1743();
        int index = chat.wavemotes$getMessageLineIndexAt(
                chat.wavemotes$screenToChatX(mouseX), chat.wavemotes$screenToChatY(mouseY)
        );

        if (index < 0)
            return;
        List<class_303.class_7590> lines = chat.wavemotes$trimmedMessages();
        if (index >= lines.size())
            return;

        // A successful reveal consumes the click, so media on the same line opens only on a later
        // click.
        if (ChatRich.reveal(lines.get(index).comp_896())) {
            cir.setReturnValue(true);
            return;
        }
        // With chat media disabled, no marker is looked up, and the click passes through.
        ChatMedia.Marker marker = WaveMotesConfig.get().chatMediaEnabled
                ? ChatMedia.markerOf(lines.get(index).comp_896()) : null;

        if (marker == null)
            return;
        // Media that failed to load is offered as a link instead; the class_407 callback opens the
        // URL only when confirmed and returns to this screen either way.
        if (MediaStore.get(marker.id()).state() == MediaStore.Entry.State.ERROR) {
            String url = MediaStore.urlOf(marker.id(), MediaStore.CHAT);
            if (url == null)
                return;
            mc.method_1507(new class_407(ok -> {
                if (ok)
                    class_156.method_668().method_670(url);
                mc.method_1507(this);
            }, url, false));

            cir.setReturnValue(true);
            return;
        }
        // Loaded or loading media opens in the viewer with this screen as its parent.
        mc.method_1507(new MediaViewerScreen(marker.id(), this));
        cir.setReturnValue(true);
    }
}
