package xyz.melvator.wavemotes.client.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import xyz.melvator.wavemotes.WaveMotes;

/** The chat of one jam room: the lines of the room being watched, and saying and naming there. */
@Environment(EnvType.CLIENT)
public final class JamChat {

    private JamChat() {}

    /** One line; {@code at} in epoch milliseconds. */
    @Environment(EnvType.CLIENT)
    public record Line(String who, String text, long at) {}

    private static final long POLL_MILLIS = 2000L;
    private static final long BACK_OFF_MILLIS = 10_000L;
    private static final int KEEP = 200;

    private static volatile String room = "";
    private static volatile List<Line> lines = List.of();
    /** Number of the newest line seen in the watched room, and of the newest one reported read. */
    private static volatile long cursor;
    private static volatile long readUpTo;
    private static volatile long nextPoll;
    private static final AtomicBoolean POLLING = new AtomicBoolean();

    /** Starts following a room; its lines replace the previous room's. */
    public static synchronized void watch(String key) {
        String next = key == null ? "" : key;
        if (next.equals(room)) return;
        room = next;
        lines = List.of();
        cursor = 0;
        readUpTo = 0;
        nextPoll = 0;
    }

    /** Asks for new lines, at most every two seconds. */
    public static void poll() {
        String watching = room;
        long now = System.currentTimeMillis();
        if (watching.isEmpty() || now < nextPoll || !POLLING.compareAndSet(false, true)) return;
        nextPoll = now + POLL_MILLIS;
        long after = cursor;
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject body = JamDirectory.answer("jam/chat?room=" + JamDirectory.encode(watching) + "&after=" + after, null);
                synchronized (JamChat.class) {
                    // Dropped when the room changed or another answer came first.
                    if (!watching.equals(room) || after != cursor) return;
                    List<Line> merged = new ArrayList<>(lines);
                    for (JsonElement e : CatalogSearch.array(body, "lines")) {
                        JsonObject o = e.getAsJsonObject();
                        merged.add(new Line(CatalogSearch.str(o, "who"), CatalogSearch.str(o, "text"), (long) CatalogSearch.number(o, "at")));
                    }
                    lines = List.copyOf(merged.subList(Math.max(0, merged.size() - KEEP), merged.size()));
                    cursor = Math.max(cursor, (long) CatalogSearch.number(body, "seq"));
                }
            } catch (Exception e) {
                nextPoll = System.currentTimeMillis() + BACK_OFF_MILLIS;
                WaveMotes.LOGGER.debug("[WaveChat] the jam chat did not answer: {}", e.toString());
            } finally {
                POLLING.set(false);
            }
        });
    }

    /** Tells the hub the lines shown so far are read; only when new ones came. */
    public static void markRead(String key) {
        long seen = cursor;
        if (key == null || !key.equals(room) || seen <= readUpTo) return;
        readUpTo = seen;
        CompletableFuture.runAsync(() -> {
            try {
                JamDirectory.answer("jam/read", "room=" + JamDirectory.encode(key) + "&seq=" + seen);
            } catch (Exception e) {
                WaveMotes.LOGGER.debug("[WaveChat] could not mark the jam chat read: {}", e.toString());
            }
        });
    }

    public static List<Line> lines() {
        return lines;
    }

    public static void say(String key, String text, Consumer<String> onError) {
        post("jam/chat", "room=" + JamDirectory.encode(key) + "&text=" + JamDirectory.encode(text), onError, () -> nextPoll = 0);
    }

    /** Names a room; the room being played in takes the name at once. */
    public static void name(String key, String name, Consumer<String> onError) {
        String clean = name == null ? "" : name.strip();
        post("jam/name", "room=" + JamDirectory.encode(key) + "&name=" + JamDirectory.encode(clean), onError, () -> {
            if (key.equals(JamPresence.room())) JamPresence.nameIs(clean);
            JamDirectory.reload();
        });
    }

    private static void post(String path, String form, Consumer<String> onError, Runnable done) {
        CompletableFuture.runAsync(() -> {
            try {
                JamDirectory.answer(path, form);
                done.run();
            } catch (Exception e) {
                String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                class_310.method_1551().execute(() -> onError.accept(why));
            }
        });
    }
}
