// Stand-in for the mod's own web services (api.chatmod.example, dl.chatmod.example, and the same paths on the
// hub, hub.wavechat.test): the emote manifest and its images, chat media, the upload endpoint with its form
// actions (Discord channels and members, edits, private messages and friends), chat sync (session, events,
// reply, react; a reply is also said in the game's chat as a quoting line) and the update manifest with the jar it
// names. All state is in memory; each answer is worked out from the request and that state.
// Stand-in extra on the hub: POST /standin/dm (another player's private message or friend action, see standinDm).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

import standin.HubServer.Reply;
import standin.HubServer.Request;
import xyz.melvator.wavemotes.server.UploadToken;

/**
 * Handlers installed on the hub answer from static in-memory state: emotes with generated disc
 * images, uploaded media keyed by a SHA-256 prefix, private messages and friend asks, chat posts,
 * and jars built per version on demand. prove accepts a one-use HMAC vouch or a name that
 * MusicRoutes.joined accepts with the server id, and it records the account; private messages and
 * chat sync then use random hex tokens from dm_login or the session route. Heard lines, replies,
 * edits and reactions all bump nextEvent, so an events poll returns posts above the client's
 * cursor, or all posts when its generation differs.
 */
public final class ServiceRoutes {
	private static final String API = "api.chatmod.example", DL = "dl.chatmod.example", HUB = "hub.wavechat.test";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int MAX_UPLOAD = 16 * 1024 * 1024;

	private ServiceRoutes() {}

	/** A player as a proof or a session token shows them: 32-hex UUID and name. */
	private record Account(String uuid, String name) {}

	/** A server emote: its glyph image (null = the jar draws it) and, when animated, its GIF. */
	private record Emote(String name, int codepoint, String file, String gif) {}

	private record Media(String type, byte[] data) {}

	private record Dm(long id, String senderUuid, String senderName, String recipientUuid, String recipientName, String body, long created) {}

	private record Presence(String serverName, String serverAddress, long lastSeen) {}

	/** One chat message of the chat-sync service, with who reacted with what. */
	private static final class Post {
		final String id, author, replyTo;
		String body;
		boolean edited;
		final Map<String, Set<String>> reactions = new LinkedHashMap<>();
		long event;

		Post(String id, String author, String body, String replyTo) {
			this.id = id;
			this.author = author;
			this.body = body;
			this.replyTo = replyTo;
		}
	}

	private static final Map<String, Emote> EMOTES = new LinkedHashMap<>();
	private static final Map<String, byte[]> EMOTE_IMAGES = new HashMap<>();
	private static final Map<String, Media> MEDIA = new ConcurrentHashMap<>();
	private static final Set<String> SPENT_VOUCHES = ConcurrentHashMap.newKeySet();
	private static final Map<String, Account> DM_TOKENS = new ConcurrentHashMap<>();
	private static final Map<String, Account> CHAT_TOKENS = new ConcurrentHashMap<>();
	private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
	private static final Map<String, Presence> PRESENCE = new ConcurrentHashMap<>();
	private static final List<Dm> DMS = new ArrayList<>();
	/** uuid → uuids they asked to be friends with; two-way asks are friends. */
	private static final Map<String, Set<String>> ASKED = new HashMap<>();
	private static final Map<String, Post> POSTS = new LinkedHashMap<>();
	private static final Map<String, String> NONCES = new HashMap<>();
	private static final Map<String, Long> LAST_REACT = new ConcurrentHashMap<>();
	private static final Map<String, byte[]> JARS = new ConcurrentHashMap<>();
	private static final String GENERATION = HexFormat.of().formatHex(bytes(8));
	private static final Map<String, String> CHANNELS = new LinkedHashMap<>();
	private static final Map<String, String> CHANNEL_CATEGORY = new HashMap<>();
	private static final Map<String, String[]> GUILD = new LinkedHashMap<>();
	private static long nextDm = 1, nextPost = 1_000_000_001L, nextEvent;
	/** The game server whose chat the chat-sync service hears and speaks in. */
	private static volatile MinecraftServer server;

