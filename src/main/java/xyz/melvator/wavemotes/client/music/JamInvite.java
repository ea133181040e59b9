package xyz.melvator.wavemotes.client.music;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveOops;

/** Jam invite tokens in chat: composing, finding, decorating and joining them. */
@Environment(EnvType.CLIENT)
public final class JamInvite {

    private JamInvite() {
    }

    /**
     * Token form is "[jam:" + 1 to 64 chars of A-Z, a-z, 0-9, "_" or "-" + ":" + 10 to 16 digits +
     * "]". Sixteen digits stay below the long limit, so a matched epoch always parses.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[jam:([A-Za-z0-9_-]{1,64}):(\\d{10,16})]");

    /**
     * The invite token for a track.
     *
     * @param track played track (local ones are not shareable)
     * @return compact token, or empty when the track cannot be joined
     */
    public static String compose(Track track) {
        // An empty result means there is no invite, so callers must not post it as a token.
        if (track == null || track.local()) {
            return "";
        }
        // Brackets become parentheses because find() takes the first match and the title comes
        // before the real token. A title such as "[jam:x:1234567890]" would otherwise be joined
        // instead of the real token.
        String title = track.title().replace('[', '(').replace(']', ')');
        if (title.length() > 60) {
            // Long titles are capped at 60 chars. For example, a 75-char title keeps 57 chars and
            // gains "...".
            title = title.substring(0, 57) + "...";
        }
        // The epoch is the host's session start in ms, so a joiner derives its position as now
        // minus epoch.
        return "♪ " + title + " [jam:" + MusicService.safeName(track.id()) + ":" + MusicPlayer.sessionEpoch() + "]";
    }

    /**
     * Parsed jam token.
     *
     * @param id    music id of the shared track
     * @param epoch host's session epoch in ms (converts to its playback position)
     */
    @Environment(EnvType.CLIENT)
    public record Session(String id, long epoch) {
    }

