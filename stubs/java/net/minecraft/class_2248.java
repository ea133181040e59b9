// Stand-in for Minecraft's Block (intermediary class_2248): a block kind with a name and one default state.
package net.minecraft;

public class class_2248 extends class_4970 {
	private final String id;
	private final String name;
	private final class_2680 defaultState;

	public class_2248(String id, String name, float hardness, boolean pickaxe) {
		super(hardness, pickaxe);
		this.id = id;
		this.name = name;
		this.defaultState = new class_2680(this);
	}

	/** getName. */
	public class_5250 method_9518() {
		return class_2561.method_43470(name);
	}

	/** getDefaultState. */
	public class_2680 method_9564() {
		return defaultState;
	}

	@Override
	public String toString() {
		return "Block{minecraft:" + id + "}";
	}
}
