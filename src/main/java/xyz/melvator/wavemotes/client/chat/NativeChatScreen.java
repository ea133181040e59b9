/*
 * Provides a full-screen chat client for the connection held by NativeIdentity. Each tick
 * reconciles the screen with that connection and its visible channels and enables or disables the
 * controls. Rendering lays out the current channel's messages through NativeChatViewport, using a
 * per-message line cache. Buttons, clicks and keys change the selection, reply, edit and
 * per-channel draft state. Network operations go through action, which runs them one at a time on
 * a single background worker with a small bounded queue. It applies each result back on the client
 * thread only if the same screen and connection are still current.
 */
package xyz.melvator.wavemotes.client.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

import xyz.melvator.wavemotes.client.EmojiFont;
import xyz.melvator.wavemotes.client.hub.NativeConnection;
import xyz.melvator.wavemotes.client.hub.NativeIdentity;

@Environment(EnvType.CLIENT)
public final class NativeChatScreen extends class_437 {
    /**
     * Cached layout of one message: its wrapped lines, and how many of them at the top form the
     * grey reply quote (0 or 1).
     */
    private record Rendered(NativeTimeline.Message message, List<class_5481> lines, int quoteLines) {}
    /**
     * Uses one daemon thread and a four-slot queue. When both are occupied, execute throws and
     * action shows a wait notice instead of blocking the game; being a daemon, the thread never
     * keeps the JVM alive.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4),
            task -> {
                Thread thread = new Thread(task, "wavechat-native-actions");
                thread.setDaemon(true);
                return thread;
            });

    private NativeConnection connection;
    private List<NativeConnection.Channel> channels = List.of();
    /**
     * An empty string means "none" for each of these. channel is the current channel id; selected,
     * reply and editing are message ids.
     */
    private String channel = "", selected = "", reply = "", editing = "", status = "";
    /// Unsent input, kept per channel.
    private final Map<String, String> drafts = new HashMap<>();
    /**
     * Holds the input text from before editing began, restored on cancel or after a successful
     * edit.
     */
    private String composeDraft = "";
    /**
     * page indexes channels. editingRevision is the revision captured when editing began and is
     * sent as the expected revision. Setting layoutWidth to 0 forces layout to rebuild the cache.
     */
    private int page, editingRevision, layoutWidth;
    /**
     * True from the moment an action is queued until its result is applied; it blocks most buttons
     * and the input.
     */
    private boolean busy;
    private class_342 input;
    private class_4185 send, previous, next, respond, edit, delete, react, cancel, older, recent, profile;
    private List<NativeTimeline.Message> shown = List.of();
    private final NativeChatViewport viewport = new NativeChatViewport();
    private final Map<String, Rendered> rendered = new HashMap<>();
    /**
     * Message id to scroll to after the next layout, set once a remote focusMessage succeeds.
     */
    private String pendingFocus = "";

    @FunctionalInterface
    private interface Action { Object run(NativeConnection connection) throws Exception; }

    public NativeChatScreen() {
        super(class_2561.method_43470("WaveChat"));
    }

