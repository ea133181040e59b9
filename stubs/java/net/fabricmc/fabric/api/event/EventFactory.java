// Stand-in for Fabric API's EventFactory: array-backed events whose invoker calls every listener, phase by phase.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_2960;

public final class EventFactory {
	private EventFactory() {
	}

	public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
		return new ArrayBacked<>(type, invokerFactory, new class_2960[] {Event.DEFAULT_PHASE});
	}

	/** Phases run in the given order (which must contain the default phase); phases not given run after them. */
	public static <T> Event<T> createWithPhases(Class<? super T> type, Function<T[], T> invokerFactory, class_2960... defaultPhases) {
		// Unlike Fabric, which throws when the phases lack the default phase, this stub does not
		// check them.
		return new ArrayBacked<>(type, invokerFactory, defaultPhases);
	}

	private static final class ArrayBacked<T> extends Event<T> {
		private final Class<? super T> type;
		private final Function<T[], T> invokerFactory;
		private final Map<class_2960, List<T>> phases = new LinkedHashMap<>();

		ArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory, class_2960[] defaultPhases) {
			this.type = type;
			this.invokerFactory = invokerFactory;
			for (class_2960 phase : defaultPhases) {
				phases.put(phase, new ArrayList<>());
			}
			rebuild();
		}

		@Override
		public void register(T listener) {
			register(DEFAULT_PHASE, listener);
		}

		@Override
		public synchronized void register(class_2960 phase, T listener) {
			if (phase == null || listener == null) {
				throw new NullPointerException("Tried to register a null listener or phase");
			}
			phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
			rebuild();
		}

		@SuppressWarnings("unchecked")
		private void rebuild() {
			List<T> all = new ArrayList<>();
			phases.values().forEach(all::addAll);
			T[] listeners = all.toArray((T[]) Array.newInstance(type, 0));
			invoker = invokerFactory.apply(listeners);
		}
	}
}
