// Stand-in for Fabric Loader's launch: the game directory (run/) with first-start config defaults, the stand-in HTTPS
// server, the mods' "main" then "client" entrypoints (fabric.mod.json), an in-process server with one player who joins
// it, a client thread ticking 20 times a second, and a console (standard input or --script FILE) to play as that player.
// Options: --server (no client), --name NAME (default Steve), --script FILE, --stay (keep running at end of input),
// --no-exit (return from main instead of ending the JVM; for tests that launch in-process), --unpaired (the server starts
// as one its owner never paired with the hub: it does not see config/wavechat/identity.json, which the hub stand-in keeps).
// Console: "/command", chat text, and :screen :click <label> :rclick <label> :type <text> :key <name> :scroll <n> :drag <x,y x,y> :close
// :respawn :leave :wait <ms> :quit; :sign and :book open the sign editor (a sign just placed) and a book and quill;
// :mine <block> [item] holds the item in the main hand and breaks the block, printing the break progress per tick;
// :font prints each glyph the fonts baked: its code point, its slot in the glyph sheet and a CRC32 of its pixels there;
// :drop <path>… drops the files on the window (the window's drop callback gets their paths, as from GLFW).
// Other players: :join <name> joins one with no client of its own (listed in the client's player list; it leaves with
// the server), :as <name> <text> says the text in the server's chat as that player, :bridge <text> sends every player
// one system line (as a chat bridge plugin's broadcast).
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.zip.CRC32;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.system.MemoryStack;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_382;
import net.minecraft.class_437;
import net.minecraft.class_473;
import net.minecraft.class_498;
import net.minecraft.class_634;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_8242;
import net.minecraft.class_9779;
import net.minecraft.server.MinecraftServer;

