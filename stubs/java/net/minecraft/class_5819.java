// Stand-in for Minecraft's Random (intermediary class_5819): a random source, backed by java.util.Random.
package net.minecraft;

public interface class_5819 {
	/** create. */
	static class_5819 method_43047() {
		java.util.Random random = new java.util.Random();
		return new class_5819() {
			@Override
			public int method_43048(int bound) {
				return random.nextInt(bound);
			}

			@Override
			public float method_43057() {
				return random.nextFloat();
			}
		};
	}

	/** nextInt(bound). */
	int method_43048(int bound);

	/** nextFloat. */
	float method_43057();
}