    @Override
    protected void method_25426() {
        // Init runs again on resize, so the current input text is carried into the new field.
        String draft = input == null ? "" : input.method_1882();
        input = new class_342(field_22793, 12, field_22790 - 32, Math.max(40, field_22789 - 100), 20,
                class_2561.method_43470("Mensaje"));
        input.method_1880(8000);
        input.method_1852(draft);
        method_37063(input);

        send = method_37063(class_4185.method_46430(class_2561.method_43470("Enviar"), b -> send())
                .method_46434(field_22789 - 82, field_22790 - 32, 70, 20).method_46431());
        profile = method_37063(class_4185.method_46430(class_2561.method_43470("Perfil"), b -> {
            if (!busy) class_310.method_1551().method_1507(new NativeProfileScreen(this));
        }).method_46434(field_22789 - 74, 6, 60, 20).method_46431());
        previous = method_37063(class_4185.method_46430(class_2561.method_43470("◀ Canal"), b -> change(-1))
                .method_46434(12, 30, 78, 20).method_46431());
        next = method_37063(class_4185.method_46430(class_2561.method_43470("Canal ▶"), b -> change(1))
                .method_46434(94, 30, 78, 20).method_46431());
        // Loading earlier history is refused while editing. On success, selection and reply are
        // cleared and the viewport is reset because the list content shifts.
        older = method_37063(class_4185.method_46430(class_2561.method_43470("Anteriores"), b -> {
            if (busy || !editing.isEmpty()) return;
            String destination = channel;
            action(c -> { c.loadEarlier(destination); return null; }, false, () -> {
                selected = "";
                reply = "";
                viewport.reset();
                layoutWidth = 0;
            });
        }).method_46434(field_22789 - 158, 30, 70, 20).method_46431());
        recent = method_37063(class_4185.method_46430(class_2561.method_43470("Recientes"), b -> {
            if (busy || connection == null || !editing.isEmpty()) return;
            connection.leaveHistory();
            selected = "";
            reply = "";
            viewport.reset();
            layoutWidth = 0;
        }).method_46434(field_22789 - 84, 30, 70, 20).method_46431());

        respond = button("Responder", 12, () -> { cancelEdit(); reply = selected; input.method_25365(true); });
        // Saves the compose text only when no edit is active, so switching from one edited message
        // to another keeps the real draft instead of the first message's body.
        edit = button("Editar", 96, () -> {
            var selectedMessage = selected();
            if (selectedMessage == null) return;
            if (editing.isEmpty()) composeDraft = input.method_1882();
            editing = selected;
            editingRevision = selectedMessage.revision();
            reply = "";
            input.method_1852(selectedMessage.body());
            input.method_25365(true);
        });
        delete = button("Borrar", 180, () -> {
            var selectedMessage = selected();
            if (selectedMessage != null) action(c -> c.delete(selectedMessage.id(), selectedMessage.revision(), nonce()), false);
        });
        // Toggles the heart: it adds the reaction when the user's own reactions lack it and
        // removes it otherwise.
        react = button("♥", 264, () -> {
            var selectedMessage = selected();
            if (selectedMessage != null)
                action(c -> c.react(selectedMessage.id(), "♥", !selectedMessage.ownReactions().contains("♥"), nonce()), false);
        });
        cancel = button("Cancelar", 348, () -> { cancelEdit(); reply = ""; });
        layoutWidth = 0;
        method_48265(input);
    }

    private class_4185 button(String label, int x, Runnable action) {
        // Turns the given x into slot 0–4 and spreads the row across the screen width. Example:
        // width 440 gives size 80, so the x of 180 becomes slot 2 at 12 + 2*84 = 180.
        int slot = (x - 12) / 84;
        int size = Math.max(40, (field_22789 - 40) / 5);
        return method_37063(class_4185.method_46430(class_2561.method_43470(label), b -> {
            if (!busy) action.run();
        }).method_46434(12 + slot * (size + 4), field_22790 - 58, size, 20).method_46431());
    }

    private void change(int direction) {
        if (channels.isEmpty() || busy) return;
        // The edit is cancelled before the draft is saved, so an edited body is never stored as
        // the channel's draft.
        cancelEdit();
        drafts.put(channel, input.method_1882());
        if (connection != null) connection.leaveHistory();
        // floorMod wraps in both directions: page 0 with direction -1 and three channels lands on
        // page 2.
        page = Math.floorMod(page + direction, channels.size());
        channel = channels.get(page).id();
        selected = "";
        reply = "";
        editing = "";
        pendingFocus = "";
        input.method_1852(drafts.getOrDefault(channel, ""));
        viewport.reset();
        layoutWidth = 0;
    }

    private void cancelEdit() {
        if (!editing.isEmpty()) {
            input.method_1852(composeDraft);
            composeDraft = "";
            editing = "";
        }
    }

    private NativeTimeline.Message selected() {
        return connection == null ? null : connection.message(selected);
    }

