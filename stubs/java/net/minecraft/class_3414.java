// Stand-in for Minecraft's SoundEvent (intermediary class_3414): a sound event id.
package net.minecraft;

public class class_3414 {
	private final class_2960 id;

	private class_3414(class_2960 id) {
		this.id = id;
	}

	/** of(Identifier). */
	public static class_3414 method_47908(class_2960 id) {
		return new class_3414(id);
	}

	/** getId. */
	public class_2960 method_14833() {
		return id;
	}
}
