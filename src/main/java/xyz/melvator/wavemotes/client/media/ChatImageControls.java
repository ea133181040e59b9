package xyz.melvator.wavemotes.client.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_303;

import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * Resizes or hides images shown in chat, and remembers the choice.
 */
@Environment(EnvType.CLIENT)
public final class ChatImageControls {
    private ChatImageControls() {}

    /**
     * Identifies an image by the time its chat line was added and its media id.
     */
    @Environment(EnvType.CLIENT)
    private record Key(int addedTime, String id) {}

    /**
     * What an image should end up as. Zero by zero hides it.
     */
    @Environment(EnvType.CLIENT)
    public record Size(int width, int height) {
        /**
         * Any side at zero or below counts as hidden.
         */
        public boolean hidden() { return width <= 0 || height <= 0; }
    }

    /**
     * Overrides made this session, applied again when the chat lines are rebuilt.
     */
    private static final Map<Key, Size> OVERRIDES = new HashMap<>();

    /**
     * Stored in place of a size for a hidden image.
     */
    private static final String HIDDEN = "hidden";

    /**
     * Resizes the image of the clicked chat line by {@code factor}.
     *
     * @return whether a marker was found
     */
    public static boolean resize(List<class_303.class_7590> lines, int clickedIndex, double factor, int lineHeight) {
        if (clickedIndex < 0 || clickedIndex >= lines.size()) return false;
        class_303.class_7590 clicked = lines.get(clickedIndex);
        ChatMedia.Marker marker = ChatMedia.markerOf(clicked.comp_896());
        if (marker == null) return false;

        // Width is at least 8 and height at least one line; a 100x60 marker with factor 1.5
        // becomes 150x90.
        int width = Math.max(8, (int) Math.round(marker.width() * factor));
        int height = Math.max(Math.max(1, lineHeight), (int) Math.round(marker.height() * factor));
        Key key = new Key(clicked.comp_895(), marker.id());
        Size size = new Size(width, height);
        OVERRIDES.put(key, size);
        // Persisted by media id alone, so a later session sizes every message showing that id
        // alike.
        persist(marker.id(), width + "x" + height);
        apply(lines, key, size, lineHeight);
        return true;
    }

    public static boolean hide(List<class_303.class_7590> lines, int clickedIndex, int lineHeight) {
        if (clickedIndex < 0 || clickedIndex >= lines.size()) return false;
        class_303.class_7590 clicked = lines.get(clickedIndex);
        ChatMedia.Marker marker = ChatMedia.markerOf(clicked.comp_896());
        if (marker == null) return false;

        Key key = new Key(clicked.comp_895(), marker.id());
        Size hidden = new Size(0, 0);
        OVERRIDES.put(key, hidden);
        persist(marker.id(), HIDDEN);
        apply(lines, key, hidden, lineHeight);
        return true;
    }

    /**
     * The size an image is shown at: the persisted override if there is a valid one, else the default.
     */
    public static Size preferredSize(String id, int defaultWidth, int defaultHeight) {
        String raw;
        try {
            raw = WaveMotesConfig.get().mediaImageOverrides.get(id);
        } catch (Throwable noGameEnvironment) {
            return new Size(defaultWidth, defaultHeight);
        }
        if (HIDDEN.equals(raw)) return new Size(0, 0);
        if (raw != null) {
            // "120x80" gives 120 and 80; with no 'x' the substring throws and the default is used.
            int split = raw.indexOf('x');
            try {
                int width = Integer.parseInt(raw.substring(0, split));
                int height = Integer.parseInt(raw.substring(split + 1));
                if (width > 0 && height > 0) return new Size(width, height);
            } catch (RuntimeException ignored) {}
        }
        return new Size(defaultWidth, defaultHeight);
    }

    /**
     * Forgets every stored size and hide, persisted and from this session.
     *
     * @return how many were persisted
     */
    public static int resetAll() {
        WaveMotesConfig cfg = WaveMotesConfig.get();
        int count = cfg.mediaImageOverrides.size();
        // The config is saved after clearing, so hides and sizes stay gone after a restart.
        cfg.mediaImageOverrides.clear();
        cfg.save();
        OVERRIDES.clear();
        return count;
    }

    /**
     * Re-applies every size remembered this session.
     */
    public static void reapply(List<class_303.class_7590> lines, int lineHeight) {
        for (Map.Entry<Key, Size> entry : List.copyOf(OVERRIDES.entrySet())) {
            apply(lines, entry.getKey(), entry.getValue(), lineHeight);
        }
    }

    /**
     * Replaces the marker lines of one image with ones of the given size, or drops them when the
     * size is {@code 0x0}.
     */
    private static void apply(List<class_303.class_7590> lines, Key key, Size size, int lineHeight) {
        List<Integer> found = new ArrayList<>();
        class_303.class_7590 template = null;
        for (int i = 0; i < lines.size(); i++) {
            class_303.class_7590 line = lines.get(i);
            if (line.comp_895() != key.addedTime()) continue;
            ChatMedia.Marker marker = ChatMedia.markerOf(line.comp_896());
            if (marker == null || !marker.id().equals(key.id())) continue;
            found.add(i);
            if (template == null) template = line;
        }
        if (found.isEmpty() || template == null) return;

        int insertAt = found.get(0);
        // The end-of-entry flag survives if any removed line carried it.
        boolean endOfEntry = found.stream().anyMatch(index -> lines.get(index).comp_898());
        // back to front, so the indices held stay valid
        for (int i = found.size() - 1; i >= 0; i--) {
            // The cast picks remove by index rather than remove by value.
            lines.remove((int) found.get(i));
        }
        // A hidden image keeps its lines removed and gets none back.
        if (size.width() <= 0 || size.height() <= 0) return;

        // one marker line per chat line the image covers
        int count = Math.max(1, (size.height() + Math.max(1, lineHeight) - 1) / Math.max(1, lineHeight));
        List<class_303.class_7590> replacement = new ArrayList<>(count);
        // Listed from index count-1 down to 0, and only index count-1 takes the end-of-entry flag.
        for (int line = count - 1; line >= 0; line--) {
            replacement.add(new class_303.class_7590(key.addedTime(),
                    ChatMedia.markerLine(key.id(), size.width(), size.height(), line, count),
                    template.comp_897(), endOfEntry && line == count - 1));
        }
        lines.addAll(insertAt, replacement);
    }

    private static void persist(String id, String value) {
        // Any failure is swallowed, so the size still applies for this session.
        try {
            WaveMotesConfig cfg = WaveMotesConfig.get();
            cfg.mediaImageOverrides.put(id, value);
            cfg.save();
        } catch (Throwable noGameEnvironment) {
            // the session still remembers
        }
    }
}
