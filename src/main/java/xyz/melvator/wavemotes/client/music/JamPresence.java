package xyz.melvator.wavemotes.client.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatScope;
import xyz.melvator.wavemotes.client.WaveHttp;
import xyz.melvator.wavemotes.client.hub.Hubs;
import xyz.melvator.wavemotes.client.upload.Proof;

/**
 * Who else is listening, and to what. Beats the music hub with the current track and
 * receives the listeners of the room; follows the room's track while nothing local plays.
 */
@Environment(EnvType.CLIENT)
public final class JamPresence {

    private static final long BEAT_MILLIS = 15000L;
    /** Heartbeat cadence while together, i.e. in a room that has listeners. */
    private static final long TOGETHER_MILLIS = 2500L;

    /** How often we broadcast our state, given what we are in. */
    private static long beatEvery() {
        // 15 s between beats when alone or roomless, and 2.5 s while the room has listeners.
        return room.isEmpty() || listeners.isEmpty() ? BEAT_MILLIS : TOGETHER_MILLIS;
    }

    /**
     * At most one beat is in flight. While one runs, beat() returns false and tick retries on the
     * next tick.
     */
    private static final AtomicBoolean SENDING = new AtomicBoolean();
    private static volatile String token = "";
    /** proxy id of the track we are on, so a song change triggers an immediate beat */
    private static volatile String lastTrack = "";
    private static volatile long lastBeat;
    private static volatile long lastEpoch;
    /** pause state at our last beat; a toggle needs to be heard now, not in fifteen seconds */
    private static volatile boolean lastPaused;

    /** How far off the room's clock we may drift before we chase it. */
    private static final long SEEK_MILLIS = 2000L;

    private static volatile List<String> listeners = List.of();
    private static volatile String room = "";
    private static volatile String roomName = "";
    /** chat token handed out by the hub */
    private static volatile String chatToken = "";
    private static volatile int seq;

    /** counts choices; a response is applied only if no choice happened since its beat */
    private static final AtomicLong choices = new AtomicLong();
    /** highest choice the hub has answered */
    private static volatile long acknowledgedChoice;
    private static volatile String activeBackend = "";
    /** following silenced by the user; valid only for the exact remote track */
    private static volatile String silencedTrack = "";
    /** the room's current track as most recently observed from this backend */
    private static volatile String roomTrack = "";
    /** our choice survives only if the backend echoes this exact local track */
    private static volatile String pendingChoice = "";

    /** moved-on target we saw and are walking to (proxy id); empty = nothing to chase */
    private static volatile String wantedTrack = "";

    /** When we started chasing the target; the chase is given up after a deadline. */
    private static volatile long wantedSince;

    private static final long CHASE_GIVE_UP_MILLIS = 45_000L;

    /** session epoch of the target we are chasing */
    private static volatile long wantedEpoch;

    /** title and artist of the track we are chasing */
    private static volatile String wantedTitle = "";
    private static volatile String wantedArtist = "";
    /** pause state to aim for */
    private static volatile boolean wantedPaused;

    private JamPresence() {
    }

    /** key of the current room; empty = none */
    public static String room() {
        return room;
    }

    /** name of the current room for the HUD header; empty = none */
    public static String roomName() {
        return roomName;
    }

    /** chat token from the hub */
    public static String token() {
        return chatToken;
    }

    /** Names the current room on screen. */
    public static void nameIs(String name) {
        roomName = name == null ? "" : name;
    }

    /** Leaves the current room. */
    public static void leave() {
        // Bumping choices voids in-flight responses and follow joins. acknowledgedChoice is left
        // behind, so the next beat is sent as a deliberate change.
        choices.incrementAndGet();
        wantedTrack = "";
        listeners = List.of();
        silencedTrack = "";
        pendingChoice = "";
        seq = 0;
        room = "";
        roomName = "";
        lastTrack = "";
    }

    public static void enter(String key) {
        choices.incrementAndGet();
        // Entering acknowledges at once, so the first beat in the new room is not flagged as a
        // change.
        acknowledgedChoice = choices.get();
        wantedTrack = "";
        listeners = List.of();
        silencedTrack = "";
        pendingChoice = "";
        seq = 0;
        room = key == null ? "" : key;
        lastTrack = "";
    }

    /** names of the room's listeners */
    public static List<String> listeners() {
        return listeners;
    }

