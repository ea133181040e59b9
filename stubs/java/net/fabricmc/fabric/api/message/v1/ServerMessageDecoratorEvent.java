// Stand-in for Fabric API's ServerMessageDecoratorEvent: chat decorators chained in phases (content first, styling last).
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2960;
import net.minecraft.class_7492;

public final class ServerMessageDecoratorEvent {
	private ServerMessageDecoratorEvent() {
	}

	public static final class_2960 CONTENT_PHASE = class_2960.method_60655("fabric", "content");
	public static final class_2960 STYLING_PHASE = class_2960.method_60655("fabric", "styling");

	/** Each decorator gets the previous one's result. */
	public static final Event<class_7492> EVENT = EventFactory.createWithPhases(class_7492.class, decorators -> (sender, message) -> {
		for (class_7492 decorator : decorators) {
			message = decorator.method_44125(sender, message);
		}
		return message;
	}, CONTENT_PHASE, Event.DEFAULT_PHASE, STYLING_PHASE);
}
