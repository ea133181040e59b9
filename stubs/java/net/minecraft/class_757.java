// Stand-in for Minecraft's GameRenderer (intermediary class_757): draws one frame — the HUD (with the chat), the open
// screen with its tooltip, then the toasts.
package net.minecraft;

public class class_757 {
	private static final class_5944 positionTexProgram = new class_5944("position_tex");
	private final class_310 client;
	private class_332 lastFrame;

	public class_757(class_310 client) {
		this.client = client;
	}

	public void method_3192(class_9779 tickCounter, boolean tick) {
		float delta = tickCounter.method_60637(false);
		class_332 context = new class_332(client);
		client.field_1705.method_1753(context, tickCounter);
		if (client.field_1755 != null) {
			double scale = client.method_22683().method_4495();
			int mouseX = (int) (client.field_1729.method_1603() / scale);
			int mouseY = (int) (client.field_1729.method_1604() / scale);
			client.field_1755.method_47413(context, mouseX, mouseY, delta);
		}
		client.method_1566().method_1996(context);
		lastFrame = context;
	}

	/** Stand-in helper: the frame drawn last, to read what it showed. */
	public class_332 standinLastFrame() {
		return lastFrame;
	}

	public static class_5944 method_34543() {
		return positionTexProgram;
	}
}
