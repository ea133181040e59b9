/*
 * Paints chat from ChatTimeline.LIVE instead of the chat component's own message list. When the
 * timeline revision or the scaled chat width changes, render rewraps every entry into soft rows,
 * writes them into the chat component through ChatComponentAccessor, and keeps two lists
 * index-parallel to those rows: owners (the entry behind each row) and rowStyles (how each row is
 * indented, scaled and drawn). The position lookups, jump, anchorScroll and styleAt all index
 * those lists, so they reflect the last rebuild. Each focused frame also refills reactionHits,
 * which clickReaction tests against a mouse click.
 */
package xyz.melvator.wavemotes.client.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1659;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_3532;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import xyz.melvator.wavemotes.client.EmojiFont;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.media.AnimatedEmotes;
import xyz.melvator.wavemotes.client.media.ChatImageControls;
import xyz.melvator.wavemotes.client.media.ChatMedia;
import xyz.melvator.wavemotes.client.media.ChatMediaRenderer;
import xyz.melvator.wavemotes.client.media.MediaStore;
import xyz.melvator.wavemotes.client.mixin.ChatComponentAccessor;
import xyz.melvator.wavemotes.client.reply.ChatReply;
import xyz.melvator.wavemotes.client.reply.ChatRich;

@Environment(EnvType.CLIENT)
public final class MinecraftChatRenderer {
    private MinecraftChatRenderer() {}

    /**
     * Timeline revision the rows were last built from; -1 never matches a real revision, so the
     * first render always rebuilds.
     */
    private static long revision = -1L;
    /**
     * Scaled chat width the rows were wrapped to; a change forces a rewrap even when the timeline
     * is unchanged.
     */
    private static int width = -1;
    /**
     * Entry owning each trimmed row, same index as the chat component's trimmed list; several rows
     * of one entry repeat the same reference.
     */
    private static List<ChatTimeline.Entry> owners = List.of();
    /**
     * Entry that was at the scroll position before a timeline change; the next rebuild scrolls
     * back to its row, then clears it.
     */
    private static ChatTimeline.Entry anchor;

    @Environment(EnvType.CLIENT)
    private record RowStyle(boolean quote, boolean reply, boolean reaction, List<String> keys) {
        RowStyle(boolean quote, boolean reply, boolean reaction) {
            this(quote, reply, reaction, List.of());
        }
    }

    /**
     * Style of each trimmed row, index-parallel to owners.
     */
    private static List<RowStyle> rowStyles = List.of();

    @Environment(EnvType.CLIENT)
    private record ReactionHit(double x, double y, double w, double h, String id, String emoji) {}

    /**
     * Cleared at the start of every render and refilled only while chat is focused, so clicks test
     * what the last frame drew.
     */
    private static final List<ReactionHit> reactionHits = new ArrayList<>();

    /**
     * Entry whose rows get a translucent white overlay while chat is focused.
     */
    private static ChatTimeline.Entry highlighted;

    /**
     * Entry to bring into view on the next render; consumed there.
     */
    private static ChatTimeline.Entry revealing;

    /**
     * The first hit in list order that contains the point wins and sends the reaction; false lets
     * the caller handle the click itself when nothing matched or the custom chat is inactive.
     */
    public static boolean clickReaction(double mx, double my) {
        if (!active()) return false;
        for (ReactionHit hit : reactionHits) {
            if (mx >= hit.x() && mx < hit.x() + hit.w() && my >= hit.y() && my < hit.y() + hit.h()) {
                ChatSync.react(hit.id(), hit.emoji());
                return true;
            }
        }
        return false;
    }