    /** @return the jam token inside a message, or {@code null} */
    public static Session find(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = TOKEN.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        try {
            return new Session(matcher.group(1), Long.parseLong(matcher.group(2)));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** @return the message text with the jam token removed */
    public static String strip(String text) {
        return text == null ? "" : TOKEN.matcher(text).replaceAll("").strip();
    }

    /**
     * Jump into a shared session: the playback position follows the host's session epoch,
     * the file comes from the cache or is fetched. A track that is already over is not joined.
     */
    public static void join(String id, long epoch, Consumer<class_2561> feedback) {
        join(id, epoch, "", "", feedback);
    }

    /**
     * Same, with the title to show (e.g. when the track is not in the local catalogue).
     *
     * @param id       music id of the shared track
     * @param epoch    host's session epoch in ms
     * @param title    title for the NOW PLAYING line (blank uses the id)
     * @param artist   artist for the NOW PLAYING line
     * @param feedback consumer receiving status messages
     */
    public static void join(String id, long epoch, String title, String artist,
                            Consumer<class_2561> feedback) {
        // A manual join has no abort condition, so only the ticket from claimManualJoin can
        // supersede it.
        joinWithTicket(id, epoch, title, artist, false, 0.0, () -> true, feedback,
                MusicService.claimManualJoin());
    }

    /**
     * Variant for auto-follow, which must not touch services or visuals once the user
     * chooses another path while already following.
     *
     * @param id       music id of the shared track
     * @param epoch    host's session epoch in ms
     * @param title    title for the NOW PLAYING line (blank uses the id)
     * @param artist   artist for the NOW PLAYING line
     * @param paused   whether the host group is paused
     * @param position pause position in seconds (ignored when not paused)
     * @param current  supplier that must remain true for the join to proceed
     * @param feedback consumer receiving status messages
     */
    public static void join(String id, long epoch, String title, String artist, boolean paused,
                            double position, BooleanSupplier current,
                            Consumer<class_2561> feedback) {
        joinWithTicket(id, epoch, title, artist, paused, position, current, feedback,
                MusicService.claimJoin());
    }

    private static void joinWithTicket(String id, long epoch, String title, String artist, boolean paused,
                                       double position, BooleanSupplier current,
                                       Consumer<class_2561> feedback,
                                       long ticket) {
        // reuse the playing track when it already is the shared one
        Track known = MusicPlayer.track();
        // The playing track is reused when its id matches, which keeps its metadata. Otherwise the
        // title falls back to the id, the artist to "", and the duration is 0 until measured.
        Track fallback = known != null && known.id().equals(id) ? known : new Track(id,
                (title != null && !title.isBlank()) ? title : id,
                artist == null ? "" : artist, null, 0);

        feedback.accept(class_2561.method_43471("wavechat.music.joining"));
        CompletableFuture.runAsync(() -> {
            boolean scheduledJoin = false;
            try {
                // Checked before any cache or network work, so a superseded join does nothing.
                if (!current.getAsBoolean() || !MusicService.current(ticket)) return;
                Track track = MusicService.withName(fallback);
                Path file = MusicService.cached(id);
                if (file == null) file = MusicService.fetch(track, ticket);

                double duration = OggDuration.of(file);
                double elapsed = (System.currentTimeMillis() - epoch) / 1000.0;
                // Paused joins and unknown durations (0 or less) always go ahead. Example:
                // duration 180 s with the epoch 179.5 s ago gives 179.5 > 179, so the track counts
                // as over.
                boolean playableNow = paused || duration <= 0 || elapsed <= duration - 1.0;
                if (!playableNow) {
                    WaveMotes.LOGGER.debug("[WaveChat] not joining {}: it is over", track.title());
                    return;
                }

                final Path finalFile = file;
                final Track joinedTrack = new Track(id, track.title(), track.artist(), track.artUrl(), duration);
                class_310.method_1551().execute(() -> {
                    try {
                        // Checked again on the client thread because the fetch may have taken long
                        // enough for the user or the room to move on.
                        if (!current.getAsBoolean() || !MusicService.current(ticket)) return;
                        if (paused) {
                            MusicPlayer.joinPaused(() -> Files.newInputStream(finalFile), position,
                                    duration, joinedTrack);
                        } else {
                            MusicPlayer.join(() -> Files.newInputStream(finalFile), epoch,
                                    duration, joinedTrack);
                        }
                    } finally {
                        // finishJoin runs exactly once per ticket: here when playback was
                        // scheduled, otherwise in the outer finally.
                        MusicService.finishJoin(ticket);
                    }
                });
                // Set only after execute() accepted the task. If execute throws, the outer finally
                // still finishes the ticket.
                scheduledJoin = true;
            } catch (Exception ex) {
                // A failure of a join that was already superseded is dropped without feedback.
                if (!current.getAsBoolean() || !MusicService.current(ticket)) return;
                WaveMotes.LOGGER.warn("[WaveChat] could not join the jam: {}", ex.toString());
                feedback.accept(WaveOops.about("JOIN", ex));
            } finally {
                if (!scheduledJoin) {
                    MusicService.finishJoin(ticket);
                }
            }
        });
    }

    /** @return true if the flat message text carries a jam token */
    public static boolean present(String flat) {
        // A plain substring test, so it can be true for text the pattern rejects. decorate then
        // only rebuilds the same text.
        return flat != null && flat.contains("[jam:");
    }

    /**
     * Decorates a rendered chat line: each jam token stops being text and becomes a
     * clickable join button; the rest of the line keeps its style.
     */
    public static class_2561 decorate(class_2561 in) {
        if (in == null || !present(in.getString())) {
            return in;
        }
        class_5250 out = class_2561.method_43473();
        // Each styled segment is matched on its own, so a token split across two segments stays
        // plain text. The empty result lets the walk continue.
        in.method_27658((style, text) -> {
            Matcher matcher = TOKEN.matcher(text);
            int last = 0;
            while (matcher.find()) {
                if (matcher.start() > last) {
                    out.method_10852(class_2561.method_43470(text.substring(last, matcher.start()))
                            .method_27696(style));
                }
                // Text around a token keeps the segment's style, while the token itself is
                // replaced by the button.
                out.method_10852(button(matcher.group(1), matcher.group(2)));
                last = matcher.end();
            }
            if (last < text.length()) {
                out.method_10852(class_2561.method_43470(text.substring(last)).method_27696(style));
            }
            return Optional.empty();
        }, class_2583.field_24360);
        return out;
    }

    private static class_2561 button(String id, String epoch) {
        // Clicking runs "/wc music join <id> <epoch>". The pattern admits no spaces in either
        // part, so the command splits cleanly.
        return class_2561.method_43471("wavechat.music.join_button").method_27694(style -> style
                .method_10977(class_124.field_1075)
                .method_30938(true)
                .method_10958(new class_2558(
                        class_2558.class_2559.field_11750, "/wc music join " + id + " " + epoch))
                .method_10949(new class_2568(
                        class_2568.class_5247.field_24342,
                        class_2561.method_43471("wavechat.music.join_hint"))));
    }
}
