package xyz.melvator.wavemotes.client.media;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * Expands chat media tokens into styled text. An {@code [img:<id>:<w>x<h>]}
 * token becomes fixed-height lines whose pieces carry the
 * {@code wc:img:<id>:<w>:<h>:<k>:<n>} insertion that {@link ChatMediaRenderer}
 * draws from. {@code [emo:…]} and {@code [dmo:…]} tokens become gap spans
 * carrying {@code wc:emo:} / {@code wc:dmo:} insertions.
 */
@Environment(EnvType.CLIENT)
public final class ChatMedia {

    private ChatMedia() {}

    /** Image token: id, source width and source height. */
    public static final Pattern TOKEN =
            Pattern.compile("\\[img:([A-Za-z0-9][A-Za-z0-9_.-]{0,63}):(\\d{1,5})x(\\d{1,5})\\]");

    // One trailing URL (with leading blanks) that an image token replaces.
    private static final Pattern TRAILING_URL = Pattern.compile("(?:^|\\s)https?://\\S+\\s*$");

    /** External emote token: file name and optional numeric id. */
    public static final Pattern EMOTE_TOKEN =
            Pattern.compile("\\[emo:([A-Za-z0-9][A-Za-z0-9_.-]{0,63})(?::(\\d{1,20}))?\\]");

    /** Saved emote token: numeric file name with a png or gif extension. */
    public static final Pattern SAVED_EMOTE_TOKEN =
            Pattern.compile("\\[dmo:(\\d{1,20}\\.(?:png|gif))\\]");
    /**
     * Capture groups follow the alternatives' order: groups 1 and 2 come from EMOTE_TOKEN and
     * group 3 from SAVED_EMOTE_TOKEN. expandEmotes tests group(3) to tell saved emotes apart, so
     * the alternatives must not be reordered.
     */
    private static final Pattern ANY_EXTERNAL_EMOTE = Pattern.compile(EMOTE_TOKEN.pattern() + "|" + SAVED_EMOTE_TOKEN.pattern());

    // A trailing :shortcode: right before an emote token names that emote.
    private static final Pattern TRAILING_SHORTCODE = Pattern.compile("(?:^|\\s):[A-Za-z0-9_]{1,64}:\\s*$");

    public static final String EMOTE_MARK = "wc:emo:";
    /** Insertion prefix for saved emotes. */
    public static final String SAVED_EMOTE_MARK = "wc:dmo:";

    /** Filler text that reserves room for an emote. */
    private static final String GAP = "    ";

    /**
     * The rest of the insertion is split on ':' by parse, and TOKEN's id grammar has no ':', so an
     * id never adds a field.
     */
    private static final String MARK = "wc:img:";

    /** Text of each image marker line. */
    private static final String MARKER_TEXT = "  ";

    /** @param id      media id @param width   display
     *  width in px @param height  display height in px @param line    0-based line index within the
     *  image @param lines   total lines the image occupies */
    @Environment(EnvType.CLIENT)
    public record Marker(String id, int width, int height, int line, int lines) {}

    /**
     * Whether {@code flat} contains an image, emote or saved emote token. The
     * indexOf checks keep ordinary chat lines off the regex engine.
     */
    public static boolean hasToken(String flat) {
        // && binds tighter than ||, so each indexOf check guards only its own regex.
        return flat.indexOf("[img:") >= 0 && TOKEN.matcher(flat).find()
                || flat.indexOf("[emo:") >= 0 && EMOTE_TOKEN.matcher(flat).find()
                || flat.indexOf("[dmo:") >= 0 && SAVED_EMOTE_TOKEN.matcher(flat).find();
    }

    /**
     * Where an {@code [img:id:WxH]} token sits in the flat string.
     * {@code removeStart}, {@code tokenStart} and {@code tokenEnd} are
     * flat-string offsets.
     *
     * @param removeStart where the URL (+ whitespace) before the token starts, or
     *     the token itself when there is no URL
     * @param tokenStart  token start — where the image is placed
     * @param tokenEnd    token end
     */
    @Environment(EnvType.CLIENT)
    private record ImageToken(int removeStart, int tokenStart, int tokenEnd,
                              String id, int width, int height) {}