    /**
     * A room tells us what it is playing and we follow it. The user's own local music is
     * never interrupted, nor a choice that is still waiting for the hub's echo.
     */
    private static void follow(JsonObject json) {
        if (json.has("track")) {
            // Recorded before the early returns, so stoppedLocally can still silence the room's
            // track while following is suppressed.
            roomTrack = json.get("track").getAsString();
        }
        if (MusicService.selecting()
                || !pendingChoice.isEmpty()
                || (MusicPlayer.isPlaying() && MusicPlayer.track() != null && MusicPlayer.track().local())) return;

        if (!json.has("track")) return;
        String wanted = json.get("track").getAsString();
        roomTrack = wanted;
        // Silence holds only while the room reports this exact track. Any other track clears it.
        if (wanted.equals(silencedTrack)) return;
        silencedTrack = "";

        // the room's transport state: a toggle must land whether we are standing on the
        // same track or not
        boolean roomPaused = json.has("paused") && json.get("paused").getAsBoolean();
        // A pause toggle is applied even off the room's track. lastPaused is updated so tick does
        // not echo it back as our own change.
        if (roomPaused != MusicPlayer.paused() && MusicPlayer.track() != null) {
            MusicPlayer.setPaused(roomPaused);
            lastPaused = roomPaused;
        }

        if (wanted.isEmpty()) return;
        long epoch = json.has("epoch") ? json.get("epoch").getAsLong() : 0;
        // already listening to the same track: only resync position
        Track mine = MusicPlayer.track();
        String mineId = mine == null ? "" : MusicService.safeName(mine.id());
        if (wanted.equals(mineId)) {
            // room paused: hold at the room's position
            if (roomPaused) {
                double heldAt = json.has("paused_at") ? json.get("paused_at").getAsDouble() : 0;
                // A tolerance of 0.1 s avoids re-seeking on every beat while paused.
                if (Math.abs(MusicPlayer.position() - heldAt) > 0.1) MusicPlayer.followPaused(heldAt);
                return;
            }

            // room playing: re-anchor in place when we drifted too far
            if (epoch > 0 && Math.abs(epoch - MusicPlayer.sessionEpoch()) > SEEK_MILLIS) {
                lastEpoch = epoch;
                MusicPlayer.followSession(epoch);
            }
            return;
        }
        // The same target with the same epoch and pause state is already being joined, so no
        // second join starts.
        if (wanted.equals(wantedTrack)
                && epoch == wantedEpoch
                && roomPaused == wantedPaused) {
            return;
        }
        wantedTrack = wanted;
        wantedPaused = roomPaused;
        wantedSince = System.currentTimeMillis();
        wantedEpoch = epoch;
        // they are where we are heading: standing still now is not drift
        lastTrack = wanted;
        lastEpoch = epoch;
        // remember the target's name for the holding card
        wantedTitle = json.has("title") ? json.get("title").getAsString() : wanted;
        wantedArtist = json.has("artist") ? json.get("artist").getAsString() : "";
        WaveMotes.LOGGER.info("[WaveChat] the jam moved on to {}: following", wantedTitle);
        long choice = choices.get();
        String joiningRoom = room;
        double heldAt = json.has("paused_at") ? json.get("paused_at").getAsDouble() : 0;
        // The join aborts once the choice count, the room or the target changes. Its feedback is
        // discarded.
        JamInvite.join(wanted, epoch, wantedTitle, wantedArtist, roomPaused, heldAt,
                () -> choice == choices.get()
                        && joiningRoom.equals(room)
                        && wanted.equals(wantedTrack)
                        && epoch == wantedEpoch
                        && roomPaused == wantedPaused, message -> {
                });
    }

    /** title of the track we are moving toward, for the holding card */
    public static String wantedTitle() {
        return wantedTitle;
    }

    /**
     * The user chose something themselves: stop walking, and do not let a beat that was
     * already in flight apply its answer.
     */
    public static void cancelFollowing() {
        // from now on, no response that still believes in the old choice shall move anything
        choices.incrementAndGet();
        acknowledgedChoice = choices.get();
        wantedTrack = "";
    }

    /**
     * Silences only this exact remote track.
     *
     * @param id local id of the track the user stopped
     */
    public static void stoppedLocally(String id) {
        cancelFollowing();
        pendingChoice = "";
        // Silences the room's id when one was seen, otherwise the local id.
        silencedTrack = roomTrack.isEmpty() ? id : roomTrack;
        // the next beat goes out immediately
        lastBeat = 0;
        // "\0" differs from every id tick computes, including "", so the next tick counts as
        // changed.
        lastTrack = "\0";
    }

