// Stand-in for Fabric API's ScreenMouseEvents: per-screen veto of a mouse click.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
	private ScreenMouseEvents() {
	}

	/** The click reaches the screen only when every listener allows it. */
	public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
		return ScreenEvents.perScreen(screen, AllowMouseClick.class, listeners -> (s, mouseX, mouseY, button) -> {
			for (AllowMouseClick listener : listeners) {
				if (!listener.allowMouseClick(s, mouseX, mouseY, button)) {
					return false;
				}
			}
			return true;
		});
	}

	@FunctionalInterface
	public interface AllowMouseClick {
		boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
	}
}
