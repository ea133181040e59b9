// Stand-in for Minecraft's ResourcePackProvider (intermediary class_3285): hands its pack profiles to a consumer.
package net.minecraft;

import java.util.function.Consumer;

@FunctionalInterface
public interface class_3285 {
	/** register. */
	void method_14453(Consumer<class_3288> profileAdder);
}
