// Stand-in for Minecraft's Rect2i (intermediary class_768): an integer rectangle.
package net.minecraft;

public class class_768 {
	private int x;
	private int y;
	private int width;
	private int height;

	public class_768(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** getX. */
	public int method_3321() {
		return x;
	}

	/** getY. */
	public int method_3322() {
		return y;
	}

	/** getWidth. */
	public int method_3319() {
		return width;
	}

	/** getHeight. */
	public int method_3320() {
		return height;
	}

	/** contains(x, y). */
	public boolean method_3318(int px, int py) {
		return px >= x && px <= x + width && py >= y && py <= y + height;
	}
}
