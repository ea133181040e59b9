// Stand-in for Minecraft's Language (intermediary class_2477): en_us translations from every assets/*/lang/en_us.json on
// the class path, and the %s / %1$s / %% argument formatting of translatable texts. An unknown key shows as the key.
package net.minecraft;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.ClasspathAssets;

public class class_2477 {
	private static final Pattern ARG_FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
	private static volatile class_2477 instance;

	private final Map<String, String> translations;

	private class_2477(Map<String, String> translations) {
		this.translations = translations;
	}

	/** getInstance: loaded on first use. */
	public static class_2477 method_10517() {
		class_2477 current = instance;
		if (current == null) {
			synchronized (class_2477.class) {
				if (instance == null) instance = load();
				current = instance;
			}
		}
		return current;
	}

	/** Stand-in: drops the loaded translations so the next use reads the class path again. */
	public static void reload() {
		instance = null;
	}

	private static class_2477 load() {
		Map<String, String> map = new HashMap<>();
		for (List<URL> files : ClasspathAssets.findAll("lang/en_us.json").values()) {
			for (URL url : files) {
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
					for (Map.Entry<String, JsonElement> e : json.entrySet()) {
						if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
					}
				} catch (Exception e) {
					org.slf4j.LoggerFactory.getLogger("Language").warn("Skipping {}: {}", url, e.toString());
				}
			}
		}
		return new class_2477(map);
	}

	/** get(key): the translation, or the key itself. */
	public String method_48307(String key) {
		return method_4679(key, key);
	}

	/** get(key, fallback). */
	public String method_4679(String key, String fallback) {
		return translations.getOrDefault(key, fallback);
	}

	/** hasTranslation. */
	public boolean method_4678(String key) {
		return translations.containsKey(key);
	}

	/**
	 * Stand-in for TranslatableTextContent.visit: walks the translation of {@code key} with {@code args} put in place.
	 * A Text argument is visited with its own styles on top of {@code style}; any other value is shown with String.valueOf.
	 * A format the parser cannot use (bad conversion, missing argument) shows the whole translation as it is.
	 */
	public <T> Optional<T> visitTranslation(String key, Object[] args, class_5348.class_5246<T> visitor, class_2583 style) {
		String translation = method_48307(key);
		List<Object> parts = new ArrayList<>();
		try {
			Matcher m = ARG_FORMAT.matcher(translation);
			int next = 0;
			int end = 0;
			while (m.find(end)) {
				if (m.start() > end) parts.add(translation.substring(end, m.start()));
				String conversion = m.group(2);
				String raw = translation.substring(m.start(), m.end());
				if ("%".equals(conversion) && "%%".equals(raw)) {
					parts.add("%");
				} else if ("s".equals(conversion)) {
					String index = m.group(1);
					int i = index != null ? Integer.parseInt(index) - 1 : next++;
					if (i < 0 || i >= args.length) throw new IllegalArgumentException("no argument " + i + " for " + key);
					parts.add(args[i]);
				} else {
					throw new IllegalArgumentException("unsupported format '" + raw + "' in " + key);
				}
				end = m.end();
			}
			if (end < translation.length()) parts.add(translation.substring(end));
		} catch (IllegalArgumentException e) {
			parts = List.of(translation);
		}
		for (Object part : parts) {
			Optional<T> result;
			if (part instanceof class_2561 text) {
				result = text.method_27658(visitor, style);
			} else {
				String s = String.valueOf(part);
				result = s.isEmpty() ? Optional.empty() : visitor.accept(style, s);
			}
			if (result.isPresent()) return result;
		}
		return Optional.empty();
	}
}
