// Stand-in for Minecraft's SaveProperties (intermediary class_5219): a world save's properties, its level name.
package net.minecraft;

public interface class_5219 {
	/** getLevelName. */
	String method_150();
}
