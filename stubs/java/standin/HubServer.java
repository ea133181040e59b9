// Stand-in for the hub, the mod's web services and the sites it calls: one HTTPS server on the loopback
// interface that answers for every host listed in stubs/hosts (the JVM hosts file maps them to this machine).
// The certificate is self-signed, made at start by the JDK's keytool under run/standin/, and trusted by this JVM.
// Routes are installed by RelayRoutes (hub), ServiceRoutes (mod web services) and MusicRoutes (music sites).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class HubServer {
	private static final String PASS = "standin";
	private static HubServer running;

	private final List<Entry> routes = new ArrayList<>();
	private HttpsServer server;

	private HubServer() {}

	public interface Route { Reply handle(Request r) throws Exception; }

	private record Entry(String host, String method, String prefix, Route route) {}

	public record Request(String method, String host, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
		/** The body as a JSON object; an empty body gives an empty object. */
		public JsonObject json() {
			String t = text().trim();
			return t.isEmpty() ? new JsonObject() : JsonParser.parseString(t).getAsJsonObject();
		}

		/** The bearer token of the Authorization header, or "" without one. */
		public String bearer() {
			String a = header("Authorization");
			return a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : "";
		}

		/** A header by name (any case), or "" when absent. */
		public String header(String name) {
			return headers.getOrDefault(name.toLowerCase(Locale.ROOT), "");
		}

		public String text() { return new String(body, StandardCharsets.UTF_8); }
	}

	public record Reply(int status, String type, byte[] body) {
		public static Reply json(int status, JsonElement body) {
			return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
		}

		public static Reply text(int status, String body) {
			return new Reply(status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply bytes(String type, byte[] body) { return new Reply(200, type, body); }
	}

	/** Starts the server once per JVM and returns it. */
	public static synchronized HubServer start() throws Exception {
		if (running != null) return running;
		HubServer hub = new HubServer();
		SSLContext tls = trust(certificate());
		int port = Integer.getInteger("standin.port", 443);
		hub.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
		hub.server.setHttpsConfigurator(new HttpsConfigurator(tls));
		hub.server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-https");
			t.setDaemon(true);
			return t;
		}));
		hub.server.createContext("/", hub::serve);
		RelayRoutes.install(hub);
		ServiceRoutes.install(hub);
		MusicRoutes.install(hub);
		hub.server.start();
		running = hub;
		return hub;
	}

	public static HubServer get() { return running; }

	/** Adds a route; host null = any host, method null = any method. The longest matching prefix wins. */
	public void route(String host, String method, String pathPrefix, Route r) {
		synchronized (routes) {
			routes.add(new Entry(host == null ? null : host.toLowerCase(Locale.ROOT), method, pathPrefix, r));
		}
	}

	private Route find(String host, String method, String path) {
		Entry best = null;
		synchronized (routes) {
			for (Entry e : routes) {
				if (e.host != null && !e.host.equals(host)) continue;
				if (e.method != null && !e.method.equalsIgnoreCase(method)) continue;
				if (!path.startsWith(e.prefix)) continue;
				if (best == null || rank(e) >= rank(best)) best = e;
			}
		}
		return best == null ? null : best.route;
	}

	private static int rank(Entry e) {
		return e.prefix.length() * 4 + (e.host != null ? 2 : 0) + (e.method != null ? 1 : 0);
	}

	private void serve(HttpExchange x) {
		try (x) {
			String host = x.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = x.getRequestURI().getRawPath();
			Map<String, String> headers = new LinkedHashMap<>();
			// Each header keeps only its first value, under its name in lower case. The exchange's
			// own Headers hold every value of a repeated header, so a route never sees the later
			// copies.
			x.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.getFirst()));
			byte[] body;
			try (InputStream in = x.getRequestBody()) { body = in.readAllBytes(); }
			Request req = new Request(x.getRequestMethod(), host, path, query(x.getRequestURI().getRawQuery()), headers, body);
			Route route = find(host, req.method(), path);
			Reply reply;
			if (route == null) {
				reply = error(404, "no stand-in route for " + req.method() + " " + host + path);
			} else {
				try {
					reply = route.handle(req);
				} catch (Exception e) {
					reply = error(500, String.valueOf(e));
				}
			}
			x.getResponseHeaders().set("Content-Type", reply.type());
			boolean empty = reply.body().length == 0 || "HEAD".equals(req.method());
			x.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
			if (!empty) x.getResponseBody().write(reply.body());
		} catch (Exception e) {
			System.err.println("[standin] " + e);
		}
	}

	private static Reply error(int status, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return Reply.json(status, o);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return q;
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq);
			String v = eq < 0 ? "" : part.substring(eq + 1);
			q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	/** Makes run/standin/standin.p12 (again when the host list changed) and returns its path. */
	private static Path certificate() throws Exception {
		Path dir = Path.of(System.getProperty("standin.run", "run"), "standin");
		Files.createDirectories(dir);
		Set<String> names = new LinkedHashSet<>();
		for (String line : Files.readAllLines(Path.of(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
			String[] f = line.replaceFirst("#.*", "").trim().split("\\s+");
			for (int i = 1; i < f.length; i++) names.add(f[i].toLowerCase(Locale.ROOT));
		}
		names.add("localhost");
		String san = "SAN=dns:" + String.join(",dns:", names);
		Path store = dir.resolve("standin.p12"), made = dir.resolve("standin.san");
		if (Files.exists(store) && Files.exists(made) && Files.readString(made).equals(san)) return store;
		Files.deleteIfExists(store);
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=WaveChat stand-in", "-ext", san, "-storetype", "PKCS12",
				"-keystore", store.toString(), "-storepass", PASS, "-keypass", PASS)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
		Files.writeString(made, san);
		return store;
	}

	/** Makes this JVM trust the stand-in certificate and returns the server's TLS context. */
	private static SSLContext trust(Path store) throws Exception {
		System.setProperty("javax.net.ssl.trustStore", store.toAbsolutePath().toString());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) { ks.load(in, PASS.toCharArray()); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Clients made before this point would otherwise keep the JDK's own trust store.
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		return ctx;
	}
}
