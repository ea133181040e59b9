// Stand-in for Minecraft's BufferBuilder (intermediary class_287): counts the vertices it is given; nothing is drawn here.
package net.minecraft;

import org.joml.Matrix4f;

public class class_287 {
	private final class_293.class_5596 drawMode;
	private final class_293 format;
	private int vertexCount;
	private boolean building = true;

	class_287(class_293.class_5596 drawMode, class_293 format) {
		this.drawMode = drawMode;
		this.format = format;
	}

	/** vertex(Matrix4f, x, y, z). */
	public class_287 method_22918(Matrix4f matrix, float x, float y, float z) {
		if (!building) throw new IllegalStateException("Not building!");
		vertexCount++;
		return this;
	}

	/** texture(u, v). */
	public class_287 method_22913(float u, float v) {
		return this;
	}

	/** color(r, g, b, a). */
	public class_287 method_22915(float red, float green, float blue, float alpha) {
		return this;
	}

	/** end: the built buffer; throws when no vertex was given. */
	public class_9801 method_60800() {
		if (!building) throw new IllegalStateException("Not building!");
		building = false;
		if (vertexCount == 0) throw new IllegalStateException("BufferBuilder was empty");
		return new class_9801(drawMode, format, vertexCount);
	}
}
