// Stand-in for Minecraft's Window (intermediary class_1041): a fixed 854x480 framebuffer at GUI scale 2, so screens are
// 427x240; its handle is a hidden window of GLFW's null platform (no display), which takes callbacks such as drops.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public final class class_1041 {
	private static final int WIDTH = 854;
	private static final int HEIGHT = 480;
	private static final int SCALE = 2;

	private long handle;

	/** getHandle: the window, made on the first call. */
	public long method_4490() {
		if (handle == 0L) {
			GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
			GLFW.glfwInit();
			GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
			GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
			handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, "WaveChat", 0L, 0L);
		}
		return handle;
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
