// Stand-in for the music hub's routes (under Hubs.music(), https://api.chatmod.example/v1/music/, answered under
// /v1/music/ on any host) and for the music sites the mod and the yt-dlp stand-in call: YouTube and
// YouTube Music (their web API, oEmbed and the audio), Deezer, iTunes, VK, MusicBrainz and the Cover Art Archive,
// Spotify's embed pages, SoundCloud's search, the cover CDNs, yt-dlp's download on GitHub, and Mojang's session-server
// join that proves a player to the hub. Everything is answered
// from a small catalogue of songs whose audio is the short Ogg Vorbis files under stubs/music/.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import standin.HubServer.Reply;
import standin.HubServer.Request;

public final class MusicRoutes {
	private MusicRoutes() {}

	/** One song: its YouTube id, names, album, its file under stubs/music/, and whether the hub holds it from the start. */
	private record Song(String video, String title, String artist, String album, String file, boolean onHub) {}

	private record Disc(String title, String artist, int year) {}

	private static final List<Disc> ALBUMS = List.of(
			new Disc("Loopback Sessions", "The Stand-ins", 2023),
			new Disc("Night Build", "Port 443", 2024));
	private static final List<Song> SONGS = List.of(
			new Song("aUr0raStep1", "Aurora Steps", "The Stand-ins", "Loopback Sessions", "aurora.ogg", true),
			new Song("br4mbleWltz", "Bramble Waltz", "The Stand-ins", "Loopback Sessions", "bramble.ogg", true),
			new Song("c1nderL00p0", "Cinder Loop", "Port 443", "Night Build", "cinder.ogg", false));

	private static final Map<String, byte[]> AUDIO = new HashMap<>();
	private static final Map<String, byte[]> IMAGES = new HashMap<>();
	private static final String SONGS_FILTER = "EgWKAQIIAWoKEAkQBRAKEAMQBA==";
	private static final String ALBUMS_FILTER = "EgWKAQIYAWoKEAkQBRAKEAMQBA==";
	private static final String PLAYLISTS_FILTER = "EgIQAw==";
	private static final int VK_OWNER = -100;
	private static final long PRESENT_MILLIS = 40_000;

	public static void install(HubServer hub) throws Exception {
		Path dir = Path.of(System.getProperty("standin.music", "stubs/music"));
		for (Song s : SONGS) AUDIO.put(s.video(), Files.readAllBytes(dir.resolve(s.file())));
		for (Song s : SONGS) if (s.onHub()) STORE.put(s.video(), new Stored(AUDIO.get(s.video()), s.title(), s.artist(), thumb(s.video()), "hub"));
		exportCertificate();
		// Mojang's session server, which the music hub asks whether a player really joined the server id they name.
		hub.route("sessionserver.mojang.com", "POST", "/session/minecraft/join", r -> locked(() -> {
			JsonObject b = r.json();
			// Mojang's session server answers 403 unless accessToken is a valid session for the
			// named profile. This stub never reads accessToken. It records any profile written as
			// 32 lowercase hex digits against any non-empty server id, and a later join to the
			// same id replaces the earlier one.
			if (!str(b, "selectedProfile").matches("[0-9a-f]{32}") || str(b, "serverId").isEmpty()) return error(400, "Bad request");
			JOINS.put(str(b, "serverId"), str(b, "selectedProfile"));
			return new Reply(204, "application/json", new byte[0]);
		}));
		hubRoutes(hub, "/v1/music/");
		youtube(hub);
		catalogues(hub);
		for (String host : List.of("i.ytimg.com", "cdn-images.dzcdn.net", "is1-ssl.mzstatic.com", "i.scdn.co")) {
			// These CDNs serve JPEG files, and the requested names end in .jpg. The stub instead
			// answers every path on these hosts, including ones the real CDNs would answer with
			// 404, with a generated PNG labelled image/png.
			hub.route(host, "GET", "/", r -> Reply.bytes("image/png", image(r.path())));
		}
		hub.route("github.com", "GET", "/yt-dlp/yt-dlp/releases/latest/download/", r -> {
			String asset = r.path().substring(r.path().lastIndexOf('/') + 1);
			// GitHub answers a latest-release download URL with a redirect to its asset storage.
			// The stub sends the bytes itself with status 200. Every accepted asset name gets the
			// same local file, whatever platform the name asks for.
			if (!asset.matches("yt-dlp(\\.exe|_macos|_linux|_linux_aarch64)?")) return Reply.text(404, "Not Found");
			return Reply.bytes("application/octet-stream", Files.readAllBytes(Path.of(System.getProperty("standin.ytdlp", "stubs/yt-dlp"))));
		});
	}