    @Override
    public void method_25393() {
        NativeConnection current = NativeIdentity.connection();
        // A changed connection discards all per-connection state, including drafts, so text never
        // carries over between connections.
        if (connection != current) {
            connection = current;
            channels = List.of();
            channel = "";
            selected = "";
            reply = "";
            editing = "";
            status = "";
            busy = false;
            pendingFocus = "";
            input.method_1852("");
            composeDraft = "";
            drafts.clear();
            viewport.reset();
            rendered.clear();
            shown = List.of();
            layoutWidth = 0;
        }
        var available = connection == null ? List.<NativeConnection.Channel>of() : connection.visibleChannels();
        if (!available.equals(channels)) {
            channels = available;
            // Drafts for channels that are no longer visible are dropped. The page is found again
            // by id and falls back to 0 if the channel vanished.
            drafts.keySet().retainAll(channels.stream().map(NativeConnection.Channel::id).toList());
            page = 0;
            for (int i = 0; i < channels.size(); i++) if (channels.get(i).id().equals(channel)) page = i;
            String updated = channels.isEmpty() ? "" : channels.get(page).id();
            // Only an actual change of channel resets selection and loads that channel's draft; a
            // reordered but equal-id list keeps the current state.
            if (!updated.equals(channel)) {
                selected = "";
                reply = "";
                editing = "";
                composeDraft = "";
                pendingFocus = "";
                input.method_1852(drafts.getOrDefault(updated, ""));
                viewport.reset();
                layoutWidth = 0;
            }
            channel = updated;
        }
        boolean ready = connection != null && connection.viewReady() && NativeIdentity.rendererReady() && !channels.isEmpty();
        var message = ready ? selected() : null;
        // Edit and delete are allowed when the selected message's subject matches the user's, or
        // when the current channel grants moderation.
        boolean own = message != null && (connection.subject().equals(message.subject()) || channels.get(page).moderate());
        // Sending needs publish permission on the current channel and non-blank text.
        send.field_22763 = ready && channels.get(page).publish() && !busy && !input.method_1882().isBlank();
        previous.field_22763 = next.field_22763 = ready && !busy && channels.size() > 1;
        older.field_22763 = ready && !busy && editing.isEmpty() && connection.canLoadEarlier(channel);
        recent.field_22763 = ready && !busy && editing.isEmpty() && connection.historyActive(channel);
        respond.field_22763 = react.field_22763 = !busy && message != null && !message.deleted();
        edit.field_22763 = delete.field_22763 = !busy && own && !message.deleted();
        cancel.field_22763 = !busy;
        input.method_1888(!busy);
        if (!ready) shown = List.of();
    }

    private static String nonce() { return UUID.randomUUID().toString().replace("-", ""); }

    /**
     * Captures every input now, because the worker runs later and these fields may change in the
     * meantime.
     */
    private void send() {
        if (!send.field_22763) return;
        String text = input.method_1882();
        String target = editing;
        String parent = reply;
        String destination = channel;
        String requestNonce = nonce();
        int expectedRevision = editingRevision;
        NativeTimeline.Message message = target.isEmpty() ? null : selected();
        // Aborts an edit if the edited message has disappeared or is no longer the one selected.
        if (!target.isEmpty() && (message == null || !target.equals(message.id()))) return;
        action(c -> target.isEmpty()
                ? c.publish(destination, text, requestNonce, parent.isEmpty() ? null : parent)
                : c.edit(target, text, expectedRevision, requestNonce), true);
    }

    private void action(Action action, boolean clearInput) {
        action(action, clearInput, () -> {});
    }

