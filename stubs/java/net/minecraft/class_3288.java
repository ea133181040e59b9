// Stand-in for Minecraft's ResourcePackProfile (intermediary class_3288): a pack that can be opened, with its metadata
// read from pack.mcmeta; create() gives null when the pack has no readable pack.mcmeta.
package net.minecraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.LoggerFactory;

public class class_3288 {
	private final class_9224 info;
	private final class_7680 packFactory;
	private final class_7679 metaData;
	private final class_9225 position;

	private class_3288(class_9224 info, class_7680 packFactory, class_7679 metaData, class_9225 position) {
		this.info = info;
		this.packFactory = packFactory;
		this.metaData = metaData;
		this.position = position;
	}

	/** create: opens the pack once to read its metadata. */
	public static class_3288 method_45275(class_9224 info, class_7680 packFactory, class_3264 type, class_9225 position) {
		// The resource type is ignored here, while the game uses it to judge the pack's format
		// compatibility.
		class_7679 metadata = loadMetadata(info, packFactory);
		return metadata == null ? null : new class_3288(info, packFactory, metadata, position);
	}

	private static class_7679 loadMetadata(class_9224 info, class_7680 packFactory) {
		try (class_3262 pack = packFactory.method_52424(info)) {
			class_7367<InputStream> supplier = pack.method_14410("pack.mcmeta");
			if (supplier == null) {
				LoggerFactory.getLogger("ResourcePackProfile").warn("Missing metadata in pack {}", info.id());
				return null;
			}
			try (Reader reader = new InputStreamReader(supplier.get(), StandardCharsets.UTF_8)) {
				JsonObject section = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack");
				JsonElement description = section.get("description");
				// Overlays are always empty here, while the game reads the overlays section of
				// pack.mcmeta.
				List<String> overlays = new ArrayList<>();
				// A description that is not a plain string becomes its raw JSON text here, while
				// the game parses it as a text component.
				return new class_7679(class_2561.method_43470(description == null ? "" : description.isJsonPrimitive()
						? description.getAsString() : description.toString()), section.get("pack_format").getAsInt(), overlays);
			}
		} catch (Exception e) {
			LoggerFactory.getLogger("ResourcePackProfile").warn("Failed to read pack {} metadata: {}", info.id(), e.toString());
			return null;
		}
	}

	/** getId. */
	public String method_14463() {
		return info.id();
	}

	/** getInfo. */
	public class_9224 method_56926() {
		return info;
	}

	/** getPosition. */
	public class_9225 method_56927() {
		return position;
	}

	/** createResourcePack. */
	public class_3262 method_14458() {
		return packFactory.method_52425(info, metaData);
	}

	/** ResourcePackProfile.InsertionPosition. */
	public enum class_3289 {
		/** TOP. */
		field_14280,
		/** BOTTOM. */
		field_14281
	}

	/** ResourcePackProfile.Metadata (readable component names; the mod only passes it through). */
	public record class_7679(class_2561 description, int packFormat, List<String> overlays) {
	}

	/** ResourcePackProfile.PackFactory. */
	public interface class_7680 {
		/** open. */
		class_3262 method_52424(class_9224 info);

		/** openWithOverlays. */
		class_3262 method_52425(class_9224 info, class_7679 metadata);
	}
}
