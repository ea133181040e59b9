/*
 * Keeps a list of uniquely identified lines with fixed pixel heights, plus a scroll offset counted
 * in pixels up from the bottom, where zero means the view follows the newest content. update swaps
 * in a new list and, when scrolled back, keeps the same line at the same screen position. scroll
 * and jumpTo move the offset within 0..maximum(), and visible returns the lines that intersect the
 * viewport, each with its top relative to it.
 */
package xyz.melvator.wavemotes.client.chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Pixel-height viewport that preserves a bottom-anchored or historical reading position. */
@Environment(EnvType.CLIENT)
public final class NativeChatViewport {
    @Environment(EnvType.CLIENT)
/** Native chat line with its rendered height. */
public record Item(String id, int height) {}

    @Environment(EnvType.CLIENT)
/** Positioned native chat line used by the renderer. */
public record Visible(Item item, int top) {}

private List<Item> items = List.of();
    private int height;
    private int total;
    /**
     * Pixels scrolled back from the bottom; contentTop() turns this into the content pixel shown
     * at the viewport's top edge.
     */
    private int offset;

    public void reset() { items = List.of(); height = 0; offset = 0; total = 0; }
    public int offset() { return offset; }
    public int maximum() { return Math.max(0, total - height); }
    private int contentTop() { return Math.max(0, total - height - offset); }

    public void update(List<Item> next, int viewportHeight) {
        String anchor = ""; int within = 0; boolean following = offset == 0;
        // Records which line sits at the top edge and how far into it. For example, heights
        // 10,20,30 with viewport 25 and offset 10 give contentTop 25, so the anchor is the second
        // line and within is 15.
        if (!following) { int at = 0, top = contentTop(); for (Item item : items) { if (at + item.height() > top) { anchor = item.id(); within = top - at; break; } at += item.height(); } }
        int nextTotal = 0; var ids = new HashSet<String>();
        // Validation runs before any field changes, so a rejected list leaves the previous state
        // intact.
        if (next.size() > 100) throw new IllegalArgumentException("viewport message limit");
        for (Item item : next) if (item.id() == null || item.id().isEmpty() || !ids.add(item.id()) || item.height() < 1 || item.height() > 200_000) throw new IllegalArgumentException("invalid viewport item"); else nextTotal += item.height();
        items = List.copyOf(next); height = Math.max(0, viewportHeight); total = nextTotal;
        // Re-derives the offset from the anchor's new position. Appending a 40-pixel line to the
        // example gives total 100 and offset 100-25-10-15 = 50, so contentTop stays 25. If the
        // anchor vanished, the old offset is only clamped.
        if (!following) { int at = 0; for (Item item : items) { if (item.id().equals(anchor)) { offset = total - height - at - Math.min(within, item.height() - 1); break; } at += item.height(); } offset = Math.max(0, Math.min(maximum(), offset)); }
        else offset = 0;
    }

    public void scroll(double pixels) { if (!Double.isFinite(pixels)) return; offset = (int) Math.max(0, Math.min(maximum(), offset + pixels)); }
    public boolean jumpTo(String id) { int at = 0; for (Item item : items) { if (item.id().equals(id)) { offset = Math.max(0, Math.min(maximum(), total - height - at)); return true; } at += item.height(); } return false; }

    public List<Visible> visible() {
        var shown = new ArrayList<Visible>(); int at = -contentTop();
        for (Item item : items) { if (at + item.height() > 0 && at < height) shown.add(new Visible(item, at)); at += item.height(); }
        return List.copyOf(shown);
    }
}
