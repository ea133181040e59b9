// Stand-in for Minecraft's CommandManager (intermediary class_2170): builders for server command trees, and the
// environments commands are registered for (class_5364).
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class class_2170 {
	/** literal. */
	public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
		return LiteralArgumentBuilder.literal(literal);
	}

	/** argument. */
	public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	/** RegistrationEnvironment. */
	public enum class_5364 {
		/** ALL. */
		field_25419,
		/** INTEGRATED. */
		field_25420,
		/** DEDICATED. */
		field_25421
	}
}