	public static void install(HubServer hub) {
		emotes();
		channel("100000000000000001", "general", "General Channels");
		channel("100000000000000002", "screenshots", "General Channels");
		channel("100000000000000003", "builds", "Members Cave");
		GUILD.put("200000000000000001", new String[] {"moderator_kim", "Kim (mod)", ""});
		GUILD.put("200000000000000002", new String[] {"builder.jo", "Jo", ""});
		for (String host : new String[] {API, HUB}) {
			hub.route(host, "GET", "/v1/emotes/", ServiceRoutes::emote);
			hub.route(host, "GET", "/v1/media/", ServiceRoutes::media);
			hub.route(host, "POST", "/v1/upload", ServiceRoutes::upload);
			hub.route(host, null, "/v1/music/chat/", ServiceRoutes::chat);
		}
		for (String host : new String[] {DL, HUB}) hub.route(host, "GET", "/dl/", ServiceRoutes::download);
		hub.route(HUB, "POST", "/standin/dm", ServiceRoutes::standinDm);
		// The hub names these services; music lives where the music routes are.
		RelayRoutes.CAPABILITIES.put("upload", true);
		RelayRoutes.CAPABILITIES.put("dm", true);
		RelayRoutes.ENDPOINTS.put("upload", "/v1/upload");
		RelayRoutes.ENDPOINTS.put("media", "/v1/media/");
		RelayRoutes.ENDPOINTS.put("emotes", "/v1/emotes/manifest.json");
		RelayRoutes.ENDPOINTS.put("updates", "/dl/client-latest.json");
		RelayRoutes.ENDPOINTS.put("music", "https://" + API + "/v1/music/");
		// The chat-sync service hears the game server's chat, as its server plugin would.
		ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> heard(sender.method_7334().getName(), message.method_44862()));
		ServerLifecycleEvents.SERVER_STARTED.register(started -> server = started);
	}

	/** A line said in the game's chat, as the chat-sync service hears it; returns its message id. */
	private static synchronized String heard(String author, String body) {
		Post post = new Post(Long.toString(nextPost++), author, body, "");
		POSTS.put(post.id, post);
		post.event = ++nextEvent;
		return post.id;
	}

	// ---- emotes -------------------------------------------------------------------------------------------

	/** The jar's own emotes (embedded: no image) plus three this service adds, one also animated. */
	private static void emotes() {
		try (InputStream in = ServiceRoutes.class.getResourceAsStream("/assets/wavechat/emotes.json")) {
			if (in != null) {
				JsonObject own = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("emotes");
				for (var e : own.entrySet()) EMOTES.put(e.getKey(), new Emote(e.getKey(), e.getValue().getAsInt(), null, null));
			}
		} catch (Exception e) {
			System.err.println("[standin] emotes.json: " + e);
		}
		String[][] extra = {{"party", "E200", "ff8a00"}, {"wavechat", "E201", "3b82f6"}, {"dance", "E202", "22c55e"}};
		for (String[] x : extra) {
			int rgb = Integer.parseInt(x[2], 16);
			EMOTE_IMAGES.put(x[0] + ".png", disc(rgb, "png"));
			String gif = x[0].equals("dance") ? "dance.gif" : null;
			if (gif != null) EMOTE_IMAGES.put(gif, disc(rgb, "gif"));
			EMOTES.put(x[0], new Emote(x[0], Integer.parseInt(x[1], 16), x[0] + ".png", gif));
		}
	}

	/**
	 * An 18×18 coloured disc in the given image format; as a GIF it moves: 20 frames, each a shade bluer, with no delay
	 * set (the mod shows each for 100 ms).
	 */
	private static byte[] disc(int rgb, String format) {
		boolean gif = "gif".equals(format);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(stream);
			if (gif) writer.prepareWriteSequence(null);
			for (int frame = 0; frame < (gif ? 20 : 1); frame++) {
				BufferedImage img = new BufferedImage(18, 18, gif ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(rgb + frame * 8));
				g.fillOval(1, 1, 16, 16);
				g.dispose();
				if (gif) writer.writeToSequence(new IIOImage(img, null, null), null);
				else writer.write(img);
			}
			if (gif) writer.endWriteSequence();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** GET /v1/emotes/manifest.json, and each image it names next to it. */
	private static Reply emote(Request r) {
		String name = r.path().substring("/v1/emotes/".length());
		if (name.equals("manifest.json")) {
			JsonArray list = new JsonArray();
			StringBuilder all = new StringBuilder();
			for (Emote e : EMOTES.values()) {
				JsonObject o = new JsonObject();
				o.addProperty("name", e.name());
				o.addProperty("codepoint", String.format("U+%04X", e.codepoint()));
				if (e.file() != null) o.addProperty("file", e.file());
				if (e.gif() != null) o.addProperty("gif", e.gif());
				list.add(o);
				all.append(o);
			}
			JsonObject manifest = new JsonObject();
			// The version changes whenever the emote set does.
			manifest.addProperty("version", sha256(all.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 12));
			manifest.add("emotes", list);
			return Reply.json(200, manifest);
		}
		byte[] image = EMOTE_IMAGES.get(name);
		return image == null ? Reply.text(404, "no emote image " + name) : Reply.bytes(name.endsWith(".gif") ? "image/gif" : "image/png", image);
	}

	// ---- media --------------------------------------------------------------------------------------------

	private static Reply media(Request r) {
		Media m = MEDIA.get(r.path().substring("/v1/media/".length()));
		return m == null ? Reply.text(404, "no such media") : Reply.bytes(m.type(), m.data());
	}

	// ---- the upload endpoint ------------------------------------------------------------------------------

	private static Reply upload(Request r) throws Exception {
		String type = r.header("Content-Type");
		if (type.startsWith("multipart/form-data")) return uploadImage(r, type);
		Map<String, String> form = form(r.text());
		String action = form.getOrDefault("action", "");
		if (action.startsWith("dm_") || action.startsWith("friend_")) return dm(action, form);
		Account who = prove(form);
		if (who == null) return Reply.text(401, "proof not accepted");
		return switch (action) {
			case "channels" -> {
				JsonArray list = new JsonArray();
				CHANNELS.forEach((id, name) -> {
					JsonObject o = new JsonObject();
					o.addProperty("id", id);
					o.addProperty("name", name);
					o.addProperty("category", CHANNEL_CATEGORY.get(id));
					list.add(o);
				});
				yield wrap("channels", list);
			}
			case "members" -> {
				JsonArray list = new JsonArray();
				Map<String, String[]> members = new LinkedHashMap<>(GUILD);
				// Every player who proved themselves here is in the guild too, by their game name.
				ACCOUNTS.values().forEach(a -> members.putIfAbsent(discordId(a.uuid()), new String[] {a.name().toLowerCase(), a.name(), a.name()}));
				members.forEach((id, m) -> {
					JsonObject o = new JsonObject();
					o.addProperty("id", id);
					o.addProperty("name", m[0]);
					o.addProperty("display", m[1]);
					o.addProperty("ign", m[2]);
					o.addProperty("mention", m[0]);
					list.add(o);
				});
				yield wrap("members", list);
			}
			case "edit" -> {
				String original = form.getOrDefault("original", "").strip(), replacement = form.getOrDefault("replacement", "").strip();
				if (original.isEmpty() || replacement.isEmpty() || original.equals(replacement)) yield Reply.text(400, "nothing to edit");
				if (replacement.length() > 256) yield Reply.text(400, "edit too long");
				yield edit(who, original, replacement);
			}
			default -> Reply.text(400, "unknown action " + action);
		};
	}

	/** Edits the author's newest message with that body; chat sync then reports it as edited. */
	private static synchronized Reply edit(Account who, String original, String replacement) {
		Post found = null;
		for (Post p : POSTS.values()) if (p.author.equalsIgnoreCase(who.name()) && p.body.equals(original)) found = p;
		if (found == null) return Reply.text(404, "no message of yours reads that");
		found.body = replacement;
		found.edited = true;
		found.event = ++nextEvent;
		return new Reply(204, "text/plain", new byte[0]);
	}

	/** The multipart upload: proof, caption, Discord channel ("" = the community feed) and the image. */
	private static Reply uploadImage(Request r, String type) {
		int at = type.indexOf("boundary=");
		if (at < 0) return Reply.text(400, "no boundary");
		Map<String, byte[]> parts = new HashMap<>();
		multipart(r.body(), type.substring(at + 9).replace("\"", ""), parts);
		Map<String, String> fields = new HashMap<>();
		parts.forEach((k, v) -> { if (!k.equals("file")) fields.put(k, new String(v, StandardCharsets.UTF_8)); });
		Account who = prove(fields);
		if (who == null) return Reply.text(401, "proof not accepted");
		byte[] file = parts.get("file");
		if (file == null || file.length == 0) return Reply.text(400, "no file");
		if (file.length > MAX_UPLOAD) return Reply.text(413, "file too large");
		String ext = imageType(file);
		if (ext == null) return Reply.text(415, "not an image");
		String channel = fields.getOrDefault("discordChannel", "");
		if (!channel.isEmpty() && !CHANNELS.containsKey(channel)) return Reply.text(404, "unknown channel " + channel);
		if (fields.getOrDefault("caption", "").length() > 200) return Reply.text(400, "caption too long");
		String id = sha256(file).substring(0, 16) + "." + ext;
		MEDIA.put(id, new Media("image/" + ("jpg".equals(ext) ? "jpeg" : ext), file));
		// What the community feed or the Discord channel then shows.
		System.out.println("[standin] upload by " + who.name() + " to " + (channel.isEmpty() ? "the community" : "#" + CHANNELS.get(channel))
				+ ": " + id + " (" + file.length + " bytes) \"" + fields.getOrDefault("caption", "") + "\"");
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("channel", channel.isEmpty() ? "community" : CHANNELS.get(channel));
		o.addProperty("by", who.name());
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(file));
			if (img != null) o.addProperty("token", "[img:" + id + ":" + img.getWidth() + "x" + img.getHeight() + "]");
		} catch (Exception unreadable) {
			// No size for formats ImageIO cannot read.
		}
		return Reply.json(200, o);
	}

	/** The extension for an image's magic bytes, or null when it is not an image. */
	private static String imageType(byte[] d) {
		if (starts(d, 0x89, 'P', 'N', 'G')) return "png";
		if (starts(d, 0xFF, 0xD8, 0xFF)) return "jpg";
		if (starts(d, 'G', 'I', 'F', '8')) return "gif";
		if (starts(d, 'B', 'M')) return "bmp";
		if (starts(d, 'R', 'I', 'F', 'F') && d.length > 12 && new String(d, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) return "webp";
		return null;
	}

	private static boolean starts(byte[] d, int... magic) {
		if (d.length < magic.length) return false;
		for (int i = 0; i < magic.length; i++) if ((d[i] & 0xFF) != magic[i]) return false;
		return true;
	}

	// ---- private messages and friends ---------------------------------------------------------------------

	private static synchronized Reply dm(String action, Map<String, String> form) {
		if (action.equals("dm_login")) {
			Account who = prove(form);
			if (who == null) return Reply.text(401, "proof not accepted");
			String token = HexFormat.of().formatHex(bytes(24));
			DM_TOKENS.put(token, who);
			JsonObject o = new JsonObject();
			o.addProperty("uuid", who.uuid());
			o.addProperty("token", token);
			return Reply.json(200, o);
		}
		Account me = DM_TOKENS.get(form.getOrDefault("token", ""));
		if (me == null) return Reply.text(401, "unknown token");
		String other = uuid(form.getOrDefault(action.equals("dm_send") ? "recipientUuid" : "otherUuid", ""));
		String otherName = form.getOrDefault(action.equals("dm_send") ? "recipientName" : "otherName", "");
		switch (action) {
			case "dm_sync" -> {
				PRESENCE.put(me.uuid(), new Presence(form.getOrDefault("serverName", ""), form.getOrDefault("serverAddress", ""), System.currentTimeMillis()));
				long after = parseLong(form.getOrDefault("after", "0"));
				JsonArray messages = new JsonArray();
				long cursor = after;
				for (Dm m : DMS) {
					if (m.id() <= after || !(m.senderUuid().equals(me.uuid()) || m.recipientUuid().equals(me.uuid()))) continue;
					messages.add(json(m));
					cursor = m.id();
				}
				JsonObject o = new JsonObject();
				o.add("messages", messages);
				o.addProperty("cursor", cursor);
				o.add("social", social(me));
				return Reply.json(200, o);
			}
			case "dm_send" -> {
				String body = form.getOrDefault("body", "").strip();
				if (other == null || other.equals(me.uuid())) return Reply.text(400, "bad recipient");
				if (body.isEmpty() || body.length() > 500) return Reply.text(400, "message must be 1 to 500 characters");
				if (!otherName.matches("[A-Za-z0-9_]{1,16}")) otherName = ACCOUNTS.containsKey(other) ? ACCOUNTS.get(other).name() : "Player";
				Dm m = new Dm(nextDm++, me.uuid(), me.name(), other, otherName, body, System.currentTimeMillis());
				DMS.add(m);
				return Reply.json(200, wrapJson("message", json(m)));
			}
			case "friend_request", "friend_accept", "friend_remove" -> {
				if (other == null || other.equals(me.uuid())) return Reply.text(400, "bad player");
				if (!otherName.isEmpty() && !ACCOUNTS.containsKey(other)) ACCOUNTS.put(other, new Account(other, otherName));
				Set<String> mine = ASKED.computeIfAbsent(me.uuid(), k -> new LinkedHashSet<>());
				if (action.equals("friend_remove")) {
					mine.remove(other);
					ASKED.getOrDefault(other, new LinkedHashSet<>()).remove(me.uuid());
				} else if (action.equals("friend_accept") && !ASKED.getOrDefault(other, Set.of()).contains(me.uuid())) {
					return Reply.text(409, "no request from that player");
				} else {
					mine.add(other);
				}
				return Reply.json(200, wrapJson("social", social(me)));
			}
			default -> {
				return Reply.text(400, "unknown action " + action);
			}
		}
	}

	/**
	 * Stand-in extra (no auth): POST /standin/dm {from, to, body} or {from, to, action: friend_request|friend_accept|
	 * friend_remove}: the offline player named from sends to (or does that to) the player named to, as their client would.
	 */
	private static Reply standinDm(Request r) {
		JsonObject b = r.json();
		Account from = offline(b.get("from").getAsString()), to = offline(b.get("to").getAsString());
		String token = "standin-" + from.uuid();
		DM_TOKENS.put(token, from);
		ACCOUNTS.put(from.uuid(), from);
		ACCOUNTS.putIfAbsent(to.uuid(), to);
		Map<String, String> form = new HashMap<>(Map.of("token", token, "recipientUuid", to.uuid(), "recipientName", to.name(),
				"otherUuid", to.uuid(), "otherName", to.name(), "body", b.has("body") ? b.get("body").getAsString() : ""));
		return dm(b.has("action") ? b.get("action").getAsString() : "dm_send", form);
	}

	private static Account offline(String name) {
		return new Account(uuid(Launcher.offline(name).toString()), name);
	}

	private static JsonObject json(Dm m) {
		JsonObject o = new JsonObject();
		o.addProperty("id", m.id());
		o.addProperty("senderUuid", m.senderUuid());
		o.addProperty("senderName", m.senderName());
		o.addProperty("recipientUuid", m.recipientUuid());
		o.addProperty("recipientName", m.recipientName());
		o.addProperty("body", m.body());
		o.addProperty("created", m.created());
		return o;
	}

	/** Friends (asked both ways), requests to me, requests from me. Online = synced in the last 15 s. */
	private static JsonObject social(Account me) {
		JsonArray friends = new JsonArray(), incoming = new JsonArray(), outgoing = new JsonArray();
		Set<String> mine = ASKED.getOrDefault(me.uuid(), Set.of());
		Set<String> everyone = new LinkedHashSet<>(mine);
		ASKED.forEach((who, asked) -> { if (asked.contains(me.uuid())) everyone.add(who); });
		for (String other : everyone) {
			boolean out = mine.contains(other), in = ASKED.getOrDefault(other, Set.of()).contains(me.uuid());
			Account a = ACCOUNTS.getOrDefault(other, new Account(other, "Player"));
			JsonObject o = new JsonObject();
			o.addProperty("uuid", other);
			o.addProperty("name", a.name());
			if (out && in) {
				Presence p = PRESENCE.get(other);
				o.addProperty("online", p != null && System.currentTimeMillis() - p.lastSeen() < 15_000);
				o.addProperty("serverName", p == null ? "" : p.serverName());
				o.addProperty("serverAddress", p == null ? "" : p.serverAddress());
				o.addProperty("lastSeen", p == null ? 0 : p.lastSeen());
				friends.add(o);
			} else (out ? outgoing : incoming).add(o);
		}
		JsonObject social = new JsonObject();
		social.add("friends", friends);
		social.add("incoming", incoming);
		social.add("outgoing", outgoing);
		return social;
	}

	// ---- chat sync ----------------------------------------------------------------------------------------

	private static synchronized Reply chat(Request r) {
		String what = r.path().substring("/v1/music/chat/".length());
		if (what.equals("session") && r.method().equals("POST")) {
			JsonObject in = r.json();
			Map<String, String> proof = new HashMap<>();
			proof.put("username", in.has("username") ? in.get("username").getAsString() : "");
			proof.put("serverId", in.has("serverId") ? in.get("serverId").getAsString() : "");
			Account who = prove(proof);
			if (who == null) return Reply.text(401, "proof not accepted");
			String token = HexFormat.of().formatHex(bytes(24));
			CHAT_TOKENS.put(token, who);
			return Reply.json(200, wrapJson("token", new com.google.gson.JsonPrimitive(token)));
		}
		Account me = CHAT_TOKENS.get(r.header("X-WaveChat-Session"));
		if (me == null) return Reply.text(401, "no session");
		switch (what) {
			case "events" -> {
				// Another generation (or none yet) starts over from the beginning.
				long cursor = GENERATION.equals(r.query().getOrDefault("generation", "")) ? parseLong(r.query().getOrDefault("cursor", "0")) : 0;
				JsonArray events = new JsonArray();
				for (Post p : POSTS.values()) if (p.event > cursor) events.add(json(p, me));
				JsonObject o = new JsonObject();
				o.add("events", events);
				o.addProperty("generation", GENERATION);
				o.addProperty("cursor", nextEvent);
				return Reply.json(200, o);
			}
			case "reply" -> {
				JsonObject in = r.json();
				String target = in.has("reply_to") ? in.get("reply_to").getAsString() : "";
				String body = in.has("body") ? in.get("body").getAsString().strip() : "";
				String nonce = me.uuid() + "|" + (in.has("nonce") ? in.get("nonce").getAsString() : "");
				if (!POSTS.containsKey(target)) return Reply.text(404, "no message " + target);
				if (body.isEmpty() || body.length() > 256) return Reply.text(400, "reply must be 1 to 256 characters");
				// The same nonce twice is the same reply, sent once.
				String id = NONCES.get(nonce);
				if (id == null) {
					// Said in the game's chat as a quoting line ("<me> ↪ author: quote | body"), as its server plugin would.
					Post parent = POSTS.get(target);
					String quote = parent.body.replaceFirst("^\u21AA [^:]{1,48}: .*? \\| ", "").replaceAll("\\s+", " ").replace('|', '\u00A6');
					String wire = "\u21AA " + parent.author + ": " + (quote.length() > 48 ? quote.substring(0, 47) + "\u2026" : quote) + " | " + body;
					Post post = new Post(Long.toString(nextPost++), me.name(), wire, target);
					post.event = ++nextEvent;
					POSTS.put(post.id, post);
					NONCES.put(nonce, id = post.id);
					MinecraftServer game = server;
					class_2561 line = class_2561.method_43470("<" + me.name() + "> " + wire);
					if (game != null) game.execute(() -> game.method_3760().method_14571().forEach(p -> p.method_43496(line)));
				}
				return Reply.json(200, wrapJson("id", new com.google.gson.JsonPrimitive(id)));
			}
			case "react" -> {
				JsonObject in = r.json();
				Post post = POSTS.get(in.has("id") ? in.get("id").getAsString() : "");
				String emoji = in.has("emoji") ? in.get("emoji").getAsString() : "";
				if (post == null) return Reply.text(404, "no such message");
				if (emoji.isEmpty() || emoji.length() > 64) return Reply.text(400, "bad emoji");
				long now = System.currentTimeMillis();
				Long last = LAST_REACT.put(me.uuid(), now);
				if (last != null && now - last < 500) return Reply.text(429, "reacting too fast");
				boolean active = in.has("active") && in.get("active").getAsBoolean();
				if (active && !post.reactions.containsKey(emoji) && post.reactions.size() >= 12) return Reply.text(409, "too many reactions");
				Set<String> who = post.reactions.computeIfAbsent(emoji, k -> new LinkedHashSet<>());
				if (active) who.add(me.name()); else who.remove(me.name());
				if (who.isEmpty()) post.reactions.remove(emoji);
				post.event = ++nextEvent;
				JsonObject state = json(post, me);
				JsonObject o = new JsonObject();
				o.add("own_reactions", state.get("own_reactions"));
				o.add("reactions", state.get("reactions"));
				return Reply.json(200, o);
			}
			default -> {
				return Reply.text(404, "no chat route " + what);
			}
		}
	}

	private static JsonObject json(Post p, Account viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("id", p.id);
		o.addProperty("author", p.author);
		o.addProperty("body", p.body);
		o.addProperty("reply_to", p.replyTo);
		o.addProperty("edited", p.edited);
		JsonObject counts = new JsonObject();
		JsonArray own = new JsonArray();
		p.reactions.forEach((emoji, who) -> {
			counts.addProperty(emoji, who.size());
			if (who.contains(viewer.name())) own.add(emoji);
		});
		o.add("reactions", counts);
		o.add("own_reactions", own);
		return o;
	}

	// ---- updates ------------------------------------------------------------------------------------------

	/**
	 * GET /dl/client-latest.json: one release for the Minecraft version being played, a patch above the
	 * installed mod; and GET /dl/wavechat-<version>+<mc>.jar, the jar it names.
	 */
	private static Reply download(Request r) throws Exception {
		String name = r.path().substring("/dl/".length());
		String mc = version("minecraft", "1.21.1");
		String next = nextVersion(version("wavechat", "0.0.0"));
		String jarName = "wavechat-" + next + "+" + mc + ".jar";
		if (name.equals("client-latest.json")) {
			JsonObject release = new JsonObject();
			release.addProperty("version", next);
			release.addProperty("url", "https://" + (r.header("Host").isEmpty() ? DL : r.header("Host")) + "/dl/" + jarName);
			release.addProperty("sha256", sha256(jar(next)));
			release.addProperty("minimum", version("wavechat", "0.0.0"));
			release.addProperty("summary_en", "Stand-in release " + next + " of the service on this machine.");
			release.addProperty("summary_es", "Version " + next + " del servicio de esta maquina.");
			JsonObject manifest = new JsonObject();
			manifest.add(mc, release);
			return Reply.json(200, manifest);
		}
		if (name.equals(jarName)) return Reply.bytes("application/java-archive", jar(next));
		return Reply.text(404, "no download " + name);
	}

	private static String version(String mod, String fallback) {
		return FabricLoader.getInstance().getModContainer(mod).map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse(fallback);
	}

	/** "4.9.0" → "4.9.1"; a build suffix ("+1.21") is dropped. */
	private static String nextVersion(String installed) {
		String[] parts = installed.replaceFirst("[+-].*$", "").split("\\.");
		List<String> out = new ArrayList<>(List.of(parts));
		while (out.size() < 3) out.add("0");
		out.set(2, Long.toString(parseLong(out.get(2)) + 1));
		return String.join(".", out);
	}

	/** A mod jar holding the mod's fabric.mod.json with the new version. */
	private static byte[] jar(String version) {
		return JARS.computeIfAbsent(version, v -> {
			try (InputStream in = ServiceRoutes.class.getResourceAsStream("/fabric.mod.json")) {
				JsonObject meta = in == null ? new JsonObject() : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
				meta.addProperty("id", "wavechat");
				meta.addProperty("version", v);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (ZipOutputStream zip = new ZipOutputStream(out)) {
					zip.putNextEntry(new ZipEntry("fabric.mod.json"));
					zip.write(meta.toString().getBytes(StandardCharsets.UTF_8));
					zip.closeEntry();
				}
				return out.toByteArray();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	// ---- proofs -------------------------------------------------------------------------------------------

	/**
	 * The account a proof names: a server vouch (signed with the server's upload-secret.txt, unexpired, used
	 * once), or a name and the server id that the name's (offline) profile joined at the session server.
	 */
	private static Account prove(Map<String, String> form) {
		String vouch = form.getOrDefault("vouch", "");
		Account who = null;
		if (!vouch.isEmpty()) {
			who = vouched(vouch);
		} else {
			String name = form.getOrDefault("username", ""), serverId = form.getOrDefault("serverId", "");
			if (MusicRoutes.joined(name, serverId)) who = offline(name);
		}
		if (who != null) ACCOUNTS.put(who.uuid(), who);
		return who;
	}

	private static Account vouched(String token) {
		byte[] secret = UploadToken.secret(FabricLoader.getInstance().getConfigDir().resolve("wavechat"));
		String[] parts = token.split("\\.");
		if (secret == null || parts.length != 2) return null;
		try {
			byte[] expected = RelayRoutes.hmac(secret, parts[0]);
			if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[1]))) return null;
			JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
			String uuid = uuid(claims.get("uuid").getAsString());
			if (uuid == null || claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000 || !SPENT_VOUCHES.add(token)) return null;
			return new Account(uuid, claims.get("name").getAsString());
		} catch (Exception bad) {
			return null;
		}
	}

	// ---- helpers ------------------------------------------------------------------------------------------

	private static void channel(String id, String name, String category) {
		CHANNELS.put(id, name);
		CHANNEL_CATEGORY.put(id, category);
	}

	/** A stable 18-digit Discord-style id for a player. */
	private static String discordId(String uuid) {
		return "3" + Long.toUnsignedString(Long.parseUnsignedLong(uuid.substring(0, 15), 16) % 100_000_000_000_000_000L);
	}

	/** 32 lowercase hex digits from a UUID with or without dashes, or null. */
	private static String uuid(String raw) {
		String s = raw == null ? "" : raw.replace("-", "").toLowerCase();
		return s.matches("[0-9a-f]{32}") ? s : null;
	}

	private static Reply wrap(String key, JsonArray list) {
		JsonObject o = new JsonObject();
		o.add(key, list);
		return Reply.json(200, o);
	}

	private static JsonObject wrapJson(String key, com.google.gson.JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> out = new HashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return out;
	}

	/** Splits a multipart body into its parts by name. */
	private static void multipart(byte[] body, String boundary, Map<String, byte[]> parts) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start);
			if (headEnd < 0 || next < 0) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				// The part's content ends with the CRLF before the next delimiter.
				byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
				parts.put(name.group(1), content);
			}
			at = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.strip());
		} catch (NumberFormatException bad) {
			return 0;
		}
	}

	private static String sha256(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}
}
