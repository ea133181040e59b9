// Stand-in for Minecraft's FloatSupplier (intermediary class_6017): a float drawn from a random source.
package net.minecraft;

@FunctionalInterface
public interface class_6017 {
	/** get(Random). */
	float method_33920(class_5819 random);
}
