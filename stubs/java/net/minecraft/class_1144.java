// Stand-in for Minecraft's SoundManager (intermediary class_1144): the sound events declared in every
// assets/<ns>/sounds.json on the class path. There is no audio device here: play() logs and remembers the instance.
package net.minecraft;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.ClasspathAssets;

public class class_1144 {
	private static final Logger LOGGER = LoggerFactory.getLogger("SoundManager");
	/** MISSING_SOUND. */
	public static final class_1111 field_5592 = new class_1111(class_2960.method_60656("empty"), 1.0F, 1.0F, 1, false);

	private final Map<class_2960, class_1146> sounds = new LinkedHashMap<>();
	private final List<class_1113> played = Collections.synchronizedList(new ArrayList<>());

	public class_1144() {
		// Reads every sounds.json once, at construction, from the class path, whereas Minecraft
		// fills this map on each resource reload.
		for (Map.Entry<String, List<URL>> entry : ClasspathAssets.findAll("sounds.json").entrySet()) {
			for (URL url : entry.getValue()) load(entry.getKey(), url);
		}
	}

	private void load(String namespace, URL url) {
		try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			for (Map.Entry<String, JsonElement> event : json.entrySet()) {
				JsonObject entry = event.getValue().getAsJsonObject();
				class_2960 id = class_2960.method_60655(namespace, event.getKey());
				class_1146 set = entry.has("replace") && entry.get("replace").getAsBoolean() || !sounds.containsKey(id)
						? new class_1146(id) : sounds.get(id);
				for (JsonElement sound : entry.has("sounds") ? entry.getAsJsonArray("sounds") : new com.google.gson.JsonArray()) {
					set.method_4885(readSound(namespace, sound));
				}
				sounds.put(id, set);
			}
		} catch (Exception e) {
			LOGGER.warn("Invalid {}: {}", url, e.toString());
		}
	}

	/**
	 * Every entry becomes a file sound here; the type, attenuation_distance and preload keys
	 * Minecraft also reads are ignored.
	 */
	private static class_1111 readSound(String namespace, JsonElement element) {
		if (element.isJsonPrimitive()) return new class_1111(id(namespace, element.getAsString()), 1.0F, 1.0F, 1, false);
		JsonObject o = element.getAsJsonObject();
		return new class_1111(id(namespace, o.get("name").getAsString()), o.has("volume") ? o.get("volume").getAsFloat() : 1.0F,
				o.has("pitch") ? o.get("pitch").getAsFloat() : 1.0F, o.has("weight") ? o.get("weight").getAsInt() : 1,
				o.has("stream") && o.get("stream").getAsBoolean());
	}

	private static class_2960 id(String namespace, String name) {
		return name.indexOf(':') >= 0 ? class_2960.method_60654(name) : class_2960.method_60655(namespace, name);
	}

	/** get(Identifier): the event's sound set, or null when no sounds.json declares it. */
	public class_1146 method_4869(class_2960 id) {
		return sounds.get(id);
	}

	/** getKeys. */
	public Collection<class_2960> method_4864() {
		return Collections.unmodifiableSet(sounds.keySet());
	}

	/** play. */
	public void method_4873(class_1113 sound) {
		LOGGER.info("Playing {}", sound);
		synchronized (played) {
			played.add(sound);
			if (played.size() > 64) played.remove(0);
		}
	}

	/** Stand-in: the last (up to 64) instances given to play(), oldest first. */
	public List<class_1113> played() {
		synchronized (played) {
			return List.copyOf(played);
		}
	}
}
