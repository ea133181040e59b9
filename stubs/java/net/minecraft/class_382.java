// Stand-in for Minecraft's GlyphRenderer (intermediary class_382): where a baked glyph sits in its atlas (UVs) and its
// quad's extent. Nothing draws it here.
package net.minecraft;

public class class_382 {
	private final class_380 atlas;
	private final float minU;
	private final float maxU;
	private final float minV;
	private final float maxV;

	public class_382(class_380 atlas, float minU, float maxU, float minV, float maxV) {
		this.atlas = atlas;
		this.minU = minU;
		this.maxU = maxU;
		this.minV = minV;
		this.maxV = maxV;
	}
}
