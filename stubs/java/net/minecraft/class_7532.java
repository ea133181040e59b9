// Stand-in for Minecraft's PlayerSkinDrawer (intermediary class_7532): draws a player's face — the 8x8 face of the skin
// and the hat layer over it — scaled to a square.
package net.minecraft;

public final class class_7532 {
	private class_7532() {
	}

	/** draw(context, texture, x, y, size). */
	public static void method_44443(class_332 context, class_2960 texture, int x, int y, int size) {
		context.method_25293(texture, x, y, size, size, 8.0F, 8.0F, 8, 8, 64, 64);
		context.method_25293(texture, x, y, size, size, 40.0F, 8.0F, 8, 8, 64, 64);
	}
}
