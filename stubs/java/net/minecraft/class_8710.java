// Stand-in for Minecraft's CustomPayload (intermediary class_8710): a mod's play payload, and its type id (class_9154).
package net.minecraft;

public interface class_8710 {
	/** getId. */
	class_9154<? extends class_8710> method_56479();

	/** Id: names a payload type. */
	record class_9154<T extends class_8710>(class_2960 id) {
	}
}
