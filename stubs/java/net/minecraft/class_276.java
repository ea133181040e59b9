// Stand-in for Minecraft's Framebuffer (intermediary class_276): only its size here, since nothing is drawn to a GPU.
package net.minecraft;

public class class_276 {
	public int field_1482;
	public int field_1481;

	public class_276(int width, int height) {
		this.field_1482 = width;
		this.field_1481 = height;
	}
}
