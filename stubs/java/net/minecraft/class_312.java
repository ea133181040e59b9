// Stand-in for Minecraft's Mouse (intermediary class_312): the pointer position (scaled screen coordinates here) and
// button presses passed to the open screen, after Fabric's allowMouseClick listeners (a Fabric API mixin in the game).
package net.minecraft;

import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

public class class_312 {
	private final class_310 client;
	private double x;
	private double y;

	class_312(class_310 client) {
		this.client = client;
	}

	/** getX in window pixels. */
	public double method_1603() {
		return x * client.method_22683().method_4495();
	}

	/** getY in window pixels. */
	public double method_1604() {
		return y * client.method_22683().method_4495();
	}

	/**
	 * Stand-in helper: a press and release of a mouse button at a point of the open screen (scaled coordinates), as the
	 * game's onMouseButton passes it; true when the screen handled the press.
	 */
	public boolean standinClick(double mouseX, double mouseY, int button) {
		this.x = mouseX;
		this.y = mouseY;
		class_437 screen = client.field_1755;
		if (screen == null) return false;
		if (!ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, mouseX, mouseY, button)) return false;
		boolean handled = screen.method_25402(mouseX, mouseY, button);
		if (client.field_1755 == screen) screen.method_25406(mouseX, mouseY, button);
		return handled;
	}

	/** Stand-in helper: the left button pressed at one point, moved with it held to another (onCursorPos), released there. */
	public void standinDrag(double fromX, double fromY, double toX, double toY) {
		class_437 screen = client.field_1755;
		if (screen == null) return;
		x = fromX;
		y = fromY;
		screen.method_25402(fromX, fromY, 0);
		x = toX;
		y = toY;
		if (client.field_1755 == screen) screen.method_25403(toX, toY, 0, toX - fromX, toY - fromY);
		if (client.field_1755 == screen) screen.method_25406(toX, toY, 0);
	}
}
