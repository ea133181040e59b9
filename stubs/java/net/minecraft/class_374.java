// Stand-in for Minecraft's ToastManager (intermediary class_374): keeps the toasts on screen (five slots, the rest queued) and draws them.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class class_374 {
	private static final int SLOTS = 5;
	private final class_310 client;
	private final List<Entry> visible = new ArrayList<>();
	private final Deque<class_368> queued = new ArrayDeque<>();

	public class_374(class_310 client) {
		this.client = client;
	}

	public void method_1999(class_368 toast) {
		// Prints each added toast to standard output, which the game's ToastManager does not do.
		System.out.println("[TOAST] " + (toast instanceof class_370 ? toast.toString() : toast.getClass().getSimpleName()));
		queued.add(toast);
	}

	@SuppressWarnings("unchecked")
	public <T extends class_368> T method_1997(Class<? extends T> kind, Object type) {
		for (Entry entry : visible) {
			if (kind.isInstance(entry.toast) && entry.toast.method_1987().equals(type)) return (T) entry.toast;
		}
		for (class_368 toast : queued) {
			if (kind.isInstance(toast) && toast.method_1987().equals(type)) return (T) toast;
		}
		return null;
	}

	public void method_1996(class_332 context) {
		long now = System.currentTimeMillis();
		while (visible.size() < SLOTS && !queued.isEmpty()) visible.add(new Entry(queued.poll(), now));
		int y = 0;
		for (Entry entry : List.copyOf(visible)) {
			context.method_51448().method_22903();
			// Toasts sit stacked in fixed rows at the top right, while the game slides each one in
			// and out.
			context.method_51448().method_46416(context.method_51421() - entry.toast.method_29049(), y, 800.0F);
			class_368.class_369 shown = entry.toast.method_1986(context, this, now - entry.start);
			context.method_51448().method_22909();
			if (shown == class_368.class_369.field_2209) visible.remove(entry);
			y += entry.toast.method_29050();
		}
	}

	public class_310 method_1995() {
		return client;
	}

	private record Entry(class_368 toast, long start) {
	}
}
