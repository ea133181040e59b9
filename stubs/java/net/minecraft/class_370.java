// Stand-in for Minecraft's SystemToast (intermediary class_370): a title and a description shown for the duration of its type.
package net.minecraft;

public class class_370 implements class_368 {
	private final class_9037 type;
	private class_2561 title;
	private class_2561 description;
	private long startTime;
	private boolean justUpdated;

	public class_370(class_9037 type, class_2561 title, class_2561 description) {
		this.type = type;
		this.title = title;
		this.description = description;
	}

	public static void method_1990(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
		class_370 shown = manager.method_1997(class_370.class, type);
		if (shown == null) {
			manager.method_1999(new class_370(type, title, description));
		} else {
			shown.method_1991(title, description);
		}
	}

	public void method_1991(class_2561 title, class_2561 description) {
		this.title = title;
		this.description = description;
		this.justUpdated = true;
		// Prints the new text to standard output on each update; the game's SystemToast only
		// stores it for the next draw.
		System.out.println("[TOAST] " + this);
	}

	@Override
	public class_369 method_1986(class_332 context, class_374 manager, long startTime) {
		if (justUpdated) {
			this.startTime = startTime;
			justUpdated = false;
		}
		class_327 font = manager.method_1995().field_1772;
		// A flat dark fill stands in for the game's textured toast background.
		context.method_25294(0, 0, method_29049(), method_29050(), 0xFF202020);
		if (description == null) {
			context.method_51439(font, title, 18, 12, 0xFFFFFF00, false);
		} else {
			context.method_51439(font, title, 18, 7, 0xFFFFFF00, false);
			context.method_51439(font, description, 18, 18, 0xFFFFFFFF, false);
		}
		return startTime - this.startTime < type.displayDuration ? class_369.field_2210 : class_369.field_2209;
	}

	@Override
	public Object method_1987() {
		return type;
	}

	@Override
	public String toString() {
		return title.getString() + ": " + (description == null ? "" : description.getString());
	}

	// Stand-in for SystemToast.Type (intermediary class_370$class_9037): a kind of system toast and how long it stays.
	public static class class_9037 {
		final long displayDuration;

		public class_9037(long displayDuration) {
			this.displayDuration = displayDuration;
		}
	}
}
