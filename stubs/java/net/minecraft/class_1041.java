// Stand-in for Minecraft's Window (intermediary class_1041): no real window here; a fixed 854x480 framebuffer at GUI
// scale 2, so screens are 427x240.
package net.minecraft;

public final class class_1041 {
	private static final int WIDTH = 854;
	private static final int HEIGHT = 480;
	private static final int SCALE = 2;

	/** getHandle: 0, there being no GLFW window. */
	public long method_4490() {
		return 0L;
	}

	public double method_4495() {
		return SCALE;
	}

	public int method_4486() {
		return WIDTH / SCALE;
	}

	public int method_4502() {
		return HEIGHT / SCALE;
	}
}