	/** Writes the stand-in certificate as PEM beside its key store, for tools outside this JVM (the yt-dlp stand-in). */
	private static void exportCertificate() throws Exception {
		String store = System.getProperty("javax.net.ssl.trustStore");
		if (store == null) return;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(store))) {
			ks.load(in, System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());
		}
		StringBuilder pem = new StringBuilder();
		for (String alias : java.util.Collections.list(ks.aliases())) {
			pem.append("-----BEGIN CERTIFICATE-----\n")
					.append(Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(ks.getCertificate(alias).getEncoded()))
					.append("\n-----END CERTIFICATE-----\n");
		}
		Files.writeString(Path.of(store).resolveSibling("standin.pem"), pem);
	}

	// ---------------------------------------------------------------- the music hub

	private record Stored(byte[] audio, String title, String artist, String art, String by) {}

	private record Line(String who, String text, long at) {}

	private record Want(String id, String query, String title, String by) {}

	private static final class Room {
		final String key;
		String name = "", track = "", title = "", artist = "";
		long epoch;
		boolean paused;
		double pausedAt;
		int seq;
		final Map<String, Long> here = new LinkedHashMap<>();
		final Set<String> members = new LinkedHashSet<>();
		final List<Line> chat = new ArrayList<>();
		final Map<String, Integer> read = new HashMap<>();

		Room(String key) { this.key = key; }
	}

	/** A player's last beat, for the stats. */
	private record Beat(String id, String title, String artist, boolean paused, long at) {}

	private static final Object LOCK = new Object();
	private static final Map<String, Stored> STORE = new LinkedHashMap<>();
	private static final Map<String, String> TOKENS = new HashMap<>();
	/** Server id → profile that joined it, as the session server keeps them. */
	private static final Map<String, String> JOINS = new HashMap<>();
	private static final Map<String, Room> ROOMS = new LinkedHashMap<>();
	private static final Map<String, String> WHERE = new HashMap<>();
	private static final Map<String, Beat> BEATS = new HashMap<>();
	private static final Map<String, Want> WANTS = new LinkedHashMap<>();
	private static final Map<String, Double> BY_PLAYER = new HashMap<>(), BY_ARTIST = new HashMap<>(), BY_TITLE = new HashMap<>(), BY_DUO = new HashMap<>();
	private static final Map<String, Double> UPLOADS = new HashMap<>();
	private static final Set<String> HEARD = new LinkedHashSet<>();

	private static void hubRoutes(HubServer hub, String base) {
		hub.route(null, "POST", base + "listening", r -> locked(() -> listening(form(r))));
		hub.route(null, "POST", base + "want", r -> locked(() -> want(form(r))));
		hub.route(null, "GET", base + "track/", r -> locked(() -> trackFile(r)));
		hub.route(null, "PUT", base + "track/", r -> locked(() -> upload(r)));
		hub.route(null, "GET", base + "search", r -> locked(() -> hubSearch(r.query())));
		hub.route(null, "GET", base + "jams", r -> locked(MusicRoutes::jams));
		hub.route(null, "GET", base + "groups", r -> locked(() -> groups(r.query().getOrDefault("player", ""))));
		hub.route(null, "GET", base + "stats", r -> locked(MusicRoutes::stats));
		hub.route(null, "GET", base + "jam/chat", r -> locked(() -> chatLines(r)));
		hub.route(null, "POST", base + "jam/chat", r -> locked(() -> say(r, form(r))));
		hub.route(null, "POST", base + "jam/name", r -> locked(() -> name(r, form(r))));
		hub.route(null, "POST", base + "jam/read", r -> locked(() -> read(r, form(r))));
	}

	private interface Answer { Reply get() throws Exception; }

	private static Reply locked(Answer a) throws Exception {
		synchronized (LOCK) { return a.get(); }
	}

	private static Reply error(int status, String message) {
		return Reply.json(status, obj("error", message));
	}

	/**
	 * The session server's hasJoined: the player joined that server id. Accounts here are offline ones, so a name's
	 * profile is its offline UUID.
	 */
	static boolean joined(String name, String serverId) {
		String profile = Launcher.offline(name).toString().replace("-", "");
		return name.matches("[A-Za-z0-9_]{1,16}") && profile.equals(JOINS.get(serverId));
	}

	/** The player a token was handed to, or null. */
	private static String player(String token) {
		return token == null || token.isEmpty() ? null : TOKENS.get(token);
	}

	/** A heartbeat: who listens to what, in which room; the answer is the room's state. */
	private static Reply listening(Map<String, String> f) {
		String player = player(f.get("token"));
		String token = f.getOrDefault("token", "");
		if (player == null) {
			String name = f.getOrDefault("username", "");
			if (!f.getOrDefault("token", "").isEmpty() || !joined(name, f.getOrDefault("serverId", ""))) {
				return error(401, "who are you?");
			}
			player = name;
			token = UUID.randomUUID().toString();
			TOKENS.put(token, player);
		}
		long now = System.currentTimeMillis();
		String id = f.getOrDefault("id", "");
		boolean paused = "1".equals(f.get("paused"));
		account(player, new Beat(id, f.getOrDefault("title", ""), f.getOrDefault("artist", ""), paused, now));

		// The room asked for, else the player's own room while they play something, else none.
		String asked = f.getOrDefault("room", "");
		Room room = ROOMS.containsKey(asked) ? ROOMS.get(asked)
				: id.isEmpty() ? null : ROOMS.computeIfAbsent("jam-" + slug(player), Room::new);
		String before = WHERE.get(player);
		if (before != null && (room == null || !before.equals(room.key)) && ROOMS.containsKey(before)) ROOMS.get(before).here.remove(player);
		JsonObject reply = obj("token", token, "listeners", new JsonArray(), "room", "", "name", "", "seq", 0);
		if (room == null) {
			WHERE.remove(player);
		} else {
			WHERE.put(player, room.key);
			room.here.put(player, now);
			room.members.add(player);
			room.here.values().removeIf(seen -> now - seen > PRESENT_MILLIS);
			if (!room.track.isEmpty() && !live(room)) {
				room.track = "";
				room.seq++;
			}
			if (!id.isEmpty() && ("1".equals(f.get("change")) || room.track.isEmpty())) {
				room.track = id;
				room.epoch = parseLong(f.get("epoch"));
				room.paused = paused;
				room.pausedAt = parseDouble(f.get("pos"));
				room.title = f.getOrDefault("title", "");
				room.artist = f.getOrDefault("artist", "");
				room.seq++;
			}
			JsonArray others = new JsonArray();
			for (String who : room.here.keySet()) if (!who.equals(player)) others.add(who);
			reply = obj("token", token, "listeners", others, "room", room.key, "name", room.name, "seq", room.seq);
			if (!room.track.isEmpty()) {
				for (Map.Entry<String, JsonElement> e : obj("track", room.track, "epoch", room.epoch, "paused", room.paused,
						"paused_at", room.pausedAt, "title", room.title, "artist", room.artist).entrySet()) reply.add(e.getKey(), e.getValue());
			}
		}
		if ("1".equals(f.get("canfetch"))) {
			for (Want w : WANTS.values()) {
				if (w.by().equals(player) || STORE.containsKey(w.id())) continue;
				WANTS.remove(w.id());
				reply.add("fetch", obj("id", w.id(), "query", w.query(), "title", w.title(), "by", w.by()));
				break;
			}
		}
		return Reply.json(200, reply);
	}

	/** Somebody present is on the room's song (or chasing it). */
	private static boolean live(Room room) {
		for (String who : room.here.keySet()) {
			Beat b = BEATS.get(who);
			if (b != null && b.id().equals(room.track)) return true;
		}
		return false;
	}

	/** Listening time since a player's previous beat goes to them, the artist, the song and whoever heard it with them. */
	private static void account(String player, Beat now) {
		Beat last = BEATS.put(player, now);
		if (!now.id().isEmpty()) HEARD.add(now.id());
		if (last == null || last.id().isEmpty() || last.paused()) return;
		double minutes = Math.min(30_000, now.at() - last.at()) / 60_000.0;
		BY_PLAYER.merge(player, minutes, Double::sum);
		if (!last.artist().isBlank()) BY_ARTIST.merge(last.artist(), minutes, Double::sum);
		if (!last.title().isBlank()) BY_TITLE.merge(last.title(), minutes, Double::sum);
		Room room = ROOMS.get(WHERE.getOrDefault(player, ""));
		if (room == null) return;
		for (String other : room.here.keySet()) {
			Beat theirs = BEATS.get(other);
			if (other.equals(player) || theirs == null || !theirs.id().equals(last.id())) continue;
			String duo = player.compareTo(other) < 0 ? player + "\n" + other : other + "\n" + player;
			BY_DUO.merge(duo, minutes / 2, Double::sum);
		}
	}

	private static Reply want(Map<String, String> f) {
		String by = player(f.get("token"));
		if (by == null && joined(f.getOrDefault("username", ""), f.getOrDefault("serverId", ""))) by = f.getOrDefault("username", "");
		String id = f.getOrDefault("id", "");
		if (by == null || !by.matches("[A-Za-z0-9_]{1,16}") || !id.matches("[A-Za-z0-9_-]{1,64}")) return error(400, "who wants what?");
		if (!STORE.containsKey(id)) WANTS.putIfAbsent(id, new Want(id, f.getOrDefault("query", ""), f.getOrDefault("title", ""), by));
		return Reply.json(200, obj("ok", true));
	}

	private static String safeId(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.endsWith(".ogg") ? name.substring(0, name.length() - 4) : "";
	}

	private static Reply trackFile(Request r) {
		Stored s = STORE.get(safeId(r.path()));
		return s == null ? error(404, "nobody has added this song yet") : Reply.bytes("audio/ogg", s.audio());
	}

	private static Reply upload(Request r) {
		String by = player(r.header("X-WaveChat-Token"));
		Map<String, String> q = r.query();
		if (by == null && joined(q.getOrDefault("username", ""), q.getOrDefault("serverId", ""))) by = q.get("username");
		if (by == null) return error(401, "who are you?");
		String id = safeId(r.path());
		if (!id.matches("[A-Za-z0-9_-]{1,64}")) return error(400, "that is no song name");
		byte[] body = r.body();
		if (body.length < 4 || body.length > 16 << 20 || !new String(body, 0, 4, StandardCharsets.ISO_8859_1).equals("OggS")) {
			return error(415, "that is not an Ogg file");
		}
		if (!STORE.containsKey(id)) UPLOADS.merge(by, 1.0, Double::sum);
		String title = r.query().getOrDefault("title", id);
		STORE.put(id, new Stored(body, title.isBlank() ? id : title, r.query().getOrDefault("artist", ""),
				id.matches("[A-Za-z0-9_-]{11}") ? thumb(id) : "", by));
		WANTS.remove(id);
		return Reply.json(200, obj("ok", true));
	}

	private static Reply hubSearch(Map<String, String> q) {
		JsonArray results = new JsonArray();
		for (Map.Entry<String, Stored> e : STORE.entrySet()) {
			Stored s = e.getValue();
			if (results.size() < limit(q, 10) && matches(q.getOrDefault("q", ""), s.title() + " " + s.artist())) {
				results.add(obj("id", e.getKey(), "title", s.title(), "artist", s.artist(), "art", s.art(), "seconds", seconds(s.audio())));
			}
		}
		return Reply.json(200, obj("results", results));
	}

	private static Reply jams() {
		long now = System.currentTimeMillis();
		JsonArray list = new JsonArray();
		for (Room room : ROOMS.values()) {
			room.here.values().removeIf(seen -> now - seen > PRESENT_MILLIS);
			if (room.track.isEmpty() || !live(room)) continue;
			list.add(obj("key", room.key, "id", room.track, "epoch", room.epoch, "title", room.title, "artist", room.artist,
					"art", art(room.track), "listeners", names(room.here.keySet()), "name", room.name));
		}
		return Reply.json(200, obj("jams", list));
	}

	/** A player's groups: the named rooms they have been in. */
	private static Reply groups(String player) {
		JsonArray list = new JsonArray();
		for (Room room : ROOMS.values()) {
			if (room.name.isEmpty() || room.members.stream().noneMatch(m -> m.equalsIgnoreCase(player))) continue;
			int unread = room.chat.size() - room.read.getOrDefault(player, 0);
			boolean live = !room.track.isEmpty() && live(room);
			list.add(obj("key", room.key, "name", room.name, "unread", Math.max(0, unread), "live", live,
					"title", live ? room.title : "", "here", names(room.here.keySet()), "members", names(room.members)));
		}
		return Reply.json(200, obj("groups", list));
	}

	private static Reply stats() {
		double minutes = BY_PLAYER.values().stream().mapToDouble(Double::doubleValue).sum();
		JsonArray duos = new JsonArray();
		for (JsonElement e : top(BY_DUO, "pair", "minutes")) {
			String[] pair = e.getAsJsonObject().get("pair").getAsString().split("\n");
			duos.add(obj("a", pair[0], "b", pair[1], "minutes", e.getAsJsonObject().get("minutes")));
		}
		return Reply.json(200, obj("minutes", minutes, "songs", HEARD.size(), "people", BY_PLAYER.size(),
				"artists", top(BY_ARTIST, "artist", "minutes"), "tracks", top(BY_TITLE, "title", "minutes"),
				"listeners", top(BY_PLAYER, "player", "minutes"), "adders", top(UPLOADS, "player", "songs"), "duos", duos));
	}

	private static JsonArray top(Map<String, Double> counts, String name, String value) {
		JsonArray out = new JsonArray();
		counts.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed()).limit(5)
				.forEach(e -> out.add(obj(name, e.getKey(), value, e.getValue())));
		return out;
	}

	/** The room a chat call is about, if the caller may use it; otherwise the refusal. */
	private static Object chatRoom(Request r, String key) {
		String player = player(r.header("X-WaveChat-Token"));
		if (player == null) return error(401, "who are you?");
		Room room = ROOMS.get(key);
		if (room == null) return error(404, "esa jam ya no existe");
		if (!room.members.contains(player)) return error(403, "no estas en esa jam");
		return new Object[] {room, player};
	}

	private static Reply chatLines(Request r) {
		Object found = chatRoom(r, r.query().getOrDefault("room", ""));
		if (found instanceof Reply refused) return refused;
		Room room = (Room) ((Object[]) found)[0];
		int after = (int) Math.max(0, Math.min(room.chat.size(), parseLong(r.query().get("after"))));
		JsonArray lines = new JsonArray();
		for (Line l : room.chat.subList(after, room.chat.size())) lines.add(obj("who", l.who(), "text", l.text(), "at", l.at()));
		return Reply.json(200, obj("lines", lines, "seq", room.chat.size()));
	}

	private static Reply say(Request r, Map<String, String> f) {
		Object found = chatRoom(r, f.getOrDefault("room", ""));
		if (found instanceof Reply refused) return refused;
		Object[] pair = (Object[]) found;
		String text = f.getOrDefault("text", "").strip();
		if (text.isEmpty() || text.length() > 240) return error(400, "say something (at most 240 characters)");
		((Room) pair[0]).chat.add(new Line((String) pair[1], text, System.currentTimeMillis()));
		return Reply.json(200, obj("ok", true));
	}

	private static Reply name(Request r, Map<String, String> f) {
		Object found = chatRoom(r, f.getOrDefault("room", ""));
		if (found instanceof Reply refused) return refused;
		String name = f.getOrDefault("name", "").strip();
		if (name.length() > 24) return error(400, "names are at most 24 characters");
		Room room = (Room) ((Object[]) found)[0];
		room.name = name;
		room.seq++;
		return Reply.json(200, obj("ok", true));
	}

	private static Reply read(Request r, Map<String, String> f) {
		Object found = chatRoom(r, f.getOrDefault("room", ""));
		if (found instanceof Reply refused) return refused;
		Object[] pair = (Object[]) found;
		Room room = (Room) pair[0];
		room.read.put((String) pair[1], (int) Math.max(0, Math.min(room.chat.size(), parseLong(f.get("seq")))));
		return Reply.json(200, obj("ok", true));
	}

	// ---------------------------------------------------------------- YouTube and YouTube Music

	private static void youtube(HubServer hub) {
		hub.route("www.youtube.com", "POST", "/youtubei/v1/search", r -> {
			JsonObject body = r.json();
			String q = str(body, "query");
			JsonArray items = new JsonArray();
			if (PLAYLISTS_FILTER.equals(str(body, "params"))) {
				for (Disc d : albumsFor(q)) {
					items.add(obj("playlistRenderer", obj("playlistId", playlistId(d), "title", simple(d.title()),
							"shortBylineText", runs(d.artist()), "videoCount", String.valueOf(songsOf(d).size()),
							"thumbnails", arr(obj("thumbnails", arr(obj("url", thumb(songsOf(d).get(0).video()))))))));
				}
			} else {
				for (Song s : songsFor(q)) {
					items.add(obj("videoRenderer", obj("videoId", s.video(), "title", runs(s.title()), "ownerText", runs(s.artist()),
							"lengthText", simple(clock(s)), "thumbnail", obj("thumbnails", arr(obj("url", thumb(s.video())))))));
				}
			}
			return Reply.json(200, obj("contents", obj("twoColumnSearchResultsRenderer", obj("primaryContents",
					obj("sectionListRenderer", obj("contents", arr(obj("itemSectionRenderer", obj("contents", items)))))))));
		});
		hub.route("music.youtube.com", "POST", "/youtubei/v1/search", r -> {
			JsonObject body = r.json();
			String q = str(body, "query");
			JsonArray items = new JsonArray();
			if (ALBUMS_FILTER.equals(str(body, "params"))) {
				for (Disc d : albumsFor(q)) {
					items.add(obj("musicResponsiveListItemRenderer", obj("navigationEndpoint", obj("browseEndpoint", obj("browseId", browseId(d))),
							"flexColumns", arr(flex(runs(d.title())), flex(runs("Album", " \u2022 ", d.artist(), " \u2022 ", String.valueOf(d.year())))),
							"thumbnail", musicThumb(thumb(songsOf(d).get(0).video())))));
				}
			} else {
				boolean typed = !SONGS_FILTER.equals(str(body, "params"));
				for (Song s : songsFor(q)) {
					JsonObject details = typed ? runs("Song", " \u2022 ", s.artist(), " \u2022 ", s.album(), " \u2022 ", clock(s))
							: runs(s.artist(), " \u2022 ", s.album(), " \u2022 ", clock(s));
					items.add(obj("musicResponsiveListItemRenderer", obj("playlistItemData", obj("videoId", s.video()),
							"flexColumns", arr(flex(runs(s.title())), flex(details)), "thumbnail", musicThumb(thumb(s.video())))));
				}
			}
			return Reply.json(200, obj("contents", obj("tabbedSearchResultsRenderer", obj("tabs", arr(obj("tabRenderer", obj("content",
					obj("sectionListRenderer", obj("contents", arr(obj("musicShelfRenderer", obj("contents", items))))))))))));
		});
		// An album (music.youtube.com) or a playlist (www, as yt-dlp reads it: "VL" + the playlist id).
		for (String host : List.of("www.youtube.com", "music.youtube.com")) {
			hub.route(host, "POST", "/youtubei/v1/browse", r -> {
				String id = str(r.json(), "browseId");
				Disc d = ALBUMS.stream().filter(a -> id.equals(browseId(a)) || id.equals("VL" + playlistId(a))).findFirst().orElse(null);
				if (d == null) return Reply.json(404, obj("error", obj("code", 404, "message", "Requested entity was not found.")));
				JsonArray items = new JsonArray();
				for (Song s : songsOf(d)) {
					items.add(host.startsWith("music")
							? obj("musicResponsiveListItemRenderer", obj("playlistItemData", obj("videoId", s.video()),
									"flexColumns", arr(flex(runs(s.title()))),
									"fixedColumns", arr(obj("musicResponsiveListItemFixedColumnRenderer", obj("text", runs(clock(s)))))))
							: obj("playlistVideoRenderer", obj("videoId", s.video(), "title", runs(s.title()),
									"shortBylineText", runs(s.artist()), "lengthSeconds", String.valueOf((int) Math.round(seconds(AUDIO.get(s.video())))))));
				}
				return Reply.json(200, obj("metadata", obj("playlistMetadataRenderer", obj("title", d.title())),
						"contents", obj("sectionListRenderer", obj("contents", arr(obj("musicShelfRenderer", obj("contents", items)))))));
			});
		}
		hub.route("www.youtube.com", "POST", "/youtubei/v1/player", r -> {
			Song s = song(str(r.json(), "videoId"));
			if (s == null) return Reply.json(200, obj("playabilityStatus", obj("status", "ERROR", "reason", "This video is unavailable")));
			return Reply.json(200, obj("playabilityStatus", obj("status", "OK"),
					"videoDetails", obj("videoId", s.video(), "title", s.title(), "author", s.artist(),
							"lengthSeconds", String.valueOf((int) Math.round(seconds(AUDIO.get(s.video())))), "thumbnail", obj("thumbnails", arr(obj("url", thumb(s.video()))))),
					"streamingData", obj("adaptiveFormats", arr(obj("itag", 251, "mimeType", "audio/ogg; codecs=\"vorbis\"",
							"url", "https://www.youtube.com/videoplayback?id=" + s.video())))));
		});
		hub.route("www.youtube.com", "GET", "/videoplayback", r -> {
			Song s = song(r.query().getOrDefault("id", ""));
			return s == null ? Reply.text(404, "Not Found") : Reply.bytes("audio/ogg", AUDIO.get(s.video()));
		});
		hub.route("www.youtube.com", "GET", "/oembed", r -> {
			String url = r.query().getOrDefault("url", "");
			Song s = song(url.replaceFirst("^.*[?&]v=([A-Za-z0-9_-]{11}).*$", "$1"));
			if (s == null) return Reply.text(404, "Not Found");
			return Reply.json(200, obj("title", s.title(), "author_name", s.artist(), "type", "video", "provider_name", "YouTube",
					"thumbnail_url", thumb(s.video())));
		});
		hub.route("music.youtube.com", "GET", "/", r -> new Reply(200, "text/html; charset=utf-8",
				"<!doctype html><title>YouTube Music</title>".getBytes(StandardCharsets.UTF_8)));
	}

	private static JsonObject flex(JsonObject text) {
		return obj("musicResponsiveListItemFlexColumnRenderer", obj("text", text));
	}

	private static JsonObject musicThumb(String url) {
		return obj("musicThumbnailRenderer", obj("thumbnail", obj("thumbnails", arr(obj("url", url)))));
	}

	// ---------------------------------------------------------------- Deezer, iTunes, VK, MusicBrainz, Spotify, SoundCloud

	private static void catalogues(HubServer hub) {
		hub.route("api.deezer.com", "GET", "/search", r -> {
			JsonArray data = new JsonArray();
			// Deezer's search reports the whole number of matches in "total" and links further
			// pages with "next". Here "total" is only the size of this page, and no "next" is
			// given.
			for (Song s : limited(songsFor(r.query().getOrDefault("q", "")), r.query())) {
				Disc d = disc(s);
				data.add(obj("id", 400000 + SONGS.indexOf(s), "title", s.title(), "duration", (int) Math.round(seconds(AUDIO.get(s.video()))),
						"artist", obj("name", s.artist()), "album", obj("id", 300000 + ALBUMS.indexOf(d), "title", d.title(), "cover_medium", deezerCover(d))));
			}
			return Reply.json(200, obj("data", data, "total", data.size()));
		});
		hub.route("api.deezer.com", "GET", "/search/album", r -> {
			JsonArray data = new JsonArray();
			for (Disc d : limited(albumsFor(r.query().getOrDefault("q", "")), r.query())) {
				data.add(obj("id", 300000 + ALBUMS.indexOf(d), "title", d.title(), "cover_medium", deezerCover(d),
						"nb_tracks", songsOf(d).size(), "artist", obj("name", d.artist())));
			}
			return Reply.json(200, obj("data", data, "total", data.size()));
		});
		hub.route("api.deezer.com", "GET", "/album/", r -> {
			Disc d = byIndex(r.path().replaceFirst("^/album/(\\d+)/tracks$", "$1"), 300000);
			if (d == null) return Reply.json(200, obj("error", obj("type", "DataException", "message", "no data", "code", 800)));
			JsonArray data = new JsonArray();
			for (Song s : limited(songsOf(d), r.query())) {
				data.add(obj("id", 400000 + SONGS.indexOf(s), "title", s.title(), "duration", (int) Math.round(seconds(AUDIO.get(s.video()))),
						"artist", obj("name", s.artist())));
			}
			return Reply.json(200, obj("data", data, "total", data.size()));
		});

		hub.route("itunes.apple.com", "GET", "/search", r -> {
			JsonArray results = new JsonArray();
			if ("album".equals(r.query().get("entity"))) {
				for (Disc d : limited(albumsFor(r.query().getOrDefault("term", "")), r.query())) results.add(itunesAlbum(d));
			} else {
				// The iTunes Search API returns up to 50 results when no limit is given. The
				// stub's fallback through limited is 25. Both cap an explicit limit at 200.
				for (Song s : limited(songsFor(r.query().getOrDefault("term", "")), r.query())) results.add(itunesSong(s));
			}
			return Reply.json(200, obj("resultCount", results.size(), "results", results));
		});
		hub.route("itunes.apple.com", "GET", "/lookup", r -> {
			Disc d = byIndex(r.query().getOrDefault("id", ""), 1500000000);
			JsonArray results = new JsonArray();
			if (d != null) {
				results.add(itunesAlbum(d));
				for (Song s : limited(songsOf(d), r.query())) results.add(itunesSong(s));
			}
			return Reply.json(200, obj("resultCount", results.size(), "results", results));
		});

		hub.route("vk.com", "POST", "/al_audio.php", r -> {
			Map<String, String> f = form(r);
			Disc d = String.valueOf(VK_OWNER).equals(f.get("owner_id")) ? byIndex(f.getOrDefault("playlist_id", ""), 1) : null;
			if (d == null || !"load_section".equals(f.get("act"))) return Reply.json(200, obj("payload", arr(new JsonPrimitive(1), new JsonArray())));
			List<Song> songs = songsOf(d);
			int from = (int) Math.max(0, Math.min(songs.size(), parseLong(f.get("offset"))));
			int to = Math.min(songs.size(), from + 100);
			JsonArray list = new JsonArray();
			for (Song s : songs.subList(from, to)) {
				list.add(arr(new JsonPrimitive(500 + SONGS.indexOf(s)), new JsonPrimitive(VK_OWNER), new JsonPrimitive(""),
						new JsonPrimitive(s.title()), new JsonPrimitive(s.artist()), new JsonPrimitive((int) Math.round(seconds(AUDIO.get(s.video())))),
						new JsonPrimitive(0), new JsonPrimitive(0), new JsonPrimitive("")));
			}
			return Reply.json(200, obj("payload", arr(new JsonPrimitive(0), arr(obj("ownerId", VK_OWNER, "id", ALBUMS.indexOf(d) + 1,
					"title", d.title(), "totalCount", songs.size(), "hasMore", to < songs.size() ? 1 : 0, "nextOffset", to, "list", list)))));
		});

		hub.route("musicbrainz.org", "GET", "/ws/2/", r -> {
			// MusicBrainz's web service answers in XML unless JSON is requested, and it answers
			// 503 to clients that go over its request rate. The stub always answers JSON and has
			// no rate limit.
			if (r.header("User-Agent").isBlank()) return error(403, "Your requests are being blocked: set a User-Agent.");
			String q = r.query().getOrDefault("query", "");
			if (r.path().equals("/ws/2/recording")) {
				JsonArray found = new JsonArray();
				for (Song s : limited(songsFor(q), r.query())) {
					Disc d = disc(s);
					found.add(obj("id", mbid("recording", s.video()).toString(), "title", s.title(), "length", Math.round(seconds(AUDIO.get(s.video())) * 1000),
							"artist-credit", credit(s.artist()), "releases", arr(obj("id", mbid("release", d.title()).toString(), "title", d.title(),
									"release-group", obj("id", mbid("release-group", d.title()).toString())))));
				}
				return Reply.json(200, obj("count", found.size(), "offset", 0, "recordings", found));
			}
			if (r.path().equals("/ws/2/release-group")) {
				JsonArray found = new JsonArray();
				for (Disc d : limited(albumsFor(q), r.query())) {
					found.add(obj("id", mbid("release-group", d.title()).toString(), "title", d.title(), "primary-type", "Album",
							"artist-credit", credit(d.artist()), "releases", arr(obj("id", mbid("release", d.title()).toString(), "title", d.title()))));
				}
				return Reply.json(200, obj("count", found.size(), "offset", 0, "release-groups", found));
			}
			if (r.path().equals("/ws/2/release") && r.query().containsKey("release-group")) {
				JsonArray releases = new JsonArray();
				for (Disc d : ALBUMS) {
					if (!mbid("release-group", d.title()).toString().equals(r.query().get("release-group"))) continue;
					JsonArray tracks = new JsonArray();
					for (Song s : songsOf(d)) {
						tracks.add(obj("id", mbid("track", s.video()).toString(), "number", String.valueOf(tracks.size() + 1), "title", s.title(),
								"length", Math.round(seconds(AUDIO.get(s.video())) * 1000), "artist-credit", credit(s.artist())));
					}
					releases.add(obj("id", mbid("release", d.title()).toString(), "title", d.title(), "media", arr(obj("position", 1, "tracks", tracks))));
				}
				return Reply.json(200, obj("release-count", releases.size(), "releases", releases));
			}
			return error(400, "Invalid request");
		});
		hub.route("coverartarchive.org", "GET", "/", r -> {
			String id = r.path().replaceFirst("^/(release|release-group)/([0-9a-f-]{36})/front(-\\d+)?$", "$2");
			boolean known = ALBUMS.stream().anyMatch(d -> id.equals(mbid("release", d.title()).toString())
					|| id.equals(mbid("release-group", d.title()).toString()));
			// The Cover Art Archive answers front-image URLs with a redirect to the image stored
			// at the Internet Archive. The stub sends a PNG directly with status 200.
			return known ? Reply.bytes("image/png", image(r.path())) : Reply.text(404, "Not Found");
		});

		hub.route("open.spotify.com", "GET", "/embed/", r -> {
			String[] part = r.path().split("/");
			JsonObject entity = part.length == 4 ? spotify(part[2], part[3]) : null;
			if (entity == null) return Reply.text(404, "Not Found");
			String data = obj("props", obj("pageProps", obj("state", obj("data", obj("entity", entity))))).toString();
			return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>Spotify</title></head><body>"
					+ "<script id=\"__NEXT_DATA__\" type=\"application/json\">" + data + "</script></body></html>").getBytes(StandardCharsets.UTF_8));
		});

		// SoundCloud, as the yt-dlp stand-in reads it for "scsearch" and soundcloud.com links.
		hub.route("api-v2.soundcloud.com", "GET", "/search/tracks", r -> {
			JsonArray found = new JsonArray();
			for (Song s : limited(songsFor(r.query().getOrDefault("q", "")), r.query())) found.add(soundcloud(s));
			return Reply.json(200, obj("collection", found, "total_results", found.size()));
		});
		hub.route("api-v2.soundcloud.com", "GET", "/resolve", r -> {
			String url = r.query().getOrDefault("url", "");
			return SONGS.stream().filter(s -> url.equals(soundcloudPage(s))).findFirst()
					.map(s -> Reply.json(200, soundcloud(s))).orElse(Reply.json(404, obj("error", "Not Found")));
		});
		hub.route("api-v2.soundcloud.com", "GET", "/media/", r -> {
			Song s = byIndexSong(r.path().replaceFirst("^/media/(\\d+)/stream$", "$1"), 900);
			return s == null ? Reply.text(404, "Not Found") : Reply.bytes("audio/ogg", AUDIO.get(s.video()));
		});
	}

	private static JsonObject itunesSong(Song s) {
		Disc d = disc(s);
		return obj("wrapperType", "track", "kind", "song", "trackId", 1600000000L + SONGS.indexOf(s), "trackName", s.title(),
				"artistName", s.artist(), "collectionId", 1500000000L + ALBUMS.indexOf(d), "collectionName", d.title(),
				"artworkUrl100", "https://is1-ssl.mzstatic.com/image/thumb/Music/" + token(d.title(), 12) + "/100x100bb.jpg",
				"trackTimeMillis", Math.round(seconds(AUDIO.get(s.video())) * 1000), "discNumber", 1, "trackNumber", songsOf(d).indexOf(s) + 1);
	}

	private static JsonObject itunesAlbum(Disc d) {
		return obj("wrapperType", "collection", "collectionType", "Album", "collectionId", 1500000000L + ALBUMS.indexOf(d),
				"collectionName", d.title(), "artistName", d.artist(), "trackCount", songsOf(d).size(),
				"artworkUrl100", "https://is1-ssl.mzstatic.com/image/thumb/Music/" + token(d.title(), 12) + "/100x100bb.jpg");
	}

	/** A Spotify embed entity: a track, an album, or a playlist ("This Is" an artist). */
	private static JsonObject spotify(String kind, String id) {
		for (Song s : SONGS) {
			if (kind.equals("track") && id.equals(token("track " + s.video(), 22))) {
				return obj("type", "track", "name", s.title(), "artists", arr(obj("name", s.artist())),
						"duration", Math.round(seconds(AUDIO.get(s.video())) * 1000), "coverArt", spotifyCover(disc(s).title()));
			}
		}
		for (Disc d : ALBUMS) {
			List<Song> songs = kind.equals("album") && id.equals(token("album " + d.title(), 22)) ? songsOf(d)
					: kind.equals("playlist") && id.equals(token("playlist " + d.artist(), 22))
							? SONGS.stream().filter(s -> s.artist().equals(d.artist())).toList() : null;
			if (songs == null) continue;
			JsonArray list = new JsonArray();
			for (Song s : songs) {
				list.add(obj("title", s.title(), "subtitle", s.artist(), "duration", Math.round(seconds(AUDIO.get(s.video())) * 1000)));
			}
			return obj("type", kind, "name", kind.equals("album") ? d.title() : "This Is " + d.artist(), "subtitle", d.artist(),
					"coverArt", spotifyCover(d.title()), "trackList", list);
		}
		return null;
	}

	private static JsonObject spotifyCover(String seed) {
		return obj("sources", arr(obj("url", "https://i.scdn.co/image/" + token(seed, 24), "width", 300, "height", 300)));
	}

	private static JsonObject soundcloud(Song s) {
		int id = 900 + SONGS.indexOf(s);
		return obj("kind", "track", "id", id, "title", s.title(), "duration", Math.round(seconds(AUDIO.get(s.video())) * 1000),
				"permalink_url", soundcloudPage(s), "user", obj("username", s.artist()),
				"media", obj("transcodings", arr(obj("url", "https://api-v2.soundcloud.com/media/" + id + "/stream",
						"format", obj("protocol", "progressive", "mime_type", "audio/ogg")))));
	}

	private static String soundcloudPage(Song s) {
		return "https://soundcloud.com/" + slug(s.artist()) + "/" + slug(s.title());
	}

	// ---------------------------------------------------------------- the catalogue

	private static Song song(String video) {
		return SONGS.stream().filter(s -> s.video().equals(video)).findFirst().orElse(null);
	}

	private static Disc disc(Song s) {
		return ALBUMS.stream().filter(d -> d.title().equals(s.album())).findFirst().orElseThrow();
	}

	private static List<Song> songsOf(Disc d) {
		return SONGS.stream().filter(s -> s.album().equals(d.title())).toList();
	}

	private static List<Song> songsFor(String q) {
		return SONGS.stream().filter(s -> matches(q, s.title() + " " + s.artist() + " " + s.album())).toList();
	}

	private static List<Disc> albumsFor(String q) {
		return ALBUMS.stream().filter(d -> matches(q, d.title() + " " + d.artist())).toList();
	}

	private static Disc byIndex(String number, long first) {
		long i = parseLong(number) - first;
		return i >= 0 && i < ALBUMS.size() ? ALBUMS.get((int) i) : null;
	}

	private static Song byIndexSong(String number, long first) {
		long i = parseLong(number) - first;
		return i >= 0 && i < SONGS.size() ? SONGS.get((int) i) : null;
	}

	private static <T> List<T> limited(List<T> list, Map<String, String> q) {
		return list.subList(0, Math.min(list.size(), limit(q, 25)));
	}

	private static int limit(Map<String, String> q, int fallback) {
		long n = parseLong(q.get("limit"));
		return n > 0 ? (int) Math.min(n, 200) : fallback;
	}

	/** Every word of the query is somewhere in the text; no words match nothing. */
	private static boolean matches(String query, String text) {
		String hay = text.toLowerCase(Locale.ROOT);
		List<String> words = List.of(query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).stream().filter(w -> !w.isEmpty()).toList();
		return !words.isEmpty() && words.stream().allMatch(hay::contains);
	}

	private static String browseId(Disc d) { return "MPREb_" + token("browse " + d.title(), 11); }

	private static String playlistId(Disc d) { return "OLAK5uy_" + token("playlist " + d.title(), 33); }

	private static String thumb(String video) { return "https://i.ytimg.com/vi/" + video + "/hqdefault.jpg"; }

	private static String deezerCover(Disc d) {
		return "https://cdn-images.dzcdn.net/images/cover/" + token(d.title(), 32).toLowerCase(Locale.ROOT) + "/250x250-000000-80-0-0.jpg";
	}

	/** The cover a jam shows: the video's thumbnail for YouTube ids, none otherwise. */
	private static String art(String id) {
		Stored s = STORE.get(id);
		return s != null ? s.art() : song(id) != null ? thumb(id) : "";
	}

	private static UUID mbid(String kind, String seed) {
		return UUID.nameUUIDFromBytes((kind + " " + seed).getBytes(StandardCharsets.UTF_8));
	}

	private static JsonArray credit(String artist) {
		return arr(obj("name", artist, "joinphrase", "", "artist", obj("id", mbid("artist", artist).toString(), "name", artist)));
	}

	private static String clock(Song s) {
		int t = (int) Math.round(seconds(AUDIO.get(s.video())));
		return t / 60 + ":" + String.format("%02d", t % 60);
	}

	private static String slug(String text) {
		return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	/** {@code n} letters and digits that always come out the same for the same seed. */
	private static String token(String seed, int n) {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder out = new StringBuilder();
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			for (int i = 0; out.length() < n; i++) out.append(abc.charAt((hash[i % hash.length] & 0xFF) * (i / hash.length + 1) % abc.length()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/** Length of an Ogg Vorbis file: the last page's granule position over the rate in the identification header. */
	static double seconds(byte[] ogg) {
		int rate = 0;
		for (int i = 0; i + 16 < Math.min(ogg.length, 512); i++) {
			if (ogg[i] == 1 && new String(ogg, i + 1, 6, StandardCharsets.ISO_8859_1).equals("vorbis")) {
				rate = ByteBuffer.wrap(ogg, i + 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				break;
			}
		}
		for (int i = ogg.length - 14; rate > 0 && i >= 0; i--) {
			if (ogg[i] == 'O' && ogg[i + 1] == 'g' && ogg[i + 2] == 'g' && ogg[i + 3] == 'S') {
				return ByteBuffer.wrap(ogg, i + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong() / (double) rate;
			}
		}
		return 0;
	}

	/** A small square cover, its colours taken from the path asked for. */
	private static byte[] image(String path) throws Exception {
		synchronized (IMAGES) {
			byte[] made = IMAGES.get(path);
			if (made != null) return made;
			int seed = path.hashCode();
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 64; y++) {
				for (int x = 0; x < 64; x++) img.setRGB(x, y, ((x / 16 + y / 16) % 2 == 0 ? seed : ~seed) & 0xFFFFFF);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			IMAGES.put(path, out.toByteArray());
			return out.toByteArray();
		}
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, String> form(Request r) {
		Map<String, String> f = new LinkedHashMap<>();
		for (String part : r.text().split("&")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			f.putIfAbsent(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(eq < 0 ? "" : part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return f;
	}

	private static long parseLong(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static double parseDouble(String s) {
		try {
			return s == null ? 0 : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
	}

	private static JsonArray names(Set<String> names) {
		JsonArray out = new JsonArray();
		names.forEach(out::add);
		return out;
	}

	static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			o.add((String) pairs[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
					: v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(String.valueOf(v)));
		}
		return o;
	}

	static JsonArray arr(JsonElement... items) {
		JsonArray a = new JsonArray();
		for (JsonElement e : items) a.add(e);
		return a;
	}

	private static JsonObject simple(String text) { return obj("simpleText", text); }

	private static JsonObject runs(String... texts) {
		JsonArray runs = new JsonArray();
		for (String t : texts) runs.add(obj("text", t));
		return obj("runs", runs);
	}
}
