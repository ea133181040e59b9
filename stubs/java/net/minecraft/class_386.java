// Stand-in for Minecraft's BitmapFont (intermediary class_386): a bitmap font provider cut from one image by a code point
// grid.
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;

/**
 * Glyphs come from the code point map the loader builds, and closing the provider frees the one
 * shared image, as in the game; getProvidedGlyphs here returns a new copy of the key set, where
 * the game returns an unmodifiable view of it.
 */
public class class_386 implements class_390 {
	/** image. */
	private final class_1011 field_2285;
	private final Int2ObjectMap<class_388> glyphs;

	class_386(class_1011 image, Int2ObjectMap<class_388> glyphs) {
		this.field_2285 = image;
		this.glyphs = glyphs;
	}

	@Override
	public class_379 method_2040(int codePoint) {
		return glyphs.get(codePoint);
	}

	@Override
	public IntSet method_27442() {
		return IntSet.of(glyphs.keySet().toIntArray());
	}

	@Override
	public void close() {
		field_2285.close();
	}

	/** BitmapFont.Loader: the "bitmap" provider entry of a font JSON. */
	public record class_387(class_2960 comp_1519, int comp_1520, int comp_1521, int[][] comp_1522) {
		/** load: reads textures/&lt;file&gt; and cuts one glyph per non-zero grid cell. */
		public class_390 method_2039(class_3300 manager) throws IOException {
			class_2960 id = comp_1519.method_45138("textures/");
			class_1011 image;
			try (InputStream in = manager.method_14486(id).orElseThrow(() -> new FileNotFoundException(id.toString()))
					.method_14482()) {
				image = class_1011.method_4309(in);
			}
			int cellWidth = image.method_4307() / comp_1522[0].length;
			int cellHeight = image.method_4323() / comp_1522.length;
			float scale = (float) comp_1520 / cellHeight;
			Int2ObjectMap<class_388> glyphs = new Int2ObjectOpenHashMap<>();
			for (int row = 0; row < comp_1522.length; row++) {
				for (int column = 0; column < comp_1522[row].length; column++) {
					int codePoint = comp_1522[row][column];
					if (codePoint == 0) continue;
					int used = usedWidth(image, cellWidth, cellHeight, column, row);
					// A code point that appears twice in the grid quietly replaces its earlier
					// glyph here, whereas the game also logs a warning.
					glyphs.put(codePoint, new class_388(scale, image, column * cellWidth, row * cellHeight, cellWidth,
							cellHeight, (int) (0.5 + used * scale) + 1, comp_1521));
				}
			}
			return new class_386(image, glyphs);
		}

		/** The width up to the right-most column with a visible pixel. */
		private static int usedWidth(class_1011 image, int cellWidth, int cellHeight, int column, int row) {
			for (int x = cellWidth - 1; x >= 0; x--) {
				for (int y = 0; y < cellHeight; y++) {
					if ((image.method_4315(column * cellWidth + x, row * cellHeight + y) >>> 24) != 0) return x + 1;
				}
			}
			return 0;
		}
	}

	/** BitmapFont.BitmapFontGlyph: one glyph's cell of the provider image. */
	record class_388(float comp_603, class_1011 comp_604, int comp_605, int comp_606, int comp_607, int comp_608, int comp_609,
			int comp_610) implements class_379 {
		@Override
		public float method_16798() {
			return comp_609;
		}

		@Override
		public class_382 bake(Function<class_383, class_382> function) {
			return function.apply(new class_383() {
				@Override
				public int method_2031() {
					return comp_607;
				}

				@Override
				public int method_2032() {
					return comp_608;
				}

				@Override
				public void method_2030(int x, int y) {
					comp_604.method_4312(0, x, y, comp_605, comp_606, comp_607, comp_608, false, false);
				}

				@Override
				public boolean method_2033() {
					return comp_604.method_4318().method_4335() > 1;
				}

				@Override
				public float method_2035() {
					return 1.0F / comp_603;
				}
			});
		}
	}
}