    /**
     * Expands emote tokens, then replaces each image token (and the URL right
     * before it) with the image's marker lines.
     */
    public static class_2561 expand(class_2561 in, int chatWidth, int lineHeight, int scalePct, int maxLines) {
        var flat = in.getString();
        // With no token the same instance is returned, not a copy.
        if (!hasToken(flat)) return in;
        in = expandEmotes(in);
        // Emote expansion swaps tokens for gaps and drops shortcodes, which shifts offsets, so
        // image ranges must come from the new flat string.
        flat = in.getString();
        if (flat.indexOf("[img:") < 0) return in;
        var images = imageTokens(flat);
        if (images.isEmpty()) return in;

        var out = class_2561.method_43473();
        // Walk flat-string coordinates, comparing each segment against the flat
        // token ranges, so the URL drop and the image land at the token.
        var flatPos = new int[] { 0 };
        // The visitor lambda cannot reassign a local, so the running flat offset lives in
        // flatPos[0] and advances by each segment's length.
        in.method_27658((style, s) -> {
            int segStart = flatPos[0];
            int segEnd = segStart + s.length();
            int cursor = segStart;
            for (var it : images) {
                // Skips tokens whose range [removeStart, tokenEnd) does not overlap this segment.
                if (it.tokenEnd() <= segStart || it.removeStart() >= segEnd) continue;
                // Copies the text before the removal range. The max keeps it from reaching back
                // over text an earlier token already consumed.
                int end = Math.max(cursor, Math.min(it.removeStart(), segEnd));
                if (end > cursor) out.method_10852(class_2561.method_43470(s.substring(cursor - segStart, end - segStart)).method_27696(style));
                // Jumping past tokenEnd drops the URL and the token text. In a later segment, the
                // same clipping drops the rest of a token that crosses a style boundary.
                cursor = Math.max(cursor, Math.min(it.tokenEnd(), segEnd));
                // A token spanning a style boundary renders once, in the segment
                // where it starts.
                if (it.tokenStart() >= segStart && it.tokenStart() < segEnd) {
                    RecentMedia.seen(it.id(), it.width(), it.height());
                    appendImage(out, style, it.id(), it.width(), it.height(), chatWidth, lineHeight, scalePct, maxLines);
                }
            }
            if (cursor < segEnd) out.method_10852(class_2561.method_43470(s.substring(cursor - segStart)).method_27696(style));
            flatPos[0] = segEnd;
            // Returning empty keeps the visit going through every segment.
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    /**
     * Each URL search covers only the text between the previous token's end and this token's
     * start. A URL therefore never reaches back across an earlier image.
     */
    private static List<ImageToken> imageTokens(String flat) {
        var images = new ArrayList<ImageToken>();
        var m = TOKEN.matcher(flat);
        int previousEnd = 0;
        while (m.find()) {
            int removeStart = m.start(); // no URL
            var url = TRAILING_URL.matcher(flat.substring(previousEnd, m.start()));
            if (url.find()) removeStart = previousEnd + url.start();
            images.add(new ImageToken(removeStart, m.start(), m.end(),
                    m.group(1), parseInt(m.group(2)), parseInt(m.group(3))));
            previousEnd = m.end();
        }
        return images;
    }

    /**
     * Replaces {@code [emo:…]} and {@code [dmo:…]} tokens with gap spans whose
     * insertion carries the emote. A trailing :shortcode: before a token names
     * it and is dropped from the text. Returns {@code in} when nothing changed.
     */
    public static class_2561 expandEmotes(class_2561 in) {
        var flat = in.getString();
        if ((flat.indexOf("[emo:") < 0 && flat.indexOf("[dmo:") < 0)
                || !ANY_EXTERNAL_EMOTE.matcher(flat).find()) return in;
        var out = class_2561.method_43473();
        boolean[] touched = new boolean[] { false };
        in.method_27658((style, s) -> {
            // Matching runs per segment, so a token split across two style segments stays as plain
            // text.
            var matcher = ANY_EXTERNAL_EMOTE.matcher(s);
            int last = 0;
            while (matcher.find()) {
                // Only text before the token can hold a :shortcode:. Its name rides the insertion
                // and it is removed from the visible text.
                if (matcher.start() > last) {
                    String before = s.substring(last, matcher.start());
                    String shortcode = trailingShortcodeName(before);
                    if (!(before = stripTrailingShortcode(before)).isEmpty())
                        out.method_10852(class_2561.method_43470(before).method_27696(style));

                    String mark;
                    if (matcher.group(3) != null) {
                        mark = SAVED_EMOTE_MARK + matcher.group(3) + ":" + safeEmoteName(shortcode);
                    } else {
                        mark = EMOTE_MARK + matcher.group(1);
                        if (matcher.group(2) != null) {
                            mark = mark + ":" + matcher.group(2) + ":" + safeEmoteName(shortcode);
                        }
                    }
                    out.method_10852(class_2561.method_43470(GAP).method_27696(style.method_10975(mark)));
                } else {
                    // With no text before the token, there is no shortcode. A saved emote gets
                    // "emote" as its name, and an external one keeps only its file, even with an
                    // id, so externalEmoteOf returns null for it.
                    String mark = matcher.group(3) != null
                            ? SAVED_EMOTE_MARK + matcher.group(3) + ":emote"
                            : EMOTE_MARK + matcher.group(1);
                    out.method_10852(class_2561.method_43470(GAP).method_27696(style.method_10975(mark)));
                }
                touched[0] = true;
                last = matcher.end();
            }
            if (last < s.length()) out.method_10852(class_2561.method_43470(s.substring(last)).method_27696(style));
            return Optional.empty();
        }, class_2583.field_24360);
        // Returns the input unchanged when no segment held a whole token.
        return touched[0] ? out : in;
    }

    /** Drops ONE trailing URL token; other text stays intact. */
    static String stripTrailingUrl(String before) {
        var u = TRAILING_URL.matcher(before);
        return u.find() ? before.substring(0, u.start()) : before;
    }

    /** Drops ONE trailing :shortcode: — its name already rides the marker. */
    static String stripTrailingShortcode(String before) {
        // The match includes its leading blank, so "hi :wave: " becomes "hi".
        var m = TRAILING_SHORTCODE.matcher(before);
        return m.find() ? before.substring(0, m.start()) : before;
    }

    /** The trailing :shortcode:'s NAME ("emote" when there is none) — the
     *  same scan stripTrailingShortcode runs. */
    private static String trailingShortcodeName(String before) {
        var m = TRAILING_SHORTCODE.matcher(before);
        if (!m.find()) return "emote";
        var token = before.substring(m.start(), m.end()).trim();
        // After trim the token is ":wave:", and dropping both colons gives "wave".
        return token.length() > 2 ? token.substring(1, token.length() - 1) : "emote";
    }

    /** The name when it fits the emote-name grammar, otherwise "emote". */
    private static String safeEmoteName(String name) {
        // The name is joined into a colon-separated insertion. Its grammar has no ':', so it
        // cannot add fields; null falls back to "emote".
        return name != null && name.matches("[A-Za-z0-9_]{1,64}") ? name : "emote";
    }

    /** Texture key for an emote insertion: {@code discord/<file>} for saved
     *  emotes, {@code media/<file>} for external ones, otherwise null. */
    public static String externalRenderKey(class_2583 style) {
        var insertion = style.method_10955();
        if (insertion == null) return null;
        if (insertion.startsWith(SAVED_EMOTE_MARK)) {
            var body = insertion.substring(SAVED_EMOTE_MARK.length());
            int cut = body.indexOf(':');
            var file = cut < 0 ? body : body.substring(0, cut);
            // The file is the text up to the first ':'. Only files matching the token grammar give
            // a key, anything else gives null.
            return file.matches("[0-9]{1,20}\\.(?:png|gif)") ? "discord/" + file : null;
        }
        if (insertion.startsWith(EMOTE_MARK)) {
            var body = insertion.substring(EMOTE_MARK.length());
            int cut = body.indexOf(':');
            var file = cut < 0 ? body : body.substring(0, cut);
            return file.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,63}") ? "media/" + file : null;
        }
        return null;
    }

    /** A resolved external emote: its name, numeric id and whether it is a gif. */
    @Environment(EnvType.CLIENT)
    public record ExternalEmote(String name, String id, boolean animated) {}

    /** The emote identity carried by a {@code wc:dmo:} or three-field
     *  {@code wc:emo:} insertion, or null. */
    @Nullable
    public static ExternalEmote externalEmoteOf(class_2583 style) {
        var mark = style == null ? null : style.method_10955();
        if (mark == null) return null;
        if (mark.startsWith(SAVED_EMOTE_MARK)) {
            // Limit 2 keeps every later ':' inside the name. "wc:dmo:123.gif:wave" gives id "123",
            // name "wave", animated.
            var p = mark.substring(SAVED_EMOTE_MARK.length()).split(":", 2); // file, name
            if (p[0].matches("[0-9]{1,20}\\.(?:png|gif)")) {
                // The id is the file name without its extension.
                var file = p[0].substring(0, p[0].lastIndexOf('.'));
                return new ExternalEmote(p.length > 1 ? p[1] : "emote", file, p[0].endsWith(".gif"));
            }
        }
        // wc:emo:<file>:<id>:<name>
        if (mark.startsWith(EMOTE_MARK)) {
            // Fewer than three fields yields null. Limit 3 keeps later ':' inside the name.
            var p = mark.substring(EMOTE_MARK.length()).split(":", 3);
            if (p.length == 3 && p[1].matches("[0-9]{1,20}")) {
                return new ExternalEmote(p[2], p[1], p[0].endsWith(".gif"));
            }
        }
        return null;
    }

    /** Appends one image's fixed-height marker lines into {@code out}.
     *  {@code maxLines} caps the image height in lines. */
    private static void appendImage(class_5250 out, class_2583 baseStyle, String id, int srcW, int srcH,
                                    int chatWidth, int lineHeight, int scalePct, int maxLines) {
        // Zero dimensions would divide by zero below, so the message keeps a plain "[img]".
        if (srcW <= 0 || srcH <= 0) {
            out.method_10852(class_2561.method_43470("[img]").method_27696(baseStyle)); // malformed dims — keep text
            return;
        }
        // lh is at least 1 so the line count is defined. maxH is at least one line even when
        // maxLines is 0 or negative.
        int lh = Math.max(1, lineHeight);
        int maxH = Math.max(lh, maxLines * lh);
        // Fit to the chat width (never upscale), then clamp the height to maxH
        // keeping the aspect ratio.
        double scale = Math.min(1.0, (double) chatWidth / srcW);
        // Example: 400x300 with chatWidth 200, lh 9 and maxLines 10 (maxH 90). The width fit gives
        // 0.5, which would be 150 px tall, so scale becomes 0.3, giving 120x90.
        if (srcH * scale > maxH) scale = (double) maxH / srcH;
        // The display-scale preference, clamped to 50–200 %.
        scale *= Math.max(50, Math.min(200, scalePct)) / 100.0;
        // At least 1 px so a tiny image still occupies a line.
        int dw = Math.max(1, (int) Math.round(srcW * scale));
        int dh = Math.max(1, (int) Math.round(srcH * scale));
        // Re-apply the bounds after rounding and scaling, keeping the aspect.
        if (dw > chatWidth) { dh = Math.max(1, dh * chatWidth / dw); dw = chatWidth; }
        if (dh > maxH) { dw = Math.max(1, dw * maxH / dh); dh = maxH; }
        var size = ChatImageControls.preferredSize(id, dw, dh);
        // A hidden image appends nothing: its token and URL vanish with no newline.
        if (size.hidden()) return;
        dw = size.width();
        dh = size.height();
        // The chosen size is clamped to the same bounds again.
        if (dw > chatWidth) { dh = Math.max(1, dh * chatWidth / dw); dw = chatWidth; }
        if (dh > maxH) { dw = Math.max(1, dw * maxH / dh); dh = maxH; }
        // Ceiling division: 90 px over 9 gives 10 lines, and 95 px gives 11, with a 5-px last
        // slice.
        int lines = Math.max(1, (dh + lh - 1) / lh);
        for (int k = 0; k < lines; k++) {
            // Each marker piece must begin its own line, because markerOf looks only at a line's
            // start.
            out.method_10852(class_2561.method_43470("\n")); // own line first
            out.method_10852(class_2561.method_43470(MARKER_TEXT).method_27696(class_2583.field_24360
                    .method_10975(MARK + id + ":" + dw + ":" + dh + ":" + k + ":" + lines)));
        }
        out.method_10852(class_2561.method_43470("\n")); // and trailing, so following text starts a fresh line
    }

    /** The wc:img: marker at the start of a wrapped visual line, or null. */
    @Nullable
    public static Marker markerOf(class_5481 line) {
        String[] found = new String[1];
        // Returning false stops after the first character, so only the leading style is checked.
        line.accept((i, style, cp) -> {
            var ins = style.method_10955();
            if (ins != null && ins.startsWith(MARK)) found[0] = ins;
            return false;
        });
        return found[0] == null ? null : parse(found[0]);
    }

    /** The exact visual line appendImage writes for one marker line. */
    public static class_5481 markerLine(String id, int width, int height, int line, int lines) {
        // Must build the same insertion format as appendImage so that parse reads it back.
        return class_2561.method_43470(MARKER_TEXT).method_27696(class_2583.field_24360
                        .method_10975(MARK + id + ":" + width + ":" + height + ":" + line + ":" + lines))
                .method_30937();
    }

    @Nullable
    private static Marker parse(String ins) {
        // wc:img:<id>:<w>:<h>:<k>:<n> — 5 trailing fields, malformed ⇒ drop.
        var p = ins.substring(MARK.length()).split(":");
        // Exactly five fields; an insertion with extra ':' is rejected.
        if (p.length != 5) return null;
        int w = parseInt(p[1]), h = parseInt(p[2]), k = parseInt(p[3]), n = parseInt(p[4]);
        // parseInt's -1 for bad numbers fails these checks. k < n keeps the line index inside the
        // image.
        if (w <= 0 || h <= 0 || k < 0 || n <= 0 || k >= n) return null;
        return new Marker(p[0], w, h, k, n);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // Returns -1 instead of throwing, so callers treat any negative value as malformed.
            return -1;
        }
    }
}
