// Stand-in for Minecraft's MathHelper (intermediary class_3532): floor, ceil and clamp helpers the mod calls.
package net.minecraft;

public final class class_3532 {
	private class_3532() {
	}

	/** floor(double). */
	public static int method_15357(double value) {
		return (int) Math.floor(value);
	}

	/** ceil(double). */
	public static int method_15384(double value) {
		return (int) Math.ceil(value);
	}

	/** ceil(float). */
	public static int method_15386(float value) {
		return (int) Math.ceil(value);
	}

	/** clamp(int, int, int). */
	public static int method_15340(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	/** clamp(float, float, float). */
	public static float method_15363(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	/** clamp(double, double, double). */
	public static double method_15350(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}
}
