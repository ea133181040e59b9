// Stand-in for Minecraft's RenderableGlyph (intermediary class_383): glyph pixels that can be uploaded to an atlas slot.
package net.minecraft;

public interface class_383 {
	/** getWidth. */
	int method_2031();

	/** getHeight. */
	int method_2032();

	/** upload(x, y): copies the glyph's pixels into the bound atlas at (x, y). */
	void method_2030(int x, int y);

	/** hasColor. */
	boolean method_2033();

	/** getOversample. */
	float method_2035();
}
