// Stand-in for Fabric API's ScreenEvents: screen init (global) and per-screen render events. Per-screen events are
// dropped when the screen is initialised again, as in Fabric.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Fabric also has before-render, tick, remove and other screen events; this stub declares only
 * these.
 */
public final class ScreenEvents {
	private static final Map<class_437, Map<Class<?>, Event<?>>> PER_SCREEN = new WeakHashMap<>();

	private ScreenEvents() {
	}

	/** Fired by the Screen stand-in before init; first forgets the screen's per-screen listeners. */
	public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class, listeners -> (client, screen, scaledWidth, scaledHeight) -> {
		synchronized (PER_SCREEN) {
			PER_SCREEN.remove(screen);
		}
		for (BeforeInit listener : listeners) {
			listener.beforeInit(client, screen, scaledWidth, scaledHeight);
		}
	});

	public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class, listeners -> (client, screen, scaledWidth, scaledHeight) -> {
		for (AfterInit listener : listeners) {
			listener.afterInit(client, screen, scaledWidth, scaledHeight);
		}
	});

	/**
	 * A null screen is accepted here and gets its own events, unlike Fabric, which throws.
	 */
	public static Event<AfterRender> afterRender(class_437 screen) {
		return perScreen(screen, AfterRender.class, listeners -> (s, drawContext, mouseX, mouseY, tickDelta) -> {
			for (AfterRender listener : listeners) {
				listener.afterRender(s, drawContext, mouseX, mouseY, tickDelta);
			}
		});
	}

	@SuppressWarnings("unchecked")
	static <T> Event<T> perScreen(class_437 screen, Class<T> type, Function<T[], T> invokerFactory) {
		synchronized (PER_SCREEN) {
			return (Event<T>) PER_SCREEN.computeIfAbsent(screen, s -> new HashMap<>())
					.computeIfAbsent(type, t -> EventFactory.createArrayBacked(type, invokerFactory));
		}
	}

	@FunctionalInterface
	public interface BeforeInit {
		void beforeInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
	}

	@FunctionalInterface
	public interface AfterInit {
		void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
	}

	@FunctionalInterface
	public interface AfterRender {
		void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
	}
}