    private static void resetBackend(String endpoint) {
        // The same backend is a no-op. A switch drops the token and all room state, and voids
        // pending responses.
        if (endpoint.equals(activeBackend)) return;
        activeBackend = endpoint;
        token = "";
        chatToken = "";
        room = "";
        roomName = "";
        listeners = List.of();
        seq = 0;
        wantedTrack = "";
        silencedTrack = "";
        pendingChoice = "";
        roomTrack = "";
        lastTrack = "";
        lastBeat = 0;
        lastEpoch = 0;
        lastPaused = false;
        choices.incrementAndGet();
        acknowledgedChoice = choices.get();
    }

    /** The local user overrides the room before the next beat can erase silence. */
    public static void speakNow() {
        silencedTrack = "";
        Track track = MusicPlayer.track();
        pendingChoice = track == null ? "" : MusicService.safeName(track.id());
        // Not acknowledged, so the next beat carries change=1. pendingChoice blocks follow until
        // the hub echoes this track.
        choices.incrementAndGet();
        // beat immediately
        lastBeat = 0;
        lastTrack = "\0";
        wantedTrack = "";
    }

    /**
     * Called by the client tick. Cheap; beats only on a change or because the interval
     * is up. The request itself runs off-thread.
     */
    public static void tick() {
        if (!WaveChatScope.active()) return;
        resetBackend(Hubs.music());

        Track track = MusicPlayer.track();
        // local tracks are never announced
        boolean playing = MusicPlayer.isPlaying() && track != null && !track.local();
        String id = playing ? MusicService.safeName(track.id()) : "";

        long now = System.currentTimeMillis();
        if (!wantedTrack.isEmpty()) {
            if (wantedTrack.equals(id)) {
                // arrived at the target
                wantedTrack = "";
            } else if (now - wantedSince > CHASE_GIVE_UP_MILLIS) {
                // too long without arriving: give up the chase
                WaveMotes.LOGGER.debug("[WaveChat] gave up catching up to {}", wantedTitle);
                wantedTrack = "";
            } else {
                // While chasing, the beat announces the target's id instead of the local one.
                id = wantedTrack;
            }
        }

        // while paused the session epoch stands still, so it does not count as drift
        boolean held = wantedTrack.isEmpty() ? MusicPlayer.paused() : wantedPaused;
        boolean chasing = !wantedTrack.isEmpty();
        long epochNow = chasing ? wantedEpoch
                : (playing && !held ? MusicPlayer.sessionEpoch() : lastEpoch);
        // Drift counts only when not chasing, while playing unpaused, and past 2000 ms.
        boolean moved = !chasing && playing && !held && Math.abs(epochNow - lastEpoch) > SEEK_MILLIS;
        boolean pauseChanged = held != lastPaused;
        boolean changed = !id.equals(lastTrack) || moved || pauseChanged;
        // Without a change, the beat waits for the beat interval.
        if (!changed && now - lastBeat < beatEvery()) return;

        // nothing playing, no room and no change: nothing to tell
        if (!changed && id.isEmpty() && room.isEmpty()) {
            return;
        }

        // nothing playing: no listeners to show
        if (id.isEmpty()) listeners = List.of();

        // mid-chase the beat carries the target's own coordinates, not ours
        boolean catchingUp = !wantedTrack.isEmpty();
        boolean sent = beat(id,
                catchingUp ? wantedEpoch : (playing ? epochNow : 0),
                catchingUp ? wantedTitle : (playing ? track.title() : ""),
                catchingUp ? wantedArtist : (playing ? track.artist() : ""),
                held,
                MusicPlayer.position());
        // Recorded only when a beat was started. A beat refused by SENDING leaves the state stale,
        // so it is retried.
        if (sent) {
            lastTrack = id;
            lastBeat = now;
            lastEpoch = epochNow;
            lastPaused = held;
        }
    }

