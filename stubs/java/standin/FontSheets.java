// Stand-in tool: the font part of a resource reload (the game's FontManager and its fonts). Each bitmap provider of the
// font files assets/<ns>/font/*.json in the enabled packs is loaded through BitmapFont.Loader.load (class_386.class_387)
// and every glyph it has baked into glyph sheets (class_380), as a font does when it first draws one. The fonts loaded
// before are closed. Nothing is drawn.
package standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.class_2960;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_380;
import net.minecraft.class_382;
import net.minecraft.class_383;
import net.minecraft.class_386;
import net.minecraft.class_390;
import net.minecraft.class_7367;

public final class FontSheets {
	/** A baked glyph: its code point and where it sits in its sheet. */
	public record Baked(int codePoint, class_382 slot) {}

	private static final List<class_390> providers = new ArrayList<>();
	private static final List<class_380> sheets = new ArrayList<>();
	private static final List<Baked> baked = new ArrayList<>();

	private FontSheets() {
	}

	/** Closes the fonts loaded before and loads those of the packs in use. */
	static void reload(PackResources manager) {
		providers.forEach(class_390::close);
		sheets.forEach(class_380::close);
		providers.clear();
		sheets.clear();
		baked.clear();
		for (class_3262 pack : manager.packs()) {
			for (String namespace : pack.method_14406(class_3264.field_14188)) {
				pack.method_14408(class_3264.field_14188, namespace, "font", (id, file) -> {
					if (id.method_12832().endsWith(".json")) load(manager, id, file);
				});
			}
		}
	}

	/** The "bitmap" providers of one font file. */
	private static void load(class_3300 manager, class_2960 id, class_7367<InputStream> file) {
		try (Reader in = new InputStreamReader(file.get(), StandardCharsets.UTF_8)) {
			for (JsonElement element : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("providers")) {
				JsonObject provider = element.getAsJsonObject();
				if (!"bitmap".equals(provider.get("type").getAsString())) continue;
				int[][] grid = provider.getAsJsonArray("chars").asList().stream()
						.map(row -> row.getAsString().codePoints().toArray()).toArray(int[][]::new);
				class_390 font = new class_386.class_387(class_2960.method_60654(provider.get("file").getAsString()),
						provider.has("height") ? provider.get("height").getAsInt() : 8, provider.get("ascent").getAsInt(), grid)
						.method_2039(manager);
				providers.add(font);
				for (int codePoint : font.method_27442().toIntArray()) {
					baked.add(new Baked(codePoint, font.method_2040(codePoint).bake(FontSheets::bake)));
				}
			}
		} catch (Exception e) {
			System.err.println("[standin] font " + id + ": " + e);
		}
	}

	/** A glyph not baked yet goes to the first sheet with room, or to a new sheet. */
	private static class_382 bake(class_383 glyph) {
		for (class_380 sheet : sheets) {
			class_382 slot = sheet.method_2022(glyph);
			if (slot != null) return slot;
		}
		class_380 sheet = new class_380(glyph.method_2033());
		sheets.add(sheet);
		return sheet.method_2022(glyph);
	}

	/** The glyphs baked at the last reload. */
	public static List<Baked> baked() {
		return baked;
	}
}
