// Stand-in for Minecraft's VertexFormat (intermediary class_293): a named vertex layout; nothing is drawn here.
package net.minecraft;

public class class_293 {
	private final String name;
	private final int elementCount;

	public class_293(String name, int elementCount) {
		this.name = name;
		this.elementCount = elementCount;
	}

	@Override
	public String toString() {
		return name + "(" + elementCount + " elements)";
	}

	/** VertexFormat.DrawMode. */
	public enum class_5596 {
		/** QUADS. */
		field_27382
	}
}
