// Stand-in for Minecraft's Formatting (intermediary class_124): the colour codes the mod uses, with their RGB values.
package net.minecraft;

public enum class_124 {
	/** YELLOW. */
	field_1054("YELLOW", 'e', 0xFFFF55),
	/** GREEN. */
	field_1060("GREEN", 'a', 0x55FF55),
	/** RED. */
	field_1061("RED", 'c', 0xFF5555),
	/** DARK_GRAY. */
	field_1063("DARK_GRAY", '8', 0x555555),
	/** WHITE. */
	field_1068("WHITE", 'f', 0xFFFFFF),
	/** AQUA. */
	field_1075("AQUA", 'b', 0x55FFFF),
	/** GRAY. */
	field_1080("GRAY", '7', 0xAAAAAA);

	private final String name;
	private final char code;
	private final int colorValue;

	class_124(String name, char code, int colorValue) {
		this.name = name;
		this.code = code;
		this.colorValue = colorValue;
	}

	/** getColorValue. */
	public Integer method_532() {
		return colorValue;
	}

	/** isColor. */
	public boolean method_543() {
		return true;
	}

	/** getName: the lower-case name, as used in JSON text. */
	public String method_537() {
		return name.toLowerCase(java.util.Locale.ROOT);
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
