// Stand-in for Minecraft's BufferRenderer (intermediary class_286): takes built buffers and draws nothing.
package net.minecraft;

public final class class_286 {
	private class_286() {
	}

	/** drawWithGlobalProgram. */
	public static void method_43433(class_9801 buffer) {
		buffer.close();
	}
}
