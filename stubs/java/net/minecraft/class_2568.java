// Stand-in for Minecraft's HoverEvent (intermediary class_2568): an action and its value (a Text for SHOW_TEXT), kept on a Style.
package net.minecraft;

import java.util.Objects;

public class class_2568 {
	private final class_5247<?> action;
	private final Object contents;

	public <T> class_2568(class_5247<T> action, T contents) {
		this.action = action;
		this.contents = contents;
	}

	/** getAction. */
	public class_5247<?> method_10891() {
		return action;
	}

	/** getValue(action): the value when this event has that action, else null. */
	@SuppressWarnings("unchecked")
	public <T> T method_10892(class_5247<T> action) {
		return this.action == action ? (T) contents : null;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof class_2568 e && e.action == action && Objects.equals(e.contents, contents);
	}

	@Override
	public int hashCode() {
		return Objects.hash(action, contents);
	}

	@Override
	public String toString() {
		return "HoverEvent{action=" + action + ", value='" + contents + "'}";
	}

	/** HoverEvent.Action. */
	public static final class class_5247<T> {
		/** SHOW_TEXT. */
		public static final class_5247<class_2561> field_24342 = new class_5247<>("show_text");

		private final String name;

		private class_5247(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return "<action " + name + ">";
		}
	}
}