public final class Launcher {
	/** The address the player "typed" to reach the in-process server. */
	public static final String SERVER_ADDRESS = "localhost";
	private static final class_9779 FRAME = ignoreFreeze -> 0f;
	private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("enter", GLFW.GLFW_KEY_ENTER),
			Map.entry("escape", GLFW.GLFW_KEY_ESCAPE), Map.entry("backspace", GLFW.GLFW_KEY_BACKSPACE),
			Map.entry("delete", GLFW.GLFW_KEY_DELETE), Map.entry("tab", GLFW.GLFW_KEY_TAB), Map.entry("up", GLFW.GLFW_KEY_UP),
			Map.entry("down", GLFW.GLFW_KEY_DOWN), Map.entry("left", GLFW.GLFW_KEY_LEFT), Map.entry("right", GLFW.GLFW_KEY_RIGHT),
			Map.entry("home", GLFW.GLFW_KEY_HOME), Map.entry("end", GLFW.GLFW_KEY_END), Map.entry("page_up", GLFW.GLFW_KEY_PAGE_UP),
			Map.entry("page_down", GLFW.GLFW_KEY_PAGE_DOWN), Map.entry("space", GLFW.GLFW_KEY_SPACE));
	/** The entrypoints run once per JVM, as in one game process that opens several worlds. */
	private static boolean mainBooted, clientBooted;

	private final boolean withClient;
	private final boolean unpaired;
	private final String name;
	private final UUID uuid;
	private MinecraftServer server;
	private volatile class_3222 player;
	/** The players joined from the console (:join), by name. */
	private final Map<String, class_3222> others = new LinkedHashMap<>();
	private volatile boolean ticking = true;
	private static volatile Thread clientThread;

	private Launcher(boolean withClient, String name, boolean unpaired) {
		this.withClient = withClient;
		this.unpaired = unpaired;
		this.name = name;
		this.uuid = offline(name);
	}

	/** The UUID the game gives a player of that name on a server that doesn't check accounts (offline mode). */
	static UUID offline(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		if (!(Launcher.class.getClassLoader() instanceof GameLoader)) {
			// As Fabric's Knot: the game, the mods and this launcher are loaded through the Mixin-transforming loader.
			GameLoader.launch(Launcher.class.getName(), args);
			return;
		}
		boolean withClient = true, stay = false, exit = true, unpaired = false;
		String name = "Steve";
		Path script = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--server" -> withClient = false;
				case "--stay" -> stay = true;
				case "--no-exit" -> exit = false;
				case "--unpaired" -> unpaired = true;
				case "--name" -> name = args[++i];
				case "--script" -> script = Path.of(args[++i]);
				default -> throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		try {
			play(new Launcher(withClient, name, unpaired), script, stay, exit);
		} catch (Throwable failed) {
			// The stand-in HTTPS server would keep the JVM alive: a failed start or run ends it, as a crash would.
			if (!exit) throw failed;
			failed.printStackTrace();
			System.exit(1);
		}
	}

	private static void play(Launcher launcher, Path script, boolean stay, boolean exit) throws Exception {
		launcher.start();
		boolean quit = false;
		if (script != null) {
			for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
				if (line.isBlank() || line.startsWith("#")) continue;
				System.out.println("> " + line);
				if (!launcher.line(line)) {
					quit = true;
					break;
				}
				Thread.sleep(250);
			}
		}
		if (!quit && (script == null || stay)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; !quit && (line = in.readLine()) != null; ) quit = !launcher.line(line);
			if (!quit && stay) Thread.currentThread().join();
		}
		launcher.stop(exit);
		if (exit) System.exit(0);
	}

	private void start() throws Exception {
		Path run = Path.of(System.getProperty("standin.run", "run")).toAbsolutePath();
		FabricLoader.getInstance().standinSetup(run);
		writeDefaults(FabricLoader.getInstance().getConfigDir());
		HubServer.start();
		class_310 client = class_310.method_1551();
		if (withClient) {
			clientThread = new Thread(this::tickLoop, "Render thread");
			clientThread.setDaemon(true);
			clientThread.start();
			onClient(() -> {
				client.standinStart(run.toFile(), new class_320(name, uuid, ""), MinecraftSessionService.mojang());
				boot(true);
			});
		} else {
			boot(false);
		}
		server = new MinecraftServer(run);
		// The server and the hub stand-in share one pairing file here; an unpaired server starts without seeing it.
		Path pairing = FabricLoader.getInstance().getConfigDir().resolve("wavechat/identity.json");
		Path aside = pairing.resolveSibling("identity.json.unpaired");
		if (unpaired) Files.move(pairing, aside);
		try {
			server.standinStart();
		} finally {
			if (unpaired) Files.move(aside, pairing);
		}
		player = server.standinJoin(name, uuid);
		if (withClient) {
			onClient(() -> {
				// The mod may drop the connection (e.g. an outdated client): the player leaves, as at a kick.
				class_634 handler = new class_634(client, new class_2535(reason -> {
					Net.disconnect();
					player = null;
					client.field_1724 = null;
				}));
				handler.standinOutgoing(Net::send);
				handler.standinPlayer(player.method_7334(), true);
				client.field_1724 = new class_746(handler, player.method_7334());
				client.standinServer(new class_642("Stand-in server", SERVER_ADDRESS));
			});
			Net.connect(player);
		}
	}

	private static synchronized void boot(boolean withClient) {
		if (!mainBooted) {
			mainBooted = true;
			for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
		}
		if (!withClient || clientBooted) return;
		clientBooted = true;
		for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
			mod.onInitializeClient();
		}
		// As in the game, the options (with the mods' key bindings) load after the client entrypoints, then the packs'
		// first scan and the first resource load.
		class_310.method_1551().field_1690.standinLoad(class_310.method_1551().field_1697);
		class_310.method_1551().method_1521();
		ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(class_310.method_1551());
	}

	/** The client thread: 20 ticks a second, each with its frame (HUD, screen, toasts) and the HUD callback. */
	private void tickLoop() {
		class_310 client = class_310.method_1551();
		while (ticking) {
			long next = System.nanoTime() + 50_000_000L;
			try {
				client.standinTick();
				if (clientBooted) {
					ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
					client.field_1773.method_3192(FRAME, true);
					HudRenderCallback.EVENT.invoker().onHudRender(new class_332(client), FRAME);
				}
			} catch (RuntimeException | LinkageError e) {
				System.err.println("[client] tick failed: " + e);
				e.printStackTrace();
			}
			long wait = next - System.nanoTime();
			if (wait > 0) java.util.concurrent.locks.LockSupport.parkNanos(wait);
		}
		client.standinRunTasks();
	}

	/** Runs the work on the client thread and waits for it; with no client (--server), says so. */
	private static void onClient(Runnable work) {
		if (clientThread == null) {
			System.out.println("[console] no client (--server)");
			return;
		}
		if (Thread.currentThread() == clientThread) {
			work.run();
			return;
		}
		CompletableFuture<Void> done = new CompletableFuture<>();
		class_310.method_1551().execute(() -> {
			try {
				work.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		done.join();
	}

	/** One console line; false to quit. */
	private boolean line(String line) throws Exception {
		if (line.isBlank()) return true;
		if (!line.startsWith(":")) {
			if (player == null) {
				System.out.println("[console] not in a world");
			} else if (withClient) {
				// What the chat screen does with the text: a command or a chat message through the client's connection.
				onClient(() -> {
					class_634 handler = class_310.method_1551().method_1562();
					if (line.startsWith("/")) handler.method_45730(line.substring(1));
					else handler.method_45729(line);
				});
			} else if (line.startsWith("/")) {
				server.standinCommand(player, line);
			} else {
				server.standinChat(player, line);
			}
			return true;
		}
		String[] word = line.substring(1).trim().split("\\s+", 2);
		String arg = word.length > 1 ? word[1] : "";
		switch (word[0]) {
			case "quit" -> {
				return false;
			}
			case "wait" -> Thread.sleep(Long.parseLong(arg.trim()));
			case "respawn" -> {
				if (player == null) break;
				// The client gets its new player object first (the respawn packet), then what the server's respawn sends.
				class_310 client = class_310.method_1551();
				GameProfile profile = player.method_7334();
				if (withClient) client.execute(() -> client.field_1724 = new class_746(client.field_1724.field_3944, profile));
				player = server.standinRespawn(player);
			}
			case "leave" -> leave();
			case "join" -> join(arg.trim());
			case "as" -> {
				String[] as = arg.trim().split("\\s+", 2);
				if (!others.containsKey(as[0]) || as.length < 2) System.out.println("[console] :as <name> <text>, after :join <name>");
				else server.standinChat(others.get(as[0]), as[1]);
			}
			case "bridge" -> {
				// As PlayerManager.broadcast(text, false) on the server thread: one system line to every player.
				class_2561 text = class_2561.method_43470(arg);
				server.execute(() -> server.method_3760().method_14571().forEach(online -> online.method_43496(text)));
			}
			case "sign" -> onClient(() -> class_310.method_1551().method_1507(new class_498(new class_8242(), true)));
			case "book" -> onClient(() -> class_310.method_1551().method_1507(new class_473(java.util.List.of())));
			case "mine" -> onClient(() -> mine(arg.trim().split("\\s+")));
			case "font" -> onClient(Launcher::font);
			case "drop" -> onClient(() -> drop(arg.trim().split("\\s+")));
			default -> onClient(() -> screenWord(word[0], arg));
		}
		return true;
	}

	/** The console words that act on the open screen, on the client thread, through the screen's own input handlers. */
	private static void screenWord(String word, String arg) {
		class_310 client = class_310.method_1551();
		client.field_1773.method_3192(FRAME, true);
		class_437 screen = client.field_1755;
		if (screen == null && word.equals("screen")) {
			// No screen: what the HUD drew (the chat lines still showing).
			System.out.println("== no screen (HUD)");
			for (class_332.Drawn text : client.field_1773.standinLastFrame().standinTexts()) {
				System.out.println("  text (" + text.x() + ',' + text.y() + ") " + text.text());
			}
			return;
		}
		if (screen == null && !word.equals("key")) {
			// Keys still reach the game with no screen open (the key bindings: chat, inventory, Esc for the pause menu).
			System.out.println("[console] no screen open; :" + word + " ignored");
			return;
		}
		double scale = client.method_22683().method_4495();
		switch (word) {
			case "screen" -> System.out.print(screen.standinDescribe());
			case "click", "rclick" -> {
				if (!screen.standinClick(arg, word.equals("click") ? 0 : 1)) System.out.println("[console] no widget labelled \"" + arg + "\"");
			}
			case "type" -> client.field_1774.standinType(arg);
			case "key" -> {
				int modifiers = 0;
				String[] parts = arg.toLowerCase(Locale.ROOT).split("\\+");
				for (int i = 0; i < parts.length - 1; i++) {
					modifiers |= switch (parts[i]) {
						case "shift" -> GLFW.GLFW_MOD_SHIFT;
						case "ctrl", "control" -> GLFW.GLFW_MOD_CONTROL;
						case "alt" -> GLFW.GLFW_MOD_ALT;
						default -> throw new IllegalArgumentException("unknown modifier " + parts[i]);
					};
				}
				String key = parts[parts.length - 1];
				int code = KEYS.containsKey(key) ? KEYS.get(key)
						: key.matches("[a-z0-9]") ? Character.toUpperCase(key.charAt(0))
						: key.matches("f([1-9]|1[0-2])") ? GLFW.GLFW_KEY_F1 + Integer.parseInt(key.substring(1)) - 1 : -1;
				if (code < 0) System.out.println("[console] unknown key " + arg);
				else client.field_1774.standinKey(code, modifiers);
			}
			case "scroll" -> screen.method_25401(client.field_1729.method_1603() / scale, client.field_1729.method_1604() / scale,
					0, Double.parseDouble(arg.trim()));
			case "close" -> screen.method_25419();
			case "drag" -> {
				String[] p = arg.trim().split("[ ,]+");
				client.field_1729.standinDrag(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
			}
			default -> System.out.println("[console] unknown word :" + word);
		}
	}

	/**
	 * The client player holds the item (or nothing) in the main hand and mines the block until it breaks: the block state's
	 * break progress per tick (calcBlockBreakingDelta), summed as the game's block breaking does.
	 */
	private static void mine(String[] names) {
		class_746 player = class_310.method_1551().field_1724;
		class_2248 block = named(class_2246.class, names[0]);
		class_1792 item = names.length > 1 ? named(class_1802.class, names[1]) : class_1802.field_8162;
		if (player == null || block == null || item == null) {
			System.out.println("[console] :mine <block> [item]: no player, or unknown block or item");
			return;
		}
		player.method_6122(class_1268.field_5808, new class_1799(item));
		class_2680 state = block.method_9564();
		class_2338 pos = new class_2338(0, -8, 0);
		float progress = 0f;
		for (int tick = 1; tick <= 600 && progress < 1f; tick++) {
			float delta = state.method_26165(player, at -> state, pos);
			progress += delta;
			System.out.printf(Locale.ROOT, "[MINE] tick %d: +%.4f = %.4f%n", tick, delta, Math.min(progress, 1f));
			if (progress >= 1f) System.out.println("[MINE] " + block.method_9518().getString() + " broken after " + tick + " ticks with " + item);
		}
	}

	/** The platform's part of dropping files on the window: its drop callback gets their paths as UTF-8 strings. */
	private static void drop(String[] paths) {
		long window = class_310.method_1551().method_22683().method_4490();
		// GLFW answers the callback it replaces; it goes straight back.
		GLFWDropCallback callback = GLFW.glfwSetDropCallback(window, null);
		GLFW.glfwSetDropCallback(window, callback);
		if (callback == null) {
			System.out.println("[console] the window has no drop callback");
			return;
		}
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer names = stack.mallocPointer(paths.length);
			for (String path : paths) names.put(stack.UTF8(path));
			callback.invoke(window, paths.length, names.flip().address());
		}
	}

	/** Each glyph baked at the last resource reload: its code point, its slot (x,y) in its sheet and a CRC32 of its pixels. */
	private static void font() {
		for (FontSheets.Baked glyph : FontSheets.baked()) {
			class_382 slot = glyph.slot();
			ByteBuffer pixels = ByteBuffer.allocate(slot.width() * slot.height() * 4);
			for (int y = 0; y < slot.height(); y++) {
				for (int x = 0; x < slot.width(); x++) pixels.putInt(slot.sheet().standinPixels().method_4315(slot.x() + x, slot.y() + y));
			}
			CRC32 crc = new CRC32();
			crc.update(pixels.flip());
			System.out.printf(Locale.ROOT, "[FONT] %x at %d,%d crc %08x%n", glyph.codePoint(), slot.x(), slot.y(), crc.getValue());
		}
	}

	/** The block or item constant of the registry class whose id (its toString) ends with ":name". */
	@SuppressWarnings("unchecked")
	private static <T> T named(Class<?> registry, String name) {
		for (java.lang.reflect.Field field : registry.getFields()) {
			try {
				Object value = field.get(null);
				if (String.valueOf(value).replace("}", "").endsWith(":" + name)) return (T) value;
			} catch (IllegalAccessException ignored) {
				// public static constants only
			}
		}
		return null;
	}

	/** The player leaves the server: DISCONNECT on both sides, then the client has no player. */
	private void leave() {
		if (player == null) return;
		server.standinLeave(player);
		player = null;
		if (withClient) onClient(() -> class_310.method_1551().field_1724 = null);
	}

	/** Another player joins the server with no client of its own (its traffic goes nowhere); the client lists it. */
	private void join(String other) {
		UUID id = offline(other);
		if (other.isEmpty() || server.method_3760().method_14602(id) != null) {
			System.out.println("[console] :join <name>, a name not online");
			return;
		}
		class_3222 joined = server.standinJoin(other, id);
		// No client plays it: the server's traffic for it is dropped, as for a player that left.
		Net.dropped(joined.field_13987);
		others.put(other, joined);
		listed(joined, true);
	}

	/** The client's player list gains or loses the player, as the server's player list updates do. */
	private void listed(class_3222 other, boolean present) {
		if (!withClient) return;
		onClient(() -> {
			class_634 handler = class_310.method_1551().method_1562();
			if (handler != null) handler.standinPlayer(other.method_7334(), present);
		});
	}

	private void stop(boolean exit) throws InterruptedException {
		// The players joined from the console leave with the server: the client sees them go, then leaves itself.
		for (class_3222 other : others.values()) {
			server.standinLeave(other);
			listed(other, false);
		}
		leave();
		server.standinStop();
		if (withClient) {
			if (exit) onClient(() -> ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(class_310.method_1551()));
			ticking = false;
			clientThread.join();
		}
	}

	/** First start: the hub pairing, the server settings, the upload secret and the client settings, if missing. */
	private static void writeDefaults(Path config) throws Exception {
		Path wavechat = Files.createDirectories(config.resolve("wavechat"));
		JsonObject pairing = new JsonObject();
		pairing.addProperty("hub", "https://hub.wavechat.test");
		pairing.addProperty("community", "wavechat-standin");
		pairing.addProperty("instance", "standin-server");
		pairing.addProperty("name", "home");
		pairing.addProperty("secret", random(32));
		write(wavechat.resolve("identity.json"), pairing);
		JsonObject settings = new JsonObject();
		settings.addProperty("hub", "https://hub.wavechat.test");
		settings.addProperty("native_relay", true);
		settings.addProperty("native_capture_channel", "general");
		write(wavechat.resolve("wavechat-server.json"), settings);
		if (!Files.exists(wavechat.resolve("upload-secret.txt"))) {
			Files.writeString(wavechat.resolve("upload-secret.txt"), random(24) + "\n");
		}
		JsonObject client = new JsonObject();
		JsonArray servers = new JsonArray();
		servers.add(SERVER_ADDRESS);
		client.add("enabledServers", servers);
		write(config.resolve("wavechat.json"), client);
	}

	private static void write(Path file, JsonObject json) throws Exception {
		if (!Files.exists(file)) Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
	}

	private static String random(int bytes) {
		byte[] b = new byte[bytes];
		new SecureRandom().nextBytes(b);
		return HexFormat.of().formatHex(b);
	}
}
