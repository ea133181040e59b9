// Stand-in for Minecraft's Blocks (intermediary class_2246): the block kinds the mod and the launcher name.
package net.minecraft;

public final class class_2246 {
	private class_2246() {
	}

	/** AIR. */
	public static final class_2248 field_10124 = new class_2248("air", "Air", 0f, false);
	/** STONE. */
	public static final class_2248 field_10340 = new class_2248("stone", "Stone", 1.5f, true);
	/** DEEPSLATE. */
	public static final class_2248 field_28888 = new class_2248("deepslate", "Deepslate", 3f, true);
}
