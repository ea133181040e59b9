// Stand-in for Minecraft's GlyphAtlasTexture (intermediary class_380): a 256x256 glyph sheet; bake() finds a free slot
// (simple shelf packing), uploads the glyph there and returns its renderer, or null when the sheet is full.
package net.minecraft;

public class class_380 extends class_1044 {
	private static final int SIZE = 256;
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
		return new class_382(this, (x + 0.01F) / SIZE, (x - 0.01F + glyph.method_2031()) / SIZE,
				(y + 0.01F) / SIZE, (y - 0.01F + glyph.method_2032()) / SIZE);
	}
}
