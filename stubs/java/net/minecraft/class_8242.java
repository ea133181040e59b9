// Stand-in for Minecraft's SignText (intermediary class_8242): the four lines on one side of a sign, and those lines as
// the sign renderer draws them.
package net.minecraft;

import java.util.function.Function;

public final class class_8242 {
	private final class_2561[] messages;

	public class_8242() {
		this(new class_2561[] {class_2561.method_43470(""), class_2561.method_43470(""), class_2561.method_43470(""), class_2561.method_43470("")});
	}

	private class_8242(class_2561[] messages) {
		this.messages = messages;
	}

	public class_2561 method_49859(int line, boolean filtered) {
		return messages[line];
	}

	public class_8242 method_49857(int line, class_2561 message) {
		class_2561[] copy = messages.clone();
		copy[line] = message;
		return new class_8242(copy);
	}

	public class_5481[] method_49868(boolean filtered, Function<class_2561, class_5481> messageOrderer) {
		class_5481[] ordered = new class_5481[messages.length];
		for (int i = 0; i < messages.length; i++) ordered[i] = messageOrderer.apply(method_49859(i, filtered));
		return ordered;
	}
}