    private void action(Action action, boolean clearInput, Runnable acceptedAction) {
        NativeConnection expected = connection;
        // Decided before the call because the callback clears editing.
        boolean editingAction = clearInput && !editing.isEmpty();
        // Refuses to run when busy, or when this screen's connection is stale or not ready.
        if (busy || expected == null || expected != NativeIdentity.connection() || !expected.viewReady()) return;
        busy = true;
        input.method_1888(false);
        status = "Enviando…";
        try {
            WORKER.execute(() -> {
                boolean accepted = false;
                try {
                    // Checked again on the worker, since the connection can change while the task
                    // waits in the queue.
                    if (expected == NativeIdentity.connection()) {
                        action.run(expected);
                        accepted = true;
                        expected.refreshView();
                    }
                } catch (Exception ignored) {
                }
                boolean success = accepted;
                class_310 client = class_310.method_1551();
                client.execute(() -> {
                    // Results arriving after this screen closed or the connection changed are
                    // discarded.
                    if (client.field_1755 != this || connection != expected || expected != NativeIdentity.connection()) return;
                    busy = false;
                    status = success ? "" : "No se pudo completar. Comprueba conexión y permisos.";
                    if (success && clearInput) {
                        // After a successful edit the saved compose draft returns; after a new
                        // post the box empties. The drafts map is then updated to match the input.
                        input.method_1852(editingAction ? composeDraft : "");
                        reply = "";
                        editing = "";
                        composeDraft = "";
                        if (input.method_1882().isEmpty()) drafts.remove(channel); else drafts.put(channel, input.method_1882());
                        // A new post leaves history mode and resets scrolling so the newest
                        // messages show.
                        if (!editingAction) {
                            expected.leaveHistory();
                            viewport.reset();
                            layoutWidth = 0;
                        }
                    }
                    if (success) acceptedAction.run();
                });
            });
        } catch (RejectedExecutionException full) {
            busy = false;
            status = "Espera un momento.";
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        String caption = field_22785.getString() + (channels.isEmpty() ? "" : " · " + channels.get(page).name());
        graphics.method_25300(field_22793, field_22793.method_27523(caption, Math.max(1, field_22789 - 180)),
                (field_22789 - 74) / 2, 12, 0xFFFFFF);
        String heading = channels.isEmpty() ? NativeIdentity.announced() ? "Conectando con tu comunidad…"
                : "Este servidor no anunció WaveChat." : channels.get(page).name();
        if (connection != null && connection.historyActive(channel)) heading = "Historial · " + heading;
        if (field_22789 > 380) graphics.method_25303(field_22793, field_22793.method_27523(heading, field_22789 - 356), 180, 36, 0xFFFFFF);

        layout();
        int bottom = Math.max(62, field_22790 - 82);
        // Clips drawing to the message area between y 62 and bottom.
        graphics.method_44379(10, 62, field_22789 - 10, bottom);
        for (var item : viewport.visible()) {
            var row = rendered.get(item.item().id());
            if (row == null) continue;
            var message = row.message();
            int y = 62 + item.top();
            if (message.id().equals(selected)) graphics.method_25294(10, y - 1, field_22789 - 10, y + item.item().height() - 2, 0x603F6080);
            for (int i = 0; i < row.lines().size(); i++) {
                graphics.method_35720(field_22793, row.lines().get(i), 14, y,
                        i < row.quoteLines() || message.deleted() ? 0x999999 : 0xFFFFFF);
                y += field_22793.field_2000;
            }
        }
        graphics.method_44380();
        if (viewport.maximum() > 0 && bottom > 62) {
            int span = bottom - 62;
            // Makes the thumb proportional to the visible share of the content, with a minimum of
            // 8. Example: span 200 and maximum 300 give a thumb of 200*200/500 = 80. At offset 0
            // the top is 62 + 120*300/300 = 182, so an offset of 0 sits at the bottom of the
            // track.
            int thumb = Math.max(8, span * span / (span + viewport.maximum()));
            int top = 62 + (span - thumb) * (viewport.maximum() - viewport.offset()) / viewport.maximum();
            graphics.method_25294(field_22789 - 8, 62, field_22789 - 6, bottom, 0x60333333);
            graphics.method_25294(field_22789 - 8, top, field_22789 - 6, top + thumb, 0xFFBBBBBB);
        }
        // Priority of the notice text: waiting for the renderer, then status, then editing, then
        // replying.
        String notice = connection != null && connection.viewReady() && !NativeIdentity.rendererReady()
                ? "Esperando al chat del servidor…"
                : !status.isEmpty() ? status : !editing.isEmpty() ? "Editando el mensaje seleccionado"
                : !reply.isEmpty() ? "Respondiendo al mensaje seleccionado" : "";
        graphics.method_25303(field_22793, field_22793.method_27523(notice, field_22789 - 24), 12, field_22790 - 76, 0xCCCCCC);
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        // A left click on a row selects it. A right click jumps to the message it replies to,
        // asking the connection to load it when it is not in the current view.
        if (!busy && x >= 10 && x < field_22789 - 10 && y >= 62 && y < field_22790 - 82) {
            layout();
            for (var item : viewport.visible()) if (y >= 62 + item.top() && y < 62 + item.top() + item.item().height()) {
                if (button == 0) {
                    cancelEdit();
                    selected = item.item().id();
                    reply = "";
                    input.method_25365(false);
                    return true;
                }
                if (button == 1) {
                    // Relies on the layout() call above having just filled rendered for every
                    // visible item.
                    String target = rendered.get(item.item().id()).message().replyTo();
                    if (!target.isEmpty() && viewport.jumpTo(target)) {
                        cancelEdit();
                        selected = target;
                        reply = "";
                    } else if (!target.isEmpty()) {
                        String destination = channel;
                        action(c -> { c.focusMessage(destination, target); return null; }, false, () -> {
                            cancelEdit();
                            selected = target;
                            reply = "";
                            pendingFocus = target;
                            layoutWidth = 0;
                        });
                    } else status = "Este mensaje no responde a otro.";
                    return true;
                }
            }
        }
        return super.method_25402(x, y, button);
    }

    private void layout() {
        var messages = connection != null && connection.viewReady() ? connection.viewMessages(channel) : List.<NativeTimeline.Message>of();
        // Rebuilds the cache only when the width or the message list changes, but the viewport is
        // still updated on every call.
        if (layoutWidth != field_22789 || !messages.equals(shown)) {
        shown = messages;
        layoutWidth = field_22789;
        rendered.clear();
        for (var message : shown) {
            var lines = new ArrayList<class_5481>();
            int quote = 0;
            if (!message.replyTo().isEmpty()) {
                var parent = connection.message(message.replyTo());
                // The parent is quoted only when it is known and in the same channel, and the
                // quote is truncated to one line.
                String text = parent == null || !parent.channel().equals(channel) ? "↪ Respuesta fuera de la vista autorizada"
                        : "↪ " + parent.name() + ": " + (parent.deleted() ? "[mensaje borrado]" : parent.body().replace('\n', ' '));
                lines.add(class_2561.method_43470(field_22793.method_27523(text, Math.max(1, field_22789 - 36))).method_30937());
                quote = 1;
            }
            lines.addAll(field_22793.method_1728(EmojiFont.literal(message.name() + ": " +
                    (message.deleted() ? "[mensaje borrado]" : message.body())), Math.max(1, field_22789 - 36)));
            if (!message.reactions().isEmpty()) {
                var labels = new ArrayList<String>();
                new TreeMap<>(message.reactions()).forEach((emoji, count) -> labels.add(emoji + " " + count));
                lines.addAll(field_22793.method_1728(EmojiFont.literal(String.join(" · ", labels)),
                        Math.max(1, field_22789 - 36)));
            }
            rendered.put(message.id(), new Rendered(message, List.copyOf(lines), quote));
        }
        }
        // Each item is its line count times the font height, at least one line, plus 6. Example: 3
        // lines at 9 give 33. The viewport height leaves 144 for the top and bottom chrome.
        viewport.update(shown.stream().map(message -> new NativeChatViewport.Item(message.id(),
                Math.max(field_22793.field_2000, rendered.get(message.id()).lines().size() * field_22793.field_2000) + 6)).toList(),
                Math.max(0, field_22790 - 144));
        // The focus target is applied after update, so it is looked up in the new item list.
        if (!pendingFocus.isEmpty()) {
            viewport.jumpTo(pendingFocus);
            pendingFocus = "";
        }
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        if (x >= 10 && x < field_22789 - 10 && y >= 62 && y < field_22790 - 82) {
            layout();
            // One wheel notch scrolls three lines.
            viewport.scroll(vertical * field_22793.field_2000 * 3);
            return true;
        }
        return super.method_25401(x, y, horizontal, vertical);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            send();
            return true;
        }
        if (key == GLFW.GLFW_KEY_PAGE_UP || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            layout();
            // A page scroll is the viewport height minus 10, but at least one line.
            viewport.scroll((key == GLFW.GLFW_KEY_PAGE_UP ? 1 : -1) * Math.max(field_22793.field_2000, field_22790 - 154));
            return true;
        }
        // Escape first cancels an active edit or reply; only otherwise does it fall through to the
        // default handling.
        if (!busy && key == GLFW.GLFW_KEY_ESCAPE && (!editing.isEmpty() || !reply.isEmpty())) {
            cancelEdit();
            reply = "";
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
