// Stand-in for Minecraft's ClickEvent (intermediary class_2558): an action and its string value, kept on a Style.
package net.minecraft;

import java.util.Objects;

public class class_2558 {
	private final class_2559 action;
	private final String value;

	public class_2558(class_2559 action, String value) {
		this.action = action;
		this.value = value;
	}

	/** getAction. */
	public class_2559 method_10845() {
		return action;
	}

	/** getValue. */
	public String method_10844() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof class_2558 e && e.action == action && Objects.equals(e.value, value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(action, value);
	}

	@Override
	public String toString() {
		return "ClickEvent{action=" + action + ", value='" + value + "'}";
	}

	/** ClickEvent.Action. */
	public enum class_2559 {
		/** OPEN_URL. */
		field_11749("open_url"),
		/** OPEN_FILE. */
		field_11746("open_file"),
		/** RUN_COMMAND. */
		field_11750("run_command"),
		/** SUGGEST_COMMAND. */
		field_11745("suggest_command"),
		/** COPY_TO_CLIPBOARD. */
		field_21462("copy_to_clipboard");

		private final String name;

		class_2559(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