    /**
     * Ease-out cubic over 240 ms: at 120 ms k is 0.5 and the result is 1 - 0.125 = 0.875. A start
     * of 0 means no animation, so fully shown.
     */
    public static float entrance(long startNanos, long nowNanos) {
        if (startNanos == 0L) return 1f;
        float k = Math.max(0f, Math.min(1f, (nowNanos - startNanos) / 240_000_000f));
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    /**
     * Copies the characters in [from, to) of the plain string, keeping each segment's style. The
     * offset counts characters of segments already visited; e.g. segments "ab" and "cde" with from
     * 1, to 4 yield "b" then "cd". Returning an empty Optional lets the visit reach every segment.
     */
    private static class_2561 slice(class_2561 component, int from, int to) {
        class_5250 out = class_2561.method_43473();
        int[] offset = {0};
        component.method_27658((style, text) -> {
            int start = Math.max(0, from - offset[0]);
            int end = Math.min(text.length(), to - offset[0]);
            if (end > start) out.method_10852(class_2561.method_43470(text.substring(start, end)).method_27696(style));
            offset[0] += text.length();
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    /**
     * Only records when scrolled away from the bottom (scroll 0) and no anchor is already pending,
     * so the first anchor of a burst of changes is the one restored.
     */
    public static void anchorScroll() {
        ChatComponentAccessor chat = (ChatComponentAccessor) class_310.method_1551().field_1705.method_1743();
        int scroll = chat.wavemotes$scrollbarPos();
        if (scroll > 0 && scroll < owners.size() && anchor == null) anchor = owners.get(scroll);
    }

    /**
     * Uses the entry's first row index; since rows are stored bottom-to-top that is its last soft
     * line, which ends up at the bottom of the view. The position is not clamped here.
     */
    public static boolean jump(String id) {
        ChatTimeline.Entry entry = ChatTimeline.LIVE.find(id);
        if (entry == null) return false;
        int row = owners.indexOf(entry);
        if (row < 0) return false;
        ((ChatComponentAccessor) class_310.method_1551().field_1705.method_1743()).wavemotes$setScrollbarPos(row);
        return true;
    }

    /**
     * Any non-entry argument, including null, clears the highlight.
     */
    public static void highlight(Object entry) {
        highlighted = entry instanceof ChatTimeline.Entry e ? e : null;
    }

    /**
     * Maps screen to chat coordinates and then to a trimmed row; out-of-range rows give null.
     */
    public static ChatTimeline.Entry entryAt(double screenX, double screenY) {
        ChatComponentAccessor chat = (ChatComponentAccessor) class_310.method_1551().field_1705.method_1743();
        int i = chat.wavemotes$getMessageLineIndexAt(chat.wavemotes$screenToChatX(screenX), chat.wavemotes$screenToChatY(screenY));
        return i >= 0 && i < owners.size() ? owners.get(i) : null;
    }

    /**
     * Any non-entry argument clears the pending reveal.
     */
    public static void reveal(Object entry) {
        revealing = entry instanceof ChatTimeline.Entry e ? e : null;
    }

    /**
     * Row indices grow upward from the bottom of the view, and scroll is the index shown at the
     * bottom. An entry taller than the view shows its lowest row at the bottom; otherwise scroll
     * moves just enough to fit. E.g. visible 10, rows 50, scroll 0, rows 14..16: scroll becomes 16
     * - 10 + 1 = 7. The result is kept within 0..rows - visible.
     */
    public static int scrollToShow(int scroll, int visible, int lowest, int newest, int rows) {
        if (newest - lowest + 1 >= visible) return Math.max(0, Math.min(lowest, Math.max(0, rows - visible)));
        if (lowest < scroll) scroll = lowest;
        else if (newest >= scroll + visible) scroll = newest - visible + 1;
        return Math.max(0, Math.min(scroll, Math.max(0, rows - visible)));
    }

    /**
     * The custom chat is in effect only when both the config switch and the chat scope agree.
     */
    public static boolean active() {
        return WaveMotesConfig.get().ownChatEnabled && WaveChatScope.active();
    }

    /**
     * Forces a rebuild on the next render without waiting for a timeline revision change.
     */
    public static void invalidate() {
        revision = -1L;
    }

    public static String messageAt(double screenX, double screenY) {
        ChatComponentAccessor chat = (ChatComponentAccessor) class_310.method_1551().field_1705.method_1743();
        int i = chat.wavemotes$getMessageLineIndexAt(chat.wavemotes$screenToChatX(screenX), chat.wavemotes$screenToChatY(screenY));
        // Returns null off any row, but the raw text of the whole entry when on one of its rows.
        return i >= 0 && i < owners.size() ? owners.get(i).raw.getString() : null;
    }

    public static boolean privateAt(double screenX, double screenY) {
        ChatComponentAccessor chat = (ChatComponentAccessor) class_310.method_1551().field_1705.method_1743();
        int i = chat.wavemotes$getMessageLineIndexAt(chat.wavemotes$screenToChatX(screenX), chat.wavemotes$screenToChatY(screenY));
        // False for any point off the rows.
        return i >= 0 && i < owners.size() && owners.get(i).privateMessage();
    }

    public static String idAt(double screenX, double screenY) {
        ChatComponentAccessor chat = (ChatComponentAccessor) class_310.method_1551().field_1705.method_1743();
        int i = chat.wavemotes$getMessageLineIndexAt(chat.wavemotes$screenToChatX(screenX), chat.wavemotes$screenToChatY(screenY));
        // Returns an empty string, not null, off the rows.
        return i >= 0 && i < owners.size() ? owners.get(i).id : "";
    }

    public static class_2583 styleAt(double screenX, double screenY) {
        class_310 mc = class_310.method_1551();
        ChatComponentAccessor chat = (ChatComponentAccessor) mc.field_1705.method_1743();
        double x = chat.wavemotes$screenToChatX(screenX);
        int i = chat.wavemotes$getMessageLineIndexAt(x, chat.wavemotes$screenToChatY(screenY));
        // Bounds both lists, since rowStyles and the trimmed list are only in step after a
        // rebuild.
        if (i < 0 || i >= rowStyles.size() || i >= chat.wavemotes$trimmedMessages().size()) return null;
        RowStyle rs = rowStyles.get(i);
        // Indents must match those used when drawing: 9 for a quote row, 7 for other reply rows.
        int bar = rs.reply() ? (rs.quote() ? 9 : 7) : 0;
        if (x < bar) return null;
        double scale = rs.quote() ? 0.78 : 1.0;
        // Undoes the indent and the quote scale before asking the font for the style; e.g. a quote
        // row at chat x 48 looks up text x (48 - 9) / 0.78 = 50.
        return mc.field_1772.method_27527().method_30876(
                chat.wavemotes$trimmedMessages().get(i).comp_896(), (int) ((x - bar) / scale));
    }

    public static void render(class_332 g, int tick, int mouseX, int mouseY, boolean chatFocused) {
        class_310 mc = class_310.method_1551();
        // Returns without drawing when the option read through method_42539 equals
        // class_1659.field_7536.
        if (mc.field_1690.method_42539().method_41753() == class_1659.field_7536) return;
        class_338 gui = mc.field_1705.method_1743();
        ChatComponentAccessor chat = (ChatComponentAccessor) gui;
        double scale = gui.method_1814();
        // Width in unscaled chat units, at least 1 so wrap widths stay positive.
        int cw = Math.max(1, class_3532.method_15357(gui.method_1811() / scale));
        // rebuild the wrapped rows when the timeline changed or the chat width changed
        if (revision != ChatTimeline.LIVE.revision() || width != cw) {
            List<class_303.class_7590> rows = new ArrayList<>();
            List<ChatTimeline.Entry> rowOwners = new ArrayList<>();
            List<RowStyle> styles = new ArrayList<>();
            List<class_303> allLines = new ArrayList<>();
            for (ChatTimeline.Entry entry : ChatTimeline.LIVE.entries()) {
                class_2561 component = entry.visible();
                class_303 raw = entry.message;
                allLines.add(raw);
                // the first paragraph is a quote only for a real reply, not for a message that merely starts with '↪'
                String text = component.getString();
                // Only the first line of the visible text can carry the reply header.
                int eol = text.indexOf('\n');
                boolean replyHeader = eol >= 0 && text.substring(0, eol).contains("\u21AA ")
                        && (!entry.replyTo.isEmpty()
                        || ChatReply.wireBodyOf(entry.raw.getString()).startsWith("\u21AA "));
                List<class_5481> soft = new ArrayList<>();
                List<RowStyle> rs = new ArrayList<>();
                int pos = 0;
                int paragraph = 0;
                // Splits the text at each newline; the loop condition lets a trailing newline or
                // empty text still yield one last, possibly empty, paragraph.
                while (pos <= text.length()) {
                    int newline = text.indexOf('\n', pos);
                    if (newline < 0) newline = text.length();
                    boolean isQuote = replyHeader && paragraph == 0;
                    // The last paragraph becomes the reaction row only when the entry has
                    // reactions and it isn't also the first paragraph.
                    boolean isReaction = !entry.reactionKeys().isEmpty() && pos > 0 && newline == text.length();
                    class_2561 segment = slice(component, pos, newline);
                    // Quote rows indent 9, other rows of a reply 7, plain messages 0.
                    int bar = replyHeader && !isQuote ? 7 : isQuote ? 9 : 0;
                    if (isReaction) {
                        // reaction chips are packed greedily into rows that fit the chat width
                        List<String> rowEmojis = new ArrayList<>();
                        int x = 0;
                        for (var emoji : entry.reactionKeys()) {
                            var e = Map.entry(emoji, entry.reactions.getOrDefault(emoji, 0));
                            // Chip width plus the 3-unit gap that render also advances by, so
                            // chips that fit here fit when drawn.
                            int w = reactionWidth(mc.field_1772, e.getKey(), e.getValue()) + 3;
                            // A chip too wide for an empty row still goes into that row rather
                            // than looping.
                            if (!rowEmojis.isEmpty() && x + w > cw - bar) {
                                addReactionRow(soft, rs, rowEmojis, replyHeader);
                                rowEmojis = new ArrayList<>();
                                x = 0;
                            }
                            rowEmojis.add(e.getKey());
                            x += w;
                        }
                        if (!rowEmojis.isEmpty()) addReactionRow(soft, rs, rowEmojis, replyHeader);
                    } else
                        for (class_5481 wrapped : mc.field_1772.method_1728(segment, Math.max(1, (int) ((cw - bar) / (isQuote ? 0.78f : 1f)))))
                            { soft.add(wrapped); rs.add(new RowStyle(isQuote, replyHeader, false)); }
                    if (newline == text.length()) break;
                    pos = newline + 1;
                    paragraph++;
                }
                // Minecraft paints trimmed lines bottom-to-top
                for (int k = soft.size() - 1; k >= 0; k--) {
                    rows.add(new class_303.class_7590(
                            raw.comp_892(), soft.get(k), raw.comp_894(), k == soft.size() - 1));
                    rowOwners.add(entry);
                    styles.add(rs.get(k));
                }
            }
            // Both chat lists are replaced outright, so the component holds exactly the timeline's
            // content.
            chat.wavemotes$allMessages().clear();
            chat.wavemotes$allMessages().addAll(allLines);
            chat.wavemotes$trimmedMessages().clear();
            chat.wavemotes$trimmedMessages().addAll(rows);
            // Immutable copies; owners and rowStyles stay index-parallel to rows.
            owners = List.copyOf(rowOwners);
            rowStyles = List.copyOf(styles);
            if (anchor != null) {
                int a = owners.indexOf(anchor);
                // the anchored entry may have been replaced; look it up again by id. rowOwners, unlike
                // the immutable copy, answers -1 for the null of an entry that left the timeline.
                if (a < 0 && !anchor.id.isEmpty()) a = rowOwners.indexOf(ChatTimeline.LIVE.find(anchor.id));
                if (a >= 0) chat.wavemotes$setScrollbarPos(a);
                anchor = null;
            }
            width = cw;
            revision = ChatTimeline.LIVE.revision();
            // Clamps the scroll (including an anchor restore) so the view never runs past the
            // oldest row; gui.method_1813() is the visible row count.
            chat.wavemotes$setScrollbarPos(Math.min(chat.wavemotes$scrollbarPos(),
                    Math.max(0, rows.size() - gui.method_1813())));
            // Image controls are tied to row positions, so they are re-laid after every rebuild.
            ChatImageControls.reapply(chat.wavemotes$trimmedMessages(), chat.wavemotes$getLineHeight());
        }
        if (revealing != null) {
            // First and last row of the entry span its soft lines, since they are stored
            // contiguously.
            int lo = owners.indexOf(revealing);
            int hi = owners.lastIndexOf(revealing);
            if (lo >= 0) chat.wavemotes$setScrollbarPos(
                    scrollToShow(chat.wavemotes$scrollbarPos(), gui.method_1813(), lo, hi, owners.size()));
            revealing = null;
        }
        // Hits from the previous frame are dropped before anything is drawn.
        reactionHits.clear();
        MediaStore.pumpUploads();
        List<class_303.class_7590> lines = chat.wavemotes$trimmedMessages();
        int lineHeight = chat.wavemotes$getLineHeight();
        // Vertical text offset within a row from the option read by method_42546: value 0 gives
        // -8, value 1 gives round(-16 + 4) = -12.
        int timeOffset = (int) Math.round(-8.0 * (mc.field_1690.method_42546().method_41753() + 1.0) + 4.0
                * mc.field_1690.method_42546().method_41753());
        // Bottom edge of the lowest row in scaled units; row k is drawn lineHeight * k above it.
        int baseY = class_3532.method_15357((g.method_51443() - 40) / scale);
        // Text opacity never drops below 0.1 of the option's range.
        double opacity = mc.field_1690.method_42542().method_41753() * 0.9 + 0.1;
        double backgroundOpacity = mc.field_1690.method_42550().method_41753();
        // Push, scale and shift by 4 to the right; the finally at the end pops so the matrix stack
        // stays balanced if drawing throws.
        g.method_51448().method_22903();
        g.method_51448().method_22905((float) scale, (float) scale, 1.0f);
        g.method_51448().method_46416(4.0f, 0.0f, 50.0f);
        try {
            // All backgrounds are painted before any text, so no later fill covers text already
            // drawn.
            for (int row = 0; row < gui.method_1813(); ++row) {
                int index = row + chat.wavemotes$scrollbarPos();
                if (index >= lines.size()) break;
                int age = tick - lines.get(index).comp_895();
                // Unfocused chat hides rows 200 ticks old or more, matching where fade reaches
                // zero.
                if (!chatFocused && age >= 200) continue;
                double visibility = chatFocused ? 1.0 : fade(age);
                int background = (int) (255.0 * backgroundOpacity * visibility);
                if ((int) (255.0 * opacity * visibility) <= 3) continue;
                int y = baseY - row * lineHeight;
                g.method_25294(-4, y - lineHeight, class_3532.method_15384(gui.method_1811() / scale) + 8, y,
                        background << 24);
                // The overlay covers every row of the highlighted entry, because owners repeats
                // the entry for each of its rows.
                if (chatFocused && highlighted != null && owners.get(index) == highlighted)
                    g.method_25294(-4, y - lineHeight, class_3532.method_15384(gui.method_1811() / scale) + 8, y,
                            0x22FFFFFF);
            }
            for (int row = 0; row < gui.method_1813(); ++row) {
                int index = row + chat.wavemotes$scrollbarPos();
                if (index >= lines.size()) break;
                class_303.class_7590 line = lines.get(index);
                int age = tick - line.comp_895();
                if (!chatFocused && age >= 200) continue;
                double visibility = chatFocused ? 1.0 : fade(age);
                int textOpacity = (int) (255.0 * opacity * visibility);
                if (textOpacity <= 3) continue;
                int y = baseY - row * lineHeight;
                if (line.comp_897() != null) {
                    // Two-unit strip left of the text in comp_899's colour with the row's text
                    // alpha.
                    g.method_25294(-4, y - lineHeight, -2, y,
                            textOpacity << 24 | line.comp_897().comp_899());
                    int hoverIndex = chat.wavemotes$getMessageLineIndexAt(
                            chat.wavemotes$screenToChatX(mouseX), chat.wavemotes$screenToChatY(mouseY));
                    // The icon is drawn only for the row under the mouse and only while focused.
                    if (chatFocused && index == hoverIndex && line.comp_897().comp_900() != null) {
                        line.comp_897().comp_900().method_44712(g,
                                mc.field_1772.method_30880(line.comp_896()) + 4,
                                y + timeOffset + 9 - line.comp_897().comp_900().field_39767);
                    }
                }
                // Drawing uses the masked sequence, while the hit and media scans below also read
                // the stored one.
                class_5481 sequence = ChatRich.mask(line.comp_896());
                RowStyle rs = rowStyles.get(index);
                ChatTimeline.Entry owner = owners.get(index);
                int xOffset = rs.reply() ? (rs.quote() ? 9 : 7) : 0;
                if (rs.reply()) g.method_25294(1, y - lineHeight, 3, y,
                        textOpacity << 24 | 0x686868); // quote-bar / spine colour
                // Reaction rows animate from the last reaction change, other rows from when the
                // entry was introduced.
                float pulse = entrance(rs.reaction() ? owner.reactionsChangedAt : owner.introducedAt, System.nanoTime());
                float qs = rs.quote() ? 0.78f : 1f;
                // Reaction rows fade in from 35% to full text alpha as the pulse goes from 0 to 1.
                int rowAlpha = rs.reaction() ? (int) (textOpacity * (0.35f + 0.65f * pulse)) : textOpacity;
                int argb = rowAlpha << 24 | (rs.quote() ? 0xAAAAAA : 0xFFFFFF);
                if (rs.reaction()) {
                    int x = xOffset;
                    int top = y - lineHeight;
                    // Chips are drawn from the stored keys, while counts come live from the entry,
                    // so a count change shows without a rewrap.
                    for (String emoji : rs.keys()) {
                        int count = owner.reactions.getOrDefault(emoji, 0);
                        class_5481 icon = reactionIcon(emoji);
                        // A key with no count shows "+" instead of a number.
                        String countLabel = count > 0 ? Integer.toString(count) : "+";
                        int iconWidth = class_3532.method_15386(mc.field_1772.method_30880(icon) * 0.55f);
                        int w = reactionWidth(mc.field_1772, emoji, count);
                        // The chip is compared in screen pixels: the 4-unit shift and the chat
                        // scale are applied to its bounds.
                        boolean hover = chatFocused && mouseX >= (x + 4) * scale && mouseX < (x + 4 + w) * scale
                                && mouseY >= top * scale && mouseY < y * scale;
                        boolean own = owner.ownReactions.contains(emoji);
                        int a = (int) (textOpacity * (0.55f + 0.45f * pulse));
                        // Hover tints stronger than an own reaction, and own reactions also get a
                        // thin grey underline.
                        if (hover || own) g.method_25294(x, top, x + w, y, ((int) ((hover ? 28 : 18) * visibility) << 24) | 0xFFFFFF);
                        if (own) g.method_25294(x + 2, y - 1, x + w - 2, y, (a << 24) | 0x999999);
                        g.method_51448().method_22903();
                        try {
                            g.method_51448().method_46416(x + 2, top + lineHeight / 2f - 2.75f, 0);
                            g.method_51448().method_22905(0.55f, 0.55f, 1);
                            // A negative result means AnimatedEmotes drew nothing, so the icon is
                            // drawn as plain text.
                            if (AnimatedEmotes.drawIntroduced(g, mc.field_1772, icon, 0, 0, a << 24 | 0xFFFFFF, pulse) < 0)
                                g.method_35720(mc.field_1772, icon, 0, 0, a << 24 | 0xFFFFFF);
                        } finally {
                            g.method_51448().method_22909();
                        }
                        g.method_51448().method_22903();
                        try {
                            g.method_51448().method_46416(x + 3 + iconWidth, top + 2, 0);
                            g.method_51448().method_22905(0.8f, 0.8f, 1);
                            g.method_35720(mc.field_1772, class_2561.method_43470(countLabel).method_30937(), 0, 0,
                                    (a << 24) | (own ? 0xEEEEEE : 0xAAAAAA));
                        } finally {
                            g.method_51448().method_22909();
                        }
                        if (chatFocused && !owner.id.isEmpty())
                            reactionHits.add(new ReactionHit((x + 3) * scale, top * scale, (w + 2) * scale,
                                    lineHeight * scale, owner.id, emoji));
                        x += w + 3;
                    }
                } else {
                    // Private messages, quotes and entries without an id get no glyph hits, since
                    // a reaction needs an id to send.
                    if (chatFocused && !owner.id.isEmpty() && !owner.privateMessage() && !rs.quote()) {
                        // private-use glyphs in the message can be clicked to react with them
                        int[] codepointX = {xOffset};
                        int hitY = y + timeOffset;
                        line.comp_896().accept((index2, style2, codepoint) -> {
                            // Advance is measured per codepoint with the plain font, so hit
                            // positions follow the unscaled text.
                            int advance = mc.field_1772.method_1727(new String(Character.toChars(codepoint)));
                            if (Character.getType(codepoint) == Character.PRIVATE_USE)
                                reactionHits.add(new ReactionHit((codepointX[0] + 4) * scale, hitY * scale,
                                        advance * scale, Math.max(9, lineHeight) * scale, owner.id,
                                        new String(Character.toChars(codepoint))));
                            codepointX[0] += advance;
                            return true;
                        });
                    }
                    ChatMedia.Marker media = ChatMedia.markerOf(sequence);
                    // A row carrying a media marker draws the media instead of its text, and only
                    // when chat media is enabled.
                    if (media != null && WaveMotesConfig.get().chatMediaEnabled) {
                        ChatMediaRenderer.draw(g, media, xOffset, y - lineHeight, lineHeight, textOpacity / 255f);
                        continue;
                    }
                    g.method_51448().method_22903();
                    try {
                        // Always 1 here, since reaction rows take the other branch; text only
                        // grows with the quote scale.
                        float em = rs.reaction() ? 0.9f + 0.1f * pulse : 1f;
                        g.method_51448().method_46416(xOffset, y + timeOffset + (rs.quote() ? 1 : 0), 0);
                        g.method_51448().method_22905(qs * em, qs * em, 1);
                        if (AnimatedEmotes.drawIntroduced(g, mc.field_1772, sequence, 0, 0, argb, pulse) < 0)
                            g.method_35720(mc.field_1772, sequence, 0, 0, argb);
                    } finally {
                        g.method_51448().method_22909();
                    }
                }
            }
            // When the value from method_44714().method_44944() is positive, a line with that
            // count is drawn just below the lowest row.
            long queued = mc.method_44714().method_44944();
            if (queued > 0) {
                g.method_25294(-2, baseY, cw + 4, baseY + 9, (int) (255.0 * backgroundOpacity) << 24);
                g.method_27535(mc.field_1772, class_2561.method_43469("chat.queue", queued), 0, baseY + 1,
                        (int) (255.0 * opacity) << 24 | 0xFFFFFF);
            }
            int visibleRows = Math.min(lines.size(), gui.method_1813());
            // Requiring more lines than visible rows avoids dividing by zero below.
            if (chatFocused && lines.size() > visibleRows && visibleRows > 0) {
                double viewHeight = visibleRows * lineHeight;
                // Handle length is the visible fraction of the view, at least 4; e.g. 10 rows of 9
                // over 40 lines gives 90 * 10 / 40 = 22.5.
                double handle = Math.max(4.0, viewHeight * visibleRows / lines.size());
                double slide = viewHeight - handle;
                // Scroll 0 puts the handle at the bottom and the maximum scroll at the top; with
                // the numbers above, scroll 15 of 30 lifts it 67.5 / 2 = 33.75.
                double handleY = baseY - slide * chat.wavemotes$scrollbarPos() / (lines.size() - visibleRows);
                int left = cw + 3;
                g.method_25294(left, baseY - (int) viewHeight, left + 2, baseY, 0x60555555);
                g.method_25294(left, (int) Math.floor(handleY - handle), left + 2,
                        (int) Math.ceil(handleY), 0xA0AAAAAA);
            }
        } finally {
            g.method_51448().method_22909();
        }
    }

    /**
     * At least 16 wide; e.g. a 9-wide icon and an 11-wide count give ceil(4.95) + ceil(8.8) + 5 =
     * 19.
     */
    private static int reactionWidth(class_327 font, String emoji, int count) {
        return Math.max(16, class_3532.method_15386(font.method_30880(reactionIcon(emoji)) * 0.55f)
                + class_3532.method_15386(font.method_1727(count > 0 ? Integer.toString(count) : "+") * 0.8f) + 5);
    }

    // custom Discord emotes (<:name:id> / <a:name:id>) become image markers; everything else goes through the emoji font
    private static class_5481 reactionIcon(String emoji) {
        // matches() needs the whole key to be the emote form, and the pattern is compiled on every
        // call; e.g. "<a:wave:123>" becomes "[dmo:123.gif]".
        Matcher custom = Pattern
                .compile("<(a?):[A-Za-z0-9_]+:([0-9]{1,20})>").matcher(emoji);
        if (custom.matches()) emoji = "[dmo:" + custom.group(2)
                + (custom.group(1).isEmpty() ? ".png]" : ".gif]");
        return EmojiFont.apply(ChatMedia.expandEmotes(class_2561.method_43470(emoji))).method_30937();
    }

    /**
     * Rebuilds the icon codepoint by codepoint with each style, then appends a space and the
     * count, or "+" for a count of 0.
     */
    public static class_5481 reactionLabel(String emoji, int count) {
        class_5250 out = class_2561.method_43473();
        reactionIcon(emoji).accept((index, style, codepoint) -> {
            out.method_10852(class_2561.method_43470(new String(Character.toChars(codepoint))).method_27696(style));
            return true;
        });
        return out.method_27693(" " + (count > 0 ? count : "+")).method_30937();
    }

    /**
     * The row itself is an empty sequence: render paints the chips from the copied keys, and the
     * copy is unaffected by later changes to the caller's list.
     */
    private static void addReactionRow(List<class_5481> lines, List<RowStyle> styles, List<String> emojis, boolean reply) {
        lines.add(class_5481.field_26385);
        styles.add(new RowStyle(false, reply, true, List.copyOf(emojis)));
    }

    /**
     * The inner value is 10 at age 0, 1 at age 180 and 0 at age 200, bounded to 0..1 by
     * method_15350; squaring makes age 190 (inner 0.5) give 0.25.
     */
    public static double fade(int age) {
        double alpha = class_3532.method_15350((1.0 - age / 200.0) * 10.0, 0.0, 1.0);
        return alpha * alpha;
    }
}
