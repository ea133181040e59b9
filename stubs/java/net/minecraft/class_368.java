// Stand-in for Minecraft's Toast (intermediary class_368): a notification drawn in the top-right corner until it reports HIDE.
package net.minecraft;

public interface class_368 {
	Object field_2208 = new Object();

	class_369 method_1986(class_332 context, class_374 manager, long startTime);

	default Object method_1987() {
		return field_2208;
	}

	default int method_29049() {
		return 160;
	}

	default int method_29050() {
		return 32;
	}

	// Stand-in for Toast.Visibility (intermediary class_368$class_369).
	enum class_369 {
		field_2210,
		field_2209
	}
}
