/*
 * Client side of a native chat hub connection: it checks a discovery JSON, confirms the hub with
 * verify(), trades a connected-player proof for a short-lived session token with exchange(), then
 * sends token-bearing requests and keeps a channel directory, a live timeline and paged history in
 * memory. Calls must run in that order: request() refuses to run without a ready session, and
 * exchange() refuses to run before verify() succeeds. All mutable state is guarded by the instance
 * monitor, while network calls run outside it. A result is applied only if sessionVersion still
 * matches the value read before the call. close() is final: every later call that checks
 * requireOpen fails.
 */
package xyz.melvator.wavemotes.client.hub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.client.chat.NativeHistory;
import xyz.melvator.wavemotes.client.chat.NativeTimeline;
import xyz.melvator.wavemotes.server.NativeHttp;

@Environment(EnvType.CLIENT)
public final class NativeConnection implements AutoCloseable {
    /**
     * Directory entry with a validated identifier, a name of 1 to 128 code points, and the two
     * boolean flags read as-is from the hub's channel list.
     */
    @Environment(EnvType.CLIENT)
    public record Channel(String id, String name, boolean publish, boolean moderate) {}

    /**
     * Network seam used for every hub call; the default delegates to http(), and tests or callers
     * can pass their own.
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface Transport {
        /**
         * Called with an empty token before a session exists (hello, session) and with a null body
         * when nothing is sent; a 401 must surface as Refused for request() to drop the session.
         */
        JsonObject request(URI url, String token, JsonObject body) throws Exception;
    }

    @Environment(EnvType.CLIENT)
    public static final class Refused extends IOException {
        public final int status;
        Refused(int status) { super("native chat request refused (" + status + ")"); this.status = status; }
    }

    private final String hub, community, instance, subject;
    private final Transport transport;
    private final NativeTimeline timeline;
    private final NativeHistory history;
    /**
     * Both stay empty until exchange() succeeds; connectionContext is the proof's "connection"
     * claim, either empty or 32 lowercase hex characters.
     */
    private String token = "", connectionContext = "";
    /**
     * Session deadline in epoch seconds, compared against System.currentTimeMillis() / 1000.
     */
    private long expires;
    private boolean verified;
    private boolean closed;
    private Hub services;
    private List<Channel> channelView = List.of();
    /**
     * viewUpdated is in epoch milliseconds, with 0 meaning no view; sessionVersion goes up
     * whenever the session identity is dropped or replaced, which invalidates every in-flight call
     * that captured the old value.
     */
    private long viewUpdated, viewVersion, sessionVersion;
    /**
     * Separate from the monitor so that a refresh can hold it across network calls without
     * blocking the synchronized readers.
     */
    private final ReentrantLock refreshLock = new ReentrantLock();

    public NativeConnection(String discovery, UUID player) { this(discovery, player, NativeConnection::http); }

    public NativeConnection(String discovery, UUID player, Transport transport) {
        // The 2048-character cap is checked before parsing, so an oversized discovery string is
        // never handed to the JSON parser.
        if (discovery == null || discovery.length() > 2048 || player == null || transport == null) {
            throw new IllegalArgumentException("invalid native discovery");
        }
        JsonObject info = JsonParser.parseString(discovery).getAsJsonObject();
        // toString() is used on protocol, so only the JSON number 2 passes: the string "2" prints
        // with quotes and 2.0 prints as "2.0".
        if (!"2".equals(info.get("protocol").toString()) || !"w4ve1".equals(info.get("proof").getAsString())) {
            throw new IllegalArgumentException("unsupported native discovery");
        }
        community = identifier(info.get("community").getAsString());
        instance = identifier(info.get("instance").getAsString());
        // Trailing slashes are stripped so that appending "/hello" or "/v2/chat..." never produces
        // a double slash.
        hub = info.get("hub").getAsString().replaceAll("/+$", "");
        URI target = URI.create(hub);
        // Only a plain HTTPS origin is accepted; user info, a query or a fragment would be carried
        // into every request URI built by concatenation.
        if (!"https".equals(target.getScheme()) || target.getHost() == null
                || target.getUserInfo() != null || target.getQuery() != null || target.getFragment() != null) {
            throw new IllegalArgumentException("native hub requires HTTPS");
        }
        // A dashed UUID becomes 32 hex digits after the prefix; exchange() and profile() compare
        // hub replies against this exact form.
        this.subject = "minecraft:" + player.toString().replace("-", "");
        this.transport = transport;
        this.timeline = new NativeTimeline(community);
        this.history = new NativeHistory(community);
    }

    public void verify() throws Exception {
        requireOpen();
        // The hello call carries no token and no body; a missing field in the reply makes
        // getAsString or getAsJsonObject throw, which also aborts verification.
        JsonObject info = transport.request(URI.create(hub + "/hello"), "", null);
        if (!"wavechat-hub".equals(info.get("software").getAsString())
                || !community.equals(info.getAsJsonObject("native_chat").get("community").getAsString()))
            throw new IOException("native hub discovery does not match this community");
        // Only capabilities whose value is the JSON boolean true count; false, strings or numbers
        // are ignored.
        HashSet<String> capabilities = new HashSet<>();
        for (var entry : info.getAsJsonObject("capabilities").entrySet()) {
            if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isBoolean()
                    && entry.getValue().getAsBoolean()) capabilities.add(entry.getKey());
        }
        Map<String, String> endpoints = new HashMap<>();
        for (var entry : info.getAsJsonObject("endpoints").entrySet()) {
            if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString())
                endpoints.put(entry.getKey(), entry.getValue().getAsString());
        }
        // The hub description is stored before the capability check, so services() can report what
        // the hub advertised even when native chat is refused and verified stays false.
        synchronized (this) {
            requireOpen();
            services = new Hub(hub, "wavechat-hub", "", capabilities, endpoints);
        }
        if (!capabilities.contains("native_chat") || !"/v2/chat".equals(endpoints.get("chat")))
            throw new IOException("native chat is temporarily unavailable");
        // The open check is repeated because close() may have run while the network call was in
        // flight.
        synchronized (this) {
            requireOpen();
            verified = true;
        }
    }

    public synchronized Hub services() { return closed ? null : services; }

    public void exchange(String proofEnvelope) throws Exception {
        synchronized (this) {
            requireOpen();
            if (!verified) throw new IOException("unverified native hub");
        }
        // The cheap shape checks run before any decoding; the length cap matches the discovery
        // limit.
        if (proofEnvelope == null || !proofEnvelope.startsWith("w4ve1.") || proofEnvelope.length() > 2048)
            throw new IOException("connected-player proof required");
        String proofConnection;
        try {
            // The -1 limit keeps empty trailing parts, so "a.b." splits into three parts and "a.b"
            // into two, and the latter is rejected.
            String[] parts = proofEnvelope.split("\\.", -1);
            if (parts.length != 3) throw new IllegalArgumentException();
            // Only the middle part is decoded as URL-safe Base64 JSON claims; the other parts are
            // not inspected here.
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            proofConnection = claims.has("connection") ? claims.get("connection").getAsString() : "";
            // A missing connection claim is treated as an empty context, which is later matched
            // against the hub's reply.
            if (!proofConnection.isEmpty() && !proofConnection.matches("[0-9a-f]{32}")) throw new IllegalArgumentException();
            if (!community.equals(claims.get("community").getAsString())
                    || !instance.equals(claims.get("instance").getAsString())
                    || !"wavechat".equals(claims.get("audience").getAsString())
                    || !subject.equals("minecraft:" + claims.get("uuid").getAsString().replace("-", "")))
                throw new IllegalArgumentException();
        } catch (RuntimeException invalid) {
            throw new IOException("proof belongs to another connection or account");
        }

        JsonObject body = new JsonObject();
        body.addProperty("proof", proofEnvelope);
        JsonObject result = transport.request(URI.create(hub + "/v2/chat/session"), "", body);
        String sessionToken = result.get("token").getAsString();
        long deadline = result.get("expires").getAsLong();
        long now = System.currentTimeMillis() / 1000L;
        // The session is kept only if it names the same community, instance, subject and
        // connection as the proof and expires within 20 minutes; for example, with now = 1000, a
        // deadline of 2200 passes and 2201 or 1000 fails.
        if (!community.equals(result.get("community").getAsString())
                || !instance.equals(result.get("origin").getAsString())
                || !subject.equals(result.get("subject").getAsString())
                || !proofConnection.equals(result.has("connection") ? result.get("connection").getAsString() : "")
                || !sessionToken.matches("[A-Za-z0-9_-]{16,128}")
                || deadline <= now || deadline > now + 1200)
            throw new IOException("native session does not match connected account");
        synchronized (this) {
            requireOpen();
            // Moving to another connection context bumps sessionVersion and clears all views, so
            // old messages are never shown under the new connection; a renewal with the same
            // context keeps the views and only swaps the token.
            if (!connectionContext.equals(proofConnection)) {
                sessionVersion++;
                timeline.clear();
                history.clear();
                channelView = List.of();
                viewUpdated = 0L;
            }
            token = sessionToken;
            expires = deadline;
            connectionContext = proofConnection;
        }
    }

    public synchronized boolean ready() {
        return !closed && !token.isEmpty() && expires > System.currentTimeMillis() / 1000L;
    }

    /** True when the session has expired or expires within the next minute. */
    public synchronized boolean needsRefresh() {
        // Before any exchange the deadline is 0, so once verified this reports true until a
        // session is obtained.
        return !closed && verified && expires < System.currentTimeMillis() / 1000L + 60;
    }
    public String community() { return community; }
    public String instance() { return instance; }
    public String subject() { return subject; }
    /**
     * Returns empty whenever the session is not ready, so callers cannot read a context left over
     * from an expired token.
     */
    public synchronized String connectionContext() { return ready() ? connectionContext : ""; }

    public JsonObject channels() throws Exception { return request("/channels", null); }
    public JsonObject filters() throws Exception { return request("/filters", null); }

    public JsonObject ownProfile() throws Exception { return profile(request("/profile", null)); }

    public JsonObject updateProfile(String name, String bio, int revision) throws Exception {
        // Limits count code points, not chars, so an emoji outside the BMP counts as one of the 48
        // or 500.
        if (name == null || bio == null || name.codePointCount(0, name.length()) > 48
                || bio.codePointCount(0, bio.length()) > 500 || revision < 0)
            throw new IllegalArgumentException("invalid profile");
        JsonObject body = new JsonObject();
        body.addProperty("display_name", name);
        body.addProperty("bio", bio);
        body.addProperty("revision", revision);
        return profile(request("/profile", body));
    }

    /**
     * Every profile reply passes through here; only the five string fields and revision are copied
     * into a new object, and any other field the hub sends is dropped.
     */
    private JsonObject profile(JsonObject value) throws IOException {
        try {
            // The revision must print as 1 to 10 digits, so a quoted string, a negative number or
            // a decimal fails; 4294967295 has ten digits but exceeds Integer.MAX_VALUE, so
            // getAsInt below can never overflow.
            if (!community.equals(value.get("community").getAsString())
                    || !subject.equals(value.get("subject").getAsString())
                    || !value.get("account_name").getAsString().matches("[A-Za-z0-9_]{1,16}")
                    || !value.get("revision").toString().matches("[0-9]{1,10}")
                    || value.get("revision").getAsLong() > Integer.MAX_VALUE)
                throw new IllegalArgumentException();
            JsonObject accepted = new JsonObject();
            for (String key : List.of("community", "subject", "account_name", "display_name", "bio")) {
                JsonElement text = value.get(key);
                // Text caps are 500 code points for bio, 48 for display_name and 128 for the
                // others; a non-string value is rejected.
                if (text == null || !text.isJsonPrimitive() || !text.getAsJsonPrimitive().isString()
                        || text.getAsString().codePointCount(0, text.getAsString().length())
                        > (key.equals("bio") ? 500 : key.equals("display_name") ? 48 : 128))
                    throw new IllegalArgumentException();
                accepted.addProperty(key, text.getAsString());
            }
            accepted.addProperty("revision", value.get("revision").getAsInt());
            return accepted;
        } catch (RuntimeException invalid) { throw new IOException("invalid community profile"); }
    }

    public JsonObject setFilter(String origin, String mode) throws Exception {
        // The mode is checked before the origin, so an invalid mode fails without validating the
        // origin.
        if (!List.of("session", "forever", "on").contains(mode)) throw new IllegalArgumentException("invalid filter mode");
        JsonObject body = new JsonObject();
        body.addProperty("origin", identifier(origin));
        body.addProperty("mode", mode);
        return request("/filters", body);
    }

    /** Refreshes the visible channel directory and timeline; skipped while another refresh runs. */
    public void refreshView() throws Exception {
        // A caller that loses the race returns at once with no error and no update; it does not
        // wait for the running refresh.
        if (!refreshLock.tryLock()) return;
        long generation;
        // The session version is captured before any network call; parsed results are discarded if
        // it changes meanwhile.
        synchronized (this) { generation = sessionVersion; }
        try {
            JsonArray rooms = channels().getAsJsonArray("channels");
            // A missing array, or more than 64 entries, rejects the whole directory.
            if (rooms == null || rooms.size() > 64) throw new IOException("invalid channel directory");
            var parsed = new ArrayList<Channel>();
            var identifiers = new HashSet<String>();
            for (JsonElement value : rooms) {
                JsonObject channel = value.getAsJsonObject();
                String id = identifier(channel.get("id").getAsString());
                String name = channel.get("name").getAsString();
                // add() returns false on a repeated id, so duplicate channel ids reject the whole
                // directory, as do an empty name or a publish/moderate value that is not a JSON
                // boolean.
                if (!identifiers.add(id) || name.isEmpty() || name.codePointCount(0, name.length()) > 128
                        || !channel.get("publish").isJsonPrimitive() || !channel.get("publish").getAsJsonPrimitive().isBoolean()
                        || !channel.get("moderate").isJsonPrimitive() || !channel.get("moderate").getAsJsonPrimitive().isBoolean())
                    throw new IOException("invalid channel directory");
                parsed.add(new Channel(id, name, channel.get("publish").getAsBoolean(), channel.get("moderate").getAsBoolean()));
            }
            // The timeline is synced before the directory is published, so a new channel list and
            // fresh events become visible together.
            sync();
            synchronized (this) {
                requireOpen();
                if (generation != sessionVersion) throw new IOException("native connection changed during refresh");
                channelView = List.copyOf(parsed);
                viewUpdated = System.currentTimeMillis();
            }
        } catch (Exception unavailable) {
            synchronized (this) {
                if (generation == sessionVersion) {
                    channelView = List.of();
                    viewUpdated = 0L;
                    timeline.clear();
                    history.clear();
                }
            }
            throw unavailable;
        } finally {
            refreshLock.unlock();
        }
    }

    public synchronized List<Channel> visibleChannels() {
        return viewReady() ? channelView : List.of();
    }

    public synchronized boolean viewReady() {
        // The view counts as stale 10 seconds after the last successful refreshView, so callers
        // must refresh at least that often to keep channels and view messages visible.
        return ready() && viewUpdated > System.currentTimeMillis() - 10000L;
    }

    /** Increments each time an event feed or a history page is applied. */
    public synchronized long viewVersion() { return viewVersion; }

    public void sync() throws Exception {
        long generation;
        synchronized (this) { requireOpen(); generation = sessionVersion; }
        // The cursor and generation are read from the timeline before the fetch and sent so that
        // the hub can return only events after that point.
        JsonObject events = events(timeline.cursor(), timeline.generation());
        synchronized (this) {
            requireOpen();
            if (generation != sessionVersion) throw new IOException("native connection changed during sync");
            // If applying the events throws, timeline, history and directory are all cleared, so
            // viewReady() stays false until the next successful refreshView.
            try {
                timeline.apply(events);
                history.feed(events);
                viewVersion++;
            } catch (RuntimeException invalid) {
                timeline.clear();
                history.clear();
                channelView = List.of();
                viewUpdated = 0L;
                throw invalid;
            }
        }
    }

    public synchronized List<NativeTimeline.Message> messages(String channel) {
        return ready() ? timeline.messages(channel) : List.of();
    }

    public synchronized NativeTimeline.Message message(String id) {
        if (!ready()) return null;
        NativeTimeline.Message live = timeline.message(id);
        NativeTimeline.Message past = history.message(id);
        // The history copy wins when there is no live copy or when its revision is higher;
        // otherwise the live copy is returned, for example live revision 2 against history
        // revision 3 returns history.
        return live == null || past != null && past.revision() > live.revision() ? past : live;
    }

    public synchronized List<NativeTimeline.Message> viewMessages(String channel) {
        // While history is active for a channel, its pages replace the live timeline for that
        // channel.
        return viewReady() ? (history.active(channel) ? history.messages(channel) : timeline.messages(channel)) : List.of();
    }
    public synchronized boolean historyActive(String channel) { return viewReady() && history.active(channel); }
    /**
     * True when not yet in history, so the first page can be requested, or while the history
     * reports more pages.
     */
    public synchronized boolean canLoadEarlier(String channel) { return viewReady() && (!history.active(channel) || history.more(channel)); }
    public synchronized void leaveHistory() { history.clear(); }

    public void loadEarlier(String channel) throws Exception {
        long before;
        synchronized (this) {
            var current = viewMessages(channel);
            // Paging goes back from the oldest message shown; when nothing is shown, 0 is passed
            // as the bound.
            before = current.isEmpty() ? 0L : current.getFirst().sequence();
        }
        loadHistory(channel, before);
    }

    public void focusMessage(String channel, String id) throws Exception {
        // The message id is validated before it goes into the path, and the decoded reply must
        // match both the requested id and the channel.
        NativeTimeline.Message target = timeline.decodeMessage(request("/messages/" + messageId(id), null));
        if (!target.id().equals(id) || !target.channel().equals(channel)) throw new IOException("reply belongs to another message or channel");
        // The bound keeps sequence + 1 within the same limit; for example, target sequence 41
        // requests history before 42 so that the page can include the target.
        if (target.sequence() >= 9_007_199_254_740_991L) throw new IOException("history position unavailable");
        loadHistory(channel, target.sequence() + 1L);
    }

    private void loadHistory(String channel, long before) throws Exception {
        String expected; String context;
        synchronized (this) {
            requireOpen();
            // History is only fetched for a channel present in the current, fresh directory.
            if (!viewReady() || channelView.stream().noneMatch(item -> item.id().equals(channel)))
                throw new IOException("history view unavailable");
            // The timeline generation and connection context are captured so the page can be
            // rejected if either changes during the fetch.
            expected = timeline.generation();
            context = connectionContext;
        }
        JsonObject page = request("/history?channel=" + URLEncoder.encode(identifier(channel), StandardCharsets.UTF_8)
                + "&before=" + before + "&generation=" + URLEncoder.encode(expected, StandardCharsets.UTF_8), null);
        synchronized (this) {
            requireOpen();
            // A page is applied only if the view is still fresh and neither the connection context
            // nor the timeline generation moved during the request.
            if (!viewReady() || !context.equals(connectionContext) || !expected.equals(timeline.generation()))
                throw new IOException("history connection or permission view changed");
            history.page(page, channel, before, expected, timeline.cursor());
            viewVersion++;
        }
    }

    public JsonObject events(long cursor, String generation) throws Exception {
        // Arguments are checked before request(), so a bad cursor fails without touching the
        // session.
        if (cursor < 0 || generation == null || generation.length() > 256) throw new IllegalArgumentException("invalid cursor");
        return request("/events?cursor=" + cursor + "&generation=" + URLEncoder.encode(generation, StandardCharsets.UTF_8), null);
    }

    /**
     * The channel and nonce must be valid identifiers and replyTo a valid message id when given;
     * body is sent unchecked.
     */
    public JsonObject publish(String channel, String body, String nonce, String replyTo) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("channel", identifier(channel));
        request.addProperty("body", body);
        request.addProperty("nonce", identifier(nonce));
        if (replyTo != null) {
            request.addProperty("reply_to", messageId(replyTo));
        }
        return request("/messages", request);
    }

    public JsonObject edit(String message, String body, int revision, String nonce) throws Exception {
        JsonObject request = change(revision, nonce); request.addProperty("body", body);
        return request("/messages/" + messageId(message) + "/edit", request);
    }

    public JsonObject delete(String message, int revision, String nonce) throws Exception {
        return request("/messages/" + messageId(message) + "/delete", change(revision, nonce));
    }

    public JsonObject react(String message, String emoji, boolean active, String nonce) throws Exception {
        JsonObject request = new JsonObject(); request.addProperty("emoji", emoji);
        request.addProperty("active", active); request.addProperty("nonce", identifier(nonce));
        return request("/messages/" + messageId(message) + "/react", request);
    }

    /**
     * Edits and deletes share this body; revisions start at 1, so 0 or a negative value is refused
     * before any request.
     */
    private static JsonObject change(int revision, String nonce) {
        if (revision < 1) throw new IllegalArgumentException("invalid revision");
        JsonObject request = new JsonObject(); request.addProperty("revision", revision);
        request.addProperty("nonce", identifier(nonce)); return request;
    }

    private JsonObject request(String path, JsonObject body) throws Exception {
        String currentToken;
        long generation;
        // Token and version are snapshotted under the lock, and the network call then runs without
        // holding the monitor.
        synchronized (this) {
            requireOpen();
            if (!ready()) throw new IOException("native player session unavailable");
            currentToken = token;
            generation = sessionVersion;
        }
        JsonObject response;
        try {
            response = transport.request(URI.create(hub + "/v2/chat" + path), currentToken, body);
        } catch (Refused refused) {
            // A 401 drops the session only if it is still the one that made the call; an older
            // token being refused does not clear a newer session. Other statuses are just
            // rethrown.
            if (refused.status == 401) {
                synchronized (this) {
                    if (generation == sessionVersion && currentToken.equals(token)) {
                        sessionVersion++;
                        token = "";
                        expires = 0L;
                        timeline.clear();
                        history.clear();
                        channelView = List.of();
                        viewUpdated = 0L;
                    }
                }
            }
            throw refused;
        }
        // A response is discarded if the session was replaced or dropped while it was in flight; a
        // same-context renewal in exchange() does not bump the version, so its responses still
        // count.
        synchronized (this) {
            requireOpen();
            if (generation != sessionVersion) throw new IOException("native response belongs to an old connection");
        }
        return response;
    }

    /**
     * Synchronized and reentrant, so it is also called from inside the other synchronized blocks.
     */
    private synchronized void requireOpen() throws IOException {
        if (closed) throw new IOException("native connection changed");
    }

    @Override
    public synchronized void close() {
        closed = true;
        services = null;
        token = "";
        connectionContext = "";
        expires = 0L;
        verified = false;
        timeline.clear();
        history.clear();
        channelView = List.of();
        viewUpdated = 0L;
    }

    /**
     * Used for community, instance, channel, origin and nonce values: 1 to 128 characters from
     * letters, digits and _ . : -.
     */
    private static String identifier(String value) {
        if (value != null && value.matches("[A-Za-z0-9_.:-]{1,128}")) return value;
        throw new IllegalArgumentException("invalid native identifier");
    }
    /**
     * Narrower than identifier(): it excludes '.' and ':', since the value is placed directly in a
     * URL path.
     */
    private static String messageId(String value) {
        if (value != null && value.matches("[A-Za-z0-9_-]{1,128}")) return value;
        throw new IllegalArgumentException("invalid native message reference");
    }

    /**
     * The default Transport; it converts the HTTP helper's refusal into this class's Refused,
     * keeping the status so request() can see a 401.
     */
    private static JsonObject http(URI url, String token, JsonObject body) throws Exception {
        try { return NativeHttp.request(url, token, body); }
        catch (NativeHttp.Refused refused) { throw new Refused(refused.status); }
    }
}
