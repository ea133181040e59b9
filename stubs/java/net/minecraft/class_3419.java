// Stand-in for Minecraft's SoundCategory (intermediary class_3419): the sound channel a sound plays on.
package net.minecraft;

public enum class_3419 {
	/** MASTER. */
	field_15250("master");

	private final String name;

	class_3419(String name) {
		this.name = name;
	}

	/** getName. */
	public String method_14840() {
		return name;
	}
}
