// Stand-in for Minecraft's TextColor (intermediary class_5251): an RGB text colour, named when it comes from a Formatting.
package net.minecraft;

public final class class_5251 {
	private final int rgb;
	private final String name;

	private class_5251(int rgb, String name) {
		this.rgb = rgb & 0xFFFFFF;
		this.name = name;
	}

	/** fromRgb. */
	public static class_5251 method_27717(int rgb) {
		return new class_5251(rgb, null);
	}

	/** fromFormatting. */
	public static class_5251 method_27718(class_124 formatting) {
		return new class_5251(formatting.method_532(), formatting.method_537());
	}

	/** getRgb. */
	public int method_27716() {
		return rgb;
	}

	/** getName: the formatting name, or #RRGGBB. */
	public String method_27721() {
		return name != null ? name : String.format("#%06X", rgb);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof class_5251 c && c.rgb == rgb && java.util.Objects.equals(c.name, name);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(rgb, name);
	}

	@Override
	public String toString() {
		return method_27721();
	}
}
