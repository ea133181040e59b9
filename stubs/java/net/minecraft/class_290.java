// Stand-in for Minecraft's VertexFormats (intermediary class_290): the vertex layouts the mod names.
package net.minecraft;

public final class class_290 {
	/** POSITION_TEXTURE_COLOR. */
	public static final class_293 field_1575 = new class_293("position_tex_color", 3);

	private class_290() {
	}
}