    private static boolean beat(String id, long epoch, String title, String artist, boolean held, double at) {
        if (!SENDING.compareAndSet(false, true)) return false;
        String endpoint = url();
        String backend = activeBackend;
        String sentToken = token;
        long choice = choices.get();
        // Any choice made since the hub's last answer marks this beat as a deliberate change.
        boolean deliberate = choice > acknowledgedChoice;
        String requestedRoom = room;
        int knownSequence = seq;
        CompletableFuture.runAsync(() -> {
            try {
                class_310 mc = class_310.method_1551();
                String form = "id=" + encode(id)
                        + "&epoch=" + epoch
                        + "&title=" + encode(title)
                        + "&artist=" + encode(artist)
                        + "&room=" + encode(requestedRoom)
                        + "&seq=" + knownSequence
                        + "&change=" + (deliberate ? 1 : 0)
                        + "&paused=" + (held ? 1 : 0)
                        + "&pos=" + String.format(Locale.ROOT, "%.2f", at)
                        // whether this client can relay fetches for the hub
                        + "&canfetch=" + (LocalFetch.available() ? 1 : 0);
                if (!sentToken.isEmpty()) {
                    form += "&token=" + encode(sentToken);
                } else {
                    class_320 user = mc.method_1548();
                    // no token yet: prove the account through a Mojang session join
                    String serverId = Proof.mojangServerId();
                    // With no token yet, the account is proven by joining the session service
                    // under serverId. The hub checks it against the username and serverId.
                    mc.method_1495().joinServer(user.method_44717(), user.method_1674(), serverId);

                    form += "&username=" + encode(user.method_1676())
                            + "&serverId=" + encode(serverId);
                }
                HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .header("User-Agent", "WaveChat/wavechat")
                        .timeout(Duration.ofSeconds(20))
                        .POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
                        .build();
                HttpResponse<String> response = WaveHttp.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (response.statusCode() != 200) {
                    // The token is dropped only if the backend and URL are unchanged, so a reply
                    // from an old hub cannot clear the new hub's token.
                    if (backend.equals(activeBackend) && endpoint.equals(url())) {
                        token = "";
                        // the next tick tries again
                        lastBeat = 0;
                    }
                    return;
                }
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                mc.execute(() -> {
                    // Any choice, room change or backend switch since sending makes this answer
                    // stale.
                    if (choice != choices.get()
                            || !requestedRoom.equals(room)
                            || !backend.equals(activeBackend)
                            || !endpoint.equals(url())) {
                        return;
                    }
                    // The acknowledgement is set only after the staleness check above, and only by
                    // an applied response.
                    acknowledgedChoice = choice;
                    if (!pendingChoice.isEmpty() && id.equals(pendingChoice)) {
                        pendingChoice = "";
                    }
                    if (json.has("token")) {
                        token = json.get("token").getAsString();
                        chatToken = token;
                    }
                    List<String> names = new ArrayList<>();
                    for (JsonElement el : json.getAsJsonArray("listeners")) names.add(el.getAsString());
                    listeners = List.copyOf(names);
                    room = json.has("room") ? json.get("room").getAsString() : "";
                    // the proxy names the lobby for the HUD: blank where there is no room
                    roomName = json.has("name") ? json.get("name").getAsString() : "";
                    // A missing "seq" keeps the known sequence.
                    seq = json.has("seq") ? json.get("seq").getAsInt() : seq;
                    // relay job, if the hub is asking us to fetch one: see FetchRelay
                    if (json.has("fetch") && json.get("fetch").isJsonObject()) {
                        FetchRelay.take(json.getAsJsonObject("fetch"));
                    }
                    follow(json);
                });
            } catch (Exception ex) {
                WaveMotes.LOGGER.debug("[WaveChat] presence beat failed: {}", ex.toString());
            } finally {
                // Released when the request ends, which may be before the client thread applies
                // the response.
                SENDING.set(false);
            }
        });
        return true;
    }

    /**
     * Draws the "♪ listening to …" line.
     *
     * @param graphics game graphics context
     * @param x        left pixel
     * @param y        top pixel
     * @param shade    color bits combined with the line's tint
     */
    public static void draw(class_332 graphics, int x, int y, int shade) {
        List<String> people = listeners;
        if (people.isEmpty()) return;
        // Up to two names are shown in full. With five listeners, for example, the line shows the
        // first name and "+4".
        String text = people.size() <= 2
                ? String.join(", ", people)
                : people.get(0) + " +" + (people.size() - 1);
        class_310 mc = class_310.method_1551();
        graphics.method_51433(mc.field_1772, "♪ " + text,
                x, y, shade | 0x77aa88, true);
    }

    private static String url() {
        String base = Hubs.music();
        // Works whether or not the hub base ends in "/".
        return (base.endsWith("/") ? base : base + "/") + "listening";
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Random server id.
     *
     * @return 40 random hex digits
     */
    private static String randomServerId() {
        byte[] bytes = new byte[20];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder(40);
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
