// Stand-in for Fabric Loader's FabricLoader: the game directory and the mods found on the class path
// (every fabric.mod.json, plus "minecraft" itself), with their entrypoints.
package net.fabricmc.loader.api;

import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoader {
	/** The Minecraft version this stand-in plays. */
	public static final String MINECRAFT_VERSION = "1.21.1";

	private static final FabricLoader INSTANCE = new FabricLoader();

	private final Map<String, Mod> mods = new LinkedHashMap<>();
	private Path gameDir = Path.of("").toAbsolutePath();

	private FabricLoader() {
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/**
	 * Called by the launcher before any entrypoint: sets the game directory and discovers the mods,
	 * one per fabric.mod.json on the class path.
	 */
	public synchronized void standinSetup(Path gameDir) throws Exception {
		this.gameDir = gameDir.toAbsolutePath().normalize();
		Files.createDirectories(getConfigDir());
		mods.clear();
		// Fabric also lists built-in "java" and "fabricloader" mods and gives minecraft real
		// paths; here minecraft alone is added, with no paths.
		mods.put("minecraft", new Mod("minecraft", MINECRAFT_VERSION, List.of(), new JsonObject()));
		Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
		while (found.hasMoreElements()) {
			URL url = found.nextElement();
			JsonObject json;
			try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				json = JsonParser.parseReader(in).getAsJsonObject();
			}
			Path origin = "jar".equals(url.getProtocol())
					? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
					: Path.of(url.toURI()).getParent();
			JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
			String id = json.get("id").getAsString();
			// A duplicate id here silently replaces the earlier mod, and dependencies are never
			// checked, whereas Fabric stops with an error.
			mods.put(id, new Mod(id, json.get("version").getAsString(), List.of(origin), entrypoints));
		}
	}

	public Path getGameDir() {
		return gameDir;
	}

	public Path getConfigDir() {
		return gameDir.resolve("config");
	}

	public synchronized boolean isModLoaded(String id) {
		return mods.containsKey(id);
	}

	public synchronized Optional<ModContainer> getModContainer(String id) {
		return Optional.ofNullable(mods.get(id));
	}

	/** One new instance per class named under this key by any mod, in discovery order. */
	public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Mod mod : mods.values()) {
			if (!mod.entrypoints.has(key)) {
				continue;
			}
			for (JsonElement name : mod.entrypoints.getAsJsonArray(key)) {
				try {
					// Each element is read as a class name only; Fabric also accepts object
					// entries with an adapter and value, which fail here.
					out.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Could not create entrypoint " + name.getAsString() + " of " + mod.id, e);
				}
			}
		}
		return out;
	}

	private record Mod(String id, String version, List<Path> paths, JsonObject entrypoints)
			implements ModContainer, ModMetadata, ModOrigin, Version {
		@Override
		public ModMetadata getMetadata() {
			return this;
		}

		@Override
		public ModOrigin getOrigin() {
			return this;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public Version getVersion() {
			return this;
		}

		@Override
		public String getFriendlyString() {
			return version;
		}

		@Override
		public List<Path> getPaths() {
			return paths;
		}
	}
}
