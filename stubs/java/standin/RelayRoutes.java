// Stand-in for the community hub (https://hub.wavechat.test): /hello, player sessions from w4ve1 proofs,
// native chat (channels, events, history, messages, edit, delete, react, profile, filters), Discord account
// linking, the community server table and the relay calls of the server's NativeTransport. State lives in memory.
// The hub shares the pairing the launcher writes (<run dir>/config/wavechat/identity.json, the run dir being
// system property standin.run, default run; an optional "name" field names that server in the community table).
// Stand-in extras (no auth, loopback only): POST /standin/post {channel,name,body,origin} posts a message from
// elsewhere; POST /standin/servers {instance,name} adds a community server; POST /standin/discord/code
// {discord_name} gives a code to confirm with /link <code>; POST /standin/discord/redeem {code,discord_name}
// finishes a code the player got from /link.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class RelayRoutes {
	public static final String HOST = "hub.wavechat.test";
	/** What /hello offers; other route installers may add theirs. */
	public static final Map<String, Boolean> CAPABILITIES = new ConcurrentHashMap<>(Map.of("native_chat", true));
	public static final Map<String, String> ENDPOINTS = new ConcurrentHashMap<>(Map.of("chat", "/v2/chat"));

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String KEY = "[A-Za-z0-9_.:-]{1,128}";
	private static final Map<String, String[]> CHANNELS = new LinkedHashMap<>(); // id -> {name, publish}
	static {
		CHANNELS.put("general", new String[] {"General", "true"});
		CHANNELS.put("news", new String[] {"News", "false"});
	}

	private record Pairing(String community, String instance, byte[] secret, String name) {}
	private record Session(String subject, String name, String connection, String instance, long expires) {}
	private record Msg(String id, String channel, String subject, String name, String origin, String body, String replyTo,
			long seq, long created, int rev, boolean deleted, Map<String, Set<String>> reactions, JsonObject provenance) {}
	private record Event(long cursor, String kind, Msg msg) {}
	private static final class Delivery {
		final String id = "d_" + hex(16);
		final Event event;
		final long born = now();
		long leaseUntil;
		Map<String, String> audience = Map.of();
		Delivery(Event event) { this.event = event; }
	}
	private static final class Profile { String account, display = "", bio = ""; int revision; }
	private static final class Fail extends RuntimeException {
		final int status;
		Fail(int status, String message) { super(message); this.status = status; }
	}

	private final String generation = "g" + hex(8), boot = hex(16);
	private Pairing pairing;
	private long pairingStamp = -1;
	private final Map<String, Session> sessions = new HashMap<>();
	private final Set<String> usedNonces = new HashSet<>();
	private final Map<String, Msg> messages = new LinkedHashMap<>();
	private final List<Event> events = new ArrayList<>();
	private final Map<String, String> posted = new HashMap<>(); // subject|nonce -> message id
	private final Map<String, Delivery> deliveries = new LinkedHashMap<>();
	private final Map<String, Profile> profiles = new HashMap<>();
	private final Map<String, Map<String, Boolean>> filters = new HashMap<>(); // subject -> origin -> permanent
	private final Map<String, String> servers = new TreeMap<>(); // instance -> name
	private final Map<String, String> links = new HashMap<>(); // subject -> discord name
	private final Map<String, String[]> codes = new HashMap<>(); // code -> {subject or "", discord name or "", expiry}
	private final Map<String, List<Long>> wrongCodes = new HashMap<>();
	private long sequence, cursor;

	public static void install(HubServer hub) {
		RelayRoutes r = new RelayRoutes();
		hub.route(HOST, "GET", "/hello", q -> r.handle(q, r::hello));
		hub.route(HOST, null, "/v2/", q -> r.handle(q, r::v2));
		hub.route(HOST, "POST", "/standin/", q -> r.handle(q, r::admin));
	}

	private interface Handler { JsonObject apply(HubServer.Request q); }

	private synchronized HubServer.Reply handle(HubServer.Request q, Handler h) {
		try {
			return HubServer.Reply.json(200, h.apply(q));
		} catch (Fail f) {
			System.err.println("[standin] hub: " + q.method() + " " + q.path() + ": " + f.status + " " + f.getMessage());
			JsonObject e = new JsonObject();
			e.addProperty("error", f.getMessage());
			return HubServer.Reply.json(f.status, e);
		} catch (RuntimeException bad) {
			System.err.println("[standin] hub: " + q.method() + " " + q.path() + ": " + bad);
			JsonObject e = new JsonObject();
			e.addProperty("error", "bad request: " + bad);
			return HubServer.Reply.json(400, e);
		}
	}

	private JsonObject hello(HubServer.Request q) {
		JsonObject o = new JsonObject(), chat = new JsonObject(), caps = new JsonObject(), ends = new JsonObject();
		o.addProperty("software", "wavechat-hub");
		chat.addProperty("community", pairing().community);
		o.add("native_chat", chat);
		CAPABILITIES.forEach(caps::addProperty);
		ENDPOINTS.forEach(ends::addProperty);
		o.add("capabilities", caps);
		o.add("endpoints", ends);
		return o;
	}

	private JsonObject v2(HubServer.Request q) {
		String p = q.path();
		boolean post = q.method().equals("POST");
		if (post && p.equals("/v2/chat/session")) return session(q.json());
		if (p.equals("/v2/community/servers")) return servers();
		if (p.startsWith("/v2/relay/") && post) return relay(p.substring(10), q);
		Session s = sessions.get(q.bearer());
		if (s == null || s.expires <= now()) throw new Fail(401, "no session");
		JsonObject b = post ? q.json() : null;
		return switch (p) {
			case "/v2/link/code" -> linkCode(s);
			case "/v2/link/confirm" -> linkConfirm(s, str(b, "code"));
			case "/v2/link/remove" -> {
				JsonObject o = new JsonObject();
				o.addProperty("removed", links.remove(s.subject) != null);
				yield o;
			}
			case "/v2/chat/filters" -> filters(s, b);
			case "/v2/chat/channels" -> channels();
			case "/v2/chat/profile" -> profile(s, b);
			case "/v2/chat/events" -> feed(s, Long.parseLong(q.query().getOrDefault("cursor", "0")), q.query().getOrDefault("generation", ""));
			case "/v2/chat/history" -> history(s, q.query());
			case "/v2/chat/messages" -> {
				if (b == null) throw new Fail(405, "POST only");
				yield publish(s.subject, s.name, s.instance, str(b, "channel"), str(b, "body"), str(b, "nonce"),
						b.has("reply_to") ? str(b, "reply_to") : "", native_());
			}
			default -> message(s, p, b);
		};
	}

	// ---- sessions and proofs

	private JsonObject session(JsonObject b) {
		JsonObject c = verify(str(b, "proof"), "wavechat");
		String uuid = str(c, "uuid").replace("-", ""), connection = str(c, "connection"), name = str(c, "name");
		if (!uuid.matches("[0-9a-f]{32}") || !connection.matches("[0-9a-f]{32}")) throw new Fail(401, "proof claims");
		Session s = new Session("minecraft:" + uuid, name, connection, str(c, "instance"), now() + 900);
		String token = "s_" + hex(24);
		sessions.put(token, s);
		profiles.computeIfAbsent(s.subject, k -> new Profile()).account = name;
		JsonObject o = new JsonObject();
		o.addProperty("token", token);
		o.addProperty("expires", s.expires);
		o.addProperty("community", pairing().community);
		o.addProperty("origin", s.instance);
		o.addProperty("subject", s.subject);
		o.addProperty("connection", connection);
		return o;
	}

	/** Checks a w4ve1 token signed with the pairing secret and returns its claims. */
	private JsonObject verify(String token, String audience) {
		Pairing pr = pairing();
		String[] part = token.split("\\.", -1);
		if (part.length != 3 || !part[0].equals("w4ve1")) throw new Fail(401, "not a w4ve1 proof");
		byte[] sig = Base64.getUrlDecoder().decode(part[2]);
		if (!MessageDigest.isEqual(sig, hmac(pr.secret, part[0] + "." + part[1]))) throw new Fail(401, "bad signature");
		JsonObject c = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(part[1]), StandardCharsets.UTF_8)).getAsJsonObject();
		long iat = c.get("iat").getAsLong(), exp = c.get("exp").getAsLong(), now = now();
		if (!audience.equals(str(c, "audience")) || !pr.community.equals(str(c, "community")) || !pr.instance.equals(str(c, "instance"))
				|| iat > now + 5 || exp < now || exp - iat > 300) throw new Fail(401, "proof expired or misdirected");
		if (!usedNonces.add(str(c, "nonce"))) throw new Fail(401, "proof replayed");
		return c;
	}

	private Pairing pairing() {
		Path file = Path.of(System.getProperty("standin.run", "run"), "config/wavechat/identity.json");
		try {
			long stamp = Files.getLastModifiedTime(file).toMillis();
			if (stamp != pairingStamp) {
				JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
				String instance = str(o, "instance");
				String name = o.has("name") ? str(o, "name") : instance.toLowerCase().replaceAll("[^a-z0-9_-]", "-");
				pairing = new Pairing(str(o, "community"), instance, str(o, "secret").trim().getBytes(StandardCharsets.UTF_8), name);
				pairingStamp = stamp;
				servers.put(instance, name);
			}
			return pairing;
		} catch (Exception unreadable) {
			throw new Fail(503, "hub has no pairing at " + file);
		}
	}

	// ---- community, filters, linking

	private JsonObject servers() {
		pairing();
		JsonArray rows = new JsonArray();
		servers.forEach((instance, name) -> {
			JsonObject row = new JsonObject();
			row.addProperty("instance", instance);
			row.addProperty("name", name);
			rows.add(row);
		});
		JsonObject o = new JsonObject();
		o.add("servers", rows);
		return o;
	}

	private JsonObject filters(Session s, JsonObject b) {
		Map<String, Boolean> mine = filters.computeIfAbsent(s.subject, k -> new TreeMap<>());
		if (b != null) {
			String origin = str(b, "origin");
			if (!servers.containsKey(origin)) throw new Fail(400, "unknown server");
			switch (str(b, "mode")) {
				case "on" -> mine.remove(origin);
				case "session", "forever" -> {
					if (!mine.containsKey(origin) && mine.size() >= 10) throw new Fail(409, "too many hidden servers");
					mine.put(origin, str(b, "mode").equals("forever"));
				}
				default -> throw new Fail(400, "unknown mode");
			}
		}
		JsonArray rows = new JsonArray();
		mine.forEach((origin, permanent) -> {
			JsonObject row = new JsonObject();
			row.addProperty("origin", origin);
			row.addProperty("permanent", permanent);
			rows.add(row);
		});
		JsonObject o = new JsonObject();
		o.add("filters", rows);
		return o;
	}

	private JsonObject linkCode(Session s) {
		String code = newCode(s.subject, "");
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		return o;
	}

	private String newCode(String subject, String discord) {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder c = new StringBuilder();
		for (int i = 0; i < 7; i++) c.append(i == 3 ? '-' : letters.charAt(RANDOM.nextInt(letters.length())));
		codes.put(c.toString(), new String[] {subject, discord, String.valueOf(now() + 600)});
		return c.toString();
	}

	private JsonObject linkConfirm(Session s, String code) {
		List<Long> wrong = wrongCodes.computeIfAbsent(s.subject, k -> new ArrayList<>());
		wrong.removeIf(t -> t < now() - 600);
		if (wrong.size() >= 5) throw new Fail(429, "too many wrong codes");
		code = code.toUpperCase();
		if (!code.matches("[A-Z0-9]{3}-?[A-Z0-9]{3}")) throw new Fail(400, "malformed code");
		if (code.length() == 6) code = code.substring(0, 3) + "-" + code.substring(3);
		String[] c = codes.get(code);
		if (c == null || c[1].isEmpty() || Long.parseLong(c[2]) < now()) {
			wrong.add(now());
			throw new Fail(403, "unknown or expired code");
		}
		codes.remove(code);
		links.put(s.subject, c[1]);
		JsonObject o = new JsonObject();
		o.addProperty("discord_name", c[1]);
		return o;
	}

	// ---- chat

	private JsonObject channels() {
		JsonArray rows = new JsonArray();
		CHANNELS.forEach((id, info) -> {
			JsonObject row = new JsonObject();
			row.addProperty("id", id);
			row.addProperty("name", info[0]);
			row.addProperty("publish", Boolean.parseBoolean(info[1]));
			row.addProperty("moderate", false);
			rows.add(row);
		});
		JsonObject o = new JsonObject();
		o.add("channels", rows);
		return o;
	}

	private JsonObject profile(Session s, JsonObject b) {
		Profile pf = profiles.get(s.subject);
		if (b != null) {
			if (b.get("revision").getAsInt() != pf.revision) throw new Fail(409, "profile changed");
			String display = str(b, "display_name"), bio = str(b, "bio");
			if (display.codePointCount(0, display.length()) > 48 || bio.codePointCount(0, bio.length()) > 500) throw new Fail(400, "too long");
			pf.display = display;
			pf.bio = bio;
			pf.revision++;
		}
		JsonObject o = new JsonObject();
		o.addProperty("community", pairing().community);
		o.addProperty("subject", s.subject);
		o.addProperty("account_name", pf.account);
		o.addProperty("display_name", pf.display);
		o.addProperty("bio", pf.bio);
		o.addProperty("revision", pf.revision);
		return o;
	}

	private JsonObject feed(Session s, long from, String gen) {
		JsonObject o = new JsonObject();
		o.addProperty("generation", generation);
		o.addProperty("cursor", cursor);
		JsonArray snapshot = new JsonArray(), changes = new JsonArray();
		List<Event> since = events.stream().filter(e -> e.cursor > from).toList();
		boolean reset = !gen.equals(generation) || from > cursor || since.size() > 100
				|| !events.isEmpty() && from < events.getFirst().cursor - 1;
		o.addProperty("reset", reset);
		if (reset) {
			List<Msg> all = new ArrayList<>(messages.values());
			for (Msg m : all.subList(Math.max(0, all.size() - 100), all.size())) snapshot.add(json(m, s.subject));
		} else {
			for (Event e : since) {
				JsonObject row = new JsonObject();
				row.addProperty("cursor", e.cursor);
				row.addProperty("kind", e.kind);
				row.addProperty("message", e.msg.id);
				row.addProperty("channel", e.msg.channel);
				row.add("payload", json(e.msg, s.subject));
				changes.add(row);
			}
		}
		o.add("messages", snapshot);
		o.add("events", changes);
		return o;
	}

	private JsonObject history(Session s, Map<String, String> query) {
		String channel = query.getOrDefault("channel", "");
		long before = Long.parseLong(query.getOrDefault("before", "0"));
		if (!CHANNELS.containsKey(channel)) throw new Fail(404, "no such channel");
		if (!generation.equals(query.get("generation"))) throw new Fail(409, "generation changed");
		List<Msg> older = messages.values().stream().filter(m -> m.channel.equals(channel) && (before <= 0 || m.seq < before)).toList();
		List<Msg> page = older.subList(Math.max(0, older.size() - 50), older.size());
		JsonArray rows = new JsonArray();
		for (Msg m : page) rows.add(json(m, s.subject));
		JsonObject o = new JsonObject();
		o.addProperty("generation", generation);
		o.addProperty("channel", channel);
		o.addProperty("before", before);
		o.addProperty("cursor", cursor);
		o.add("messages", rows);
		o.addProperty("more", older.size() > page.size());
		o.addProperty("next_before", page.isEmpty() ? 0 : page.getFirst().seq);
		return o;
	}

	/** GET /v2/chat/messages/{id}, POST .../{id}/edit|delete|react. */
	private JsonObject message(Session s, String path, JsonObject b) {
		if (!path.startsWith("/v2/chat/messages/")) throw new Fail(404, "no such route");
		String[] seg = path.substring("/v2/chat/messages".length()).split("/");
		Msg m = messages.get(seg[1]);
		if (m == null) throw new Fail(404, "no such message");
		if (seg.length == 2 && b == null) return json(m, s.subject);
		if (seg.length != 3 || b == null) throw new Fail(404, "no such route");
		Msg next;
		String kind;
		if (seg[2].equals("react")) {
			String emoji = str(b, "emoji");
			if (emoji.isEmpty() || emoji.codePointCount(0, emoji.length()) > 64) throw new Fail(400, "bad emoji");
			Map<String, Set<String>> r = new TreeMap<>();
			m.reactions.forEach((k, v) -> r.put(k, new TreeSet<>(v)));
			Set<String> who = r.computeIfAbsent(emoji, k -> new TreeSet<>());
			boolean changed = b.get("active").getAsBoolean() ? who.add(s.subject) : who.remove(s.subject);
			if (who.isEmpty()) r.remove(emoji);
			if (r.size() > 12) throw new Fail(409, "too many reactions");
			if (!changed) return json(m, s.subject);
			next = with(m, m.body, m.deleted, r);
			kind = "reaction";
		} else {
			if (!m.subject.equals(s.subject)) throw new Fail(403, "not yours");
			if (m.deleted || b.get("revision").getAsInt() != m.rev) throw new Fail(409, "message changed");
			if (seg[2].equals("edit")) {
				String body = str(b, "body");
				if (body.isBlank() || body.codePointCount(0, body.length()) > 8000) throw new Fail(400, "bad body");
				next = with(m, body, false, m.reactions);
				kind = "edited";
			} else if (seg[2].equals("delete")) {
				next = with(m, "", true, Map.of());
				kind = "deleted";
			} else throw new Fail(404, "no such route");
		}
		record(kind, next);
		return json(next, s.subject);
	}

	private static Msg with(Msg m, String body, boolean deleted, Map<String, Set<String>> reactions) {
		return new Msg(m.id, m.channel, m.subject, m.name, m.origin, body, m.replyTo, m.seq, m.created, m.rev + 1, deleted,
				reactions, m.provenance);
	}

	private JsonObject publish(String subject, String name, String origin, String channel, String body, String nonce,
			String replyTo, JsonObject provenance) {
		String done = posted.get(subject + "|" + nonce);
		if (done != null) return json(messages.get(done), subject);
		String[] info = CHANNELS.get(channel);
		if (info == null) throw new Fail(404, "no such channel");
		if (!Boolean.parseBoolean(info[1]) && subject.startsWith("minecraft:")) throw new Fail(403, "read-only channel");
		if (body.isBlank() || body.codePointCount(0, body.length()) > 8000) throw new Fail(400, "bad body");
		if (!replyTo.isEmpty() && (!messages.containsKey(replyTo) || !messages.get(replyTo).channel.equals(channel)))
			throw new Fail(400, "reply to an unknown message");
		if (!origin.matches(KEY) || name.isEmpty() || name.codePointCount(0, name.length()) > 64) throw new Fail(400, "bad author");
		Profile pf = profiles.get(subject);
		String shown = pf != null && !pf.display.isEmpty() ? pf.display : name;
		Msg m = new Msg("m_" + hex(16), channel, subject, shown, origin, body, replyTo, ++sequence, System.currentTimeMillis(), 1,
				false, Map.of(), provenance);
		posted.put(subject + "|" + nonce, m.id);
		record("created", m);
		return json(m, subject);
	}

	/** Stores a change as an event and, unless it is this server's own game chat coming back, a delivery. */
	private void record(String kind, Msg m) {
		messages.put(m.id, m);
		Event e = new Event(++cursor, kind, m);
		events.add(e);
		if (events.size() > 1000) events.removeFirst();
		boolean ownCapture = kind.equals("created") && m.provenance.get("kind").getAsString().equals("game-capture")
				&& pairing != null && m.origin.equals(pairing.instance);
		if (!ownCapture) {
			Delivery d = new Delivery(e);
			deliveries.put(d.id, d);
		}
	}

	private JsonObject json(Msg m, String viewer) {
		JsonObject o = new JsonObject(), counts = new JsonObject();
		JsonArray own = new JsonArray();
		o.addProperty("community", pairing().community);
		o.addProperty("id", m.id);
		o.addProperty("channel", m.channel);
		o.addProperty("subject", m.subject);
		o.addProperty("name", m.name);
		o.addProperty("origin", m.origin);
		o.addProperty("body", m.body);
		if (m.replyTo.isEmpty()) o.add("reply_to", null); else o.addProperty("reply_to", m.replyTo);
		o.addProperty("sequence", m.seq);
		o.addProperty("created_ms", m.created);
		o.addProperty("revision", m.rev);
		o.addProperty("deleted", m.deleted);
		m.reactions.forEach((emoji, who) -> {
			counts.addProperty(emoji, who.size());
			if (viewer != null && who.contains(viewer)) own.add(emoji);
		});
		o.add("reactions", counts);
		o.add("provenance", m.provenance);
		if (viewer != null) o.add("own_reactions", own);
		return o;
	}

	private static JsonObject native_() {
		JsonObject p = new JsonObject();
		p.addProperty("kind", "native");
		return p;
	}

	// ---- relay (the game server's NativeTransport)

	private JsonObject relay(String action, HubServer.Request q) {
		verify(q.bearer(), "wavechat-relay");
		JsonObject b = q.json(), o = new JsonObject();
		switch (action) {
			case "claim" -> {
				Map<String, String> roster = roster(b);
				JsonArray rows = new JsonArray();
				long now = now();
				for (Iterator<Delivery> it = deliveries.values().iterator(); it.hasNext(); ) {
					Delivery d = it.next();
					if (d.born < now - 60) { it.remove(); continue; }
					if (d.leaseUntil > now || rows.size() >= 100) continue;
					d.leaseUntil = now + 10;
					d.audience = audience(d, roster);
					JsonObject row = new JsonObject(), contexts = new JsonObject();
					JsonArray players = new JsonArray();
					d.audience.forEach((uuid, conn) -> { players.add(uuid); contexts.addProperty(uuid, conn); });
					row.addProperty("id", d.id);
					row.addProperty("kind", d.event.kind);
					row.addProperty("expires", now + 30);
					row.add("players", players);
					row.add("contexts", contexts);
					row.add("message", json(d.event.msg, null));
					rows.add(row);
				}
				o.add("deliveries", rows);
			}
			case "validate" -> {
				Delivery d = deliveries.get(str(b, "delivery"));
				if (d == null) throw new Fail(404, "no such delivery");
				JsonArray players = new JsonArray();
				audience(d, roster(b)).forEach((uuid, conn) -> {
					if (conn.equals(d.audience.get(uuid))) players.add(uuid);
				});
				o.add("players", players);
			}
			case "receipt" -> deliveries.remove(str(b, "delivery"));
			case "capture" -> {
				String uuid = str(b, "uuid").replace("-", ""), connection = str(b, "connection");
				if (!connection.matches("[0-9a-f]{32}")) throw new Fail(400, "bad connection");
				JsonObject prov = new JsonObject();
				prov.addProperty("kind", "game-capture");
				prov.addProperty("boot", boot);
				prov.addProperty("event", hex(16));
				prov.addProperty("connection", connection);
				prov.addProperty("signature_sha256", "");
				o = publish("minecraft:" + uuid, str(b, "name"), pairing().instance, str(b, "channel"), str(b, "text"), str(b, "nonce"), "", prov);
			}
			case "left" -> {
				String subject = "minecraft:" + str(b, "uuid").replace("-", ""), connection = str(b, "connection");
				Map<String, Boolean> mine = filters.get(subject);
				if (mine != null) mine.values().removeIf(permanent -> !permanent);
				sessions.values().removeIf(s -> s.subject.equals(subject) && s.connection.equals(connection));
			}
			default -> throw new Fail(404, "no such relay call");
		}
		return o;
	}

	private static Map<String, String> roster(JsonObject b) {
		Map<String, String> roster = new LinkedHashMap<>();
		for (JsonElement row : b.getAsJsonArray("roster"))
			roster.put(str(row.getAsJsonObject(), "uuid"), str(row.getAsJsonObject(), "connection"));
		if (roster.size() > 100) throw new Fail(400, "roster too large");
		return roster;
	}

	/** The roster players who have not hidden the message's server. */
	private Map<String, String> audience(Delivery d, Map<String, String> roster) {
		Map<String, String> out = new LinkedHashMap<>();
		roster.forEach((uuid, conn) -> {
			Map<String, Boolean> hidden = filters.getOrDefault("minecraft:" + uuid.replace("-", ""), Map.of());
			if (!hidden.containsKey(d.event.msg.origin)) out.put(uuid, conn);
		});
		return out;
	}

	// ---- stand-in extras

	private JsonObject admin(HubServer.Request q) {
		JsonObject b = q.json(), o = new JsonObject();
		switch (q.path()) {
			case "/standin/post" -> {
				String name = str(b, "name"), origin = b.has("origin") ? str(b, "origin") : "discord";
				return publish("standin:" + name.toLowerCase().replaceAll("[^a-z0-9_]", "_"), name, origin, str(b, "channel"),
						str(b, "body"), hex(16), "", native_());
			}
			case "/standin/servers" -> {
				String instance = str(b, "instance"), name = str(b, "name");
				if (!instance.matches(KEY) || !name.matches("[a-z0-9][a-z0-9_-]{0,23}")) throw new Fail(400, "bad server");
				servers.put(instance, name);
				return servers();
			}
			case "/standin/discord/code" -> o.addProperty("code", newCode("", str(b, "discord_name")));
			case "/standin/discord/redeem" -> {
				String[] c = codes.remove(str(b, "code").toUpperCase());
				if (c == null || c[0].isEmpty() || Long.parseLong(c[2]) < now()) throw new Fail(403, "unknown or expired code");
				links.put(c[0], str(b, "discord_name"));
				o.addProperty("subject", c[0]);
			}
			default -> throw new Fail(404, "no such stand-in route");
		}
		return o;
	}

	// ---- helpers

	private static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		if (e == null || !e.isJsonPrimitive()) throw new Fail(400, "missing " + key);
		return e.getAsString();
	}

	static byte[] hmac(byte[] key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	private static long now() { return System.currentTimeMillis() / 1000L; }
}
