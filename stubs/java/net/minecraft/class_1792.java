// Stand-in for Minecraft's Item (intermediary class_1792): an item kind with a name and, for pickaxes, a mining speed.
package net.minecraft;

public class class_1792 {
	private final String id;
	private final class_2561 name;
	/** Mining speed on blocks a pickaxe is the right tool for; 0 for every other item. */
	final float pickaxeSpeed;

	public class_1792(String id, String name, float pickaxeSpeed) {
		this.id = id;
		this.name = class_2561.method_43470(name);
		this.pickaxeSpeed = pickaxeSpeed;
	}

	/** getName. */
	public class_2561 method_7848() {
		return name;
	}

	@Override
	public String toString() {
		return "minecraft:" + id;
	}
}
