// Stand-in for Minecraft's CyclingButtonWidget (intermediary class_5676): a button that steps through its values on each
// press (backwards with Shift), shows "option: value" and tells its callback the new value.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class class_5676<T> extends class_4264 {
	private final class_2561 field_27959;
	private final List<T> values;
	private final Function<T, class_2561> field_27962;
	private final class_5679<T> field_27964;
	private int field_27960;
	private T field_27961;

	private class_5676(int x, int y, int width, int height, class_2561 optionText, List<T> values, T value,
			Function<T, class_2561> valueToText, class_5679<T> callback) {
		super(x, y, width, height, optionText);
		this.field_27959 = optionText;
		this.values = values;
		this.field_27961 = value;
		this.field_27960 = Math.max(0, values.indexOf(value));
		this.field_27962 = valueToText;
		this.field_27964 = callback;
		method_25355(compose(value));
	}

	public static <T> class_5677<T> method_32606(Function<T, class_2561> valueToText) {
		return new class_5677<>(valueToText);
	}

	public static class_5677<Boolean> method_32613(boolean initialValue) {
		// The game's "options.on"/"options.off" read ON and OFF; the stand-ins carry no game language file.
		return new class_5677<Boolean>(on -> class_2561.method_43470(on ? "ON" : "OFF"))
				.method_32620(List.of(Boolean.TRUE, Boolean.FALSE)).method_32619(initialValue);
	}

	private class_2561 compose(T value) {
		// The game's "options.generic_value" is "%s: %s".
		return class_2561.method_43470("").method_10852(field_27959).method_27693(": ").method_10852(field_27962.apply(value));
	}

	@Override
	public void method_25306() {
		field_27960 = Math.floorMod(field_27960 + (class_437.method_25442() ? -1 : 1), values.size());
		field_27961 = values.get(field_27960);
		method_25355(compose(field_27961));
		field_27964.onValueChange(this, field_27961);
	}

	/** UpdateCallback. */
	public interface class_5679<T> {
		void onValueChange(class_5676<T> button, T value);
	}

	/** Builder. */
	public static class class_5677<T> {
		private final Function<T, class_2561> valueToText;
		private List<T> values = new ArrayList<>();
		private T value;

		public class_5677(Function<T, class_2561> valueToText) {
			this.valueToText = valueToText;
		}

		public class_5677<T> method_32620(List<T> values) {
			this.values = List.copyOf(values);
			return this;
		}

		public class_5677<T> method_32619(T value) {
			this.value = value;
			return this;
		}

		public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 optionText,
				class_5679<T> callback) {
			T initial = value != null ? value : values.get(0);
			return new class_5676<>(x, y, width, height, optionText, values, initial, valueToText, callback);
		}
	}
}
