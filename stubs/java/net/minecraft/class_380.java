// Stand-in for Minecraft's GlyphAtlasTexture (intermediary class_380): a 256x256 glyph sheet whose pixels a NativeImage
// holds; bake() finds a free slot (simple shelf packing), uploads the glyph there and returns its renderer, or null when
// the sheet is full.
package net.minecraft;

public class class_380 extends class_1044 {
	private static final int SIZE = 256;
	private final class_1011 pixels = new class_1011(SIZE, SIZE, false);
	private final boolean hasColor;
	private int shelfX;
	private int shelfY;
	private int shelfHeight;

	public class_380(boolean hasColor) {
		this.hasColor = hasColor;
		method_4624();
	}

	/** bake(RenderableGlyph). */
	public class_382 method_2022(class_383 glyph) {
		if (glyph.method_2033() != hasColor) return null;
		int w = glyph.method_2031() + 1;
		int h = glyph.method_2032() + 1;
		if (w > SIZE || h > SIZE) return null;
		if (shelfX + w > SIZE) {
			shelfY += shelfHeight;
			shelfX = 0;
			shelfHeight = 0;
		}
		if (shelfY + h > SIZE) return null;
		int x = shelfX;
		int y = shelfY;
		shelfX += w;
		shelfHeight = Math.max(shelfHeight, h);
		method_23207();
		glyph.method_2030(x, y);
		return new class_382(this, x, y, glyph.method_2031(), glyph.method_2032());
	}

	/** Stand-in: the sheet's pixels, which uploads while it is bound write. */
	public class_1011 standinPixels() {
		return pixels;
	}

	/** close: the sheet gives up its id. */
	@Override
	public void close() {
		method_4528();
	}
}
