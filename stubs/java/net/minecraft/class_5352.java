// Stand-in for Minecraft's ResourcePackSource (intermediary class_5352): where a pack comes from, and how its name is shown.
package net.minecraft;

import java.util.function.UnaryOperator;

public interface class_5352 {
	/** NONE. */
	class_5352 field_25347 = method_45281(UnaryOperator.identity(), true);
	/** BUILTIN. */
	class_5352 field_25348 = method_45281(UnaryOperator.identity(), true);

	/** decorate. */
	class_2561 method_10991(class_2561 packName);

	/** canBeEnabledLater. */
	boolean method_45279();

	/** create. */
	static class_5352 method_45281(UnaryOperator<class_2561> decorator, boolean canBeEnabledLater) {
		return new class_5352() {
			@Override
			public class_2561 method_10991(class_2561 packName) {
				return decorator.apply(packName);
			}

			@Override
			public boolean method_45279() {
				return canBeEnabledLater;
			}
		};
	}
}
