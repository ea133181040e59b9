// Stand-in for Minecraft's IntegratedServer (intermediary class_1132): the server of a singleplayer world, named by its
// level. The stand-in client plays on a separate server, so it has none.
package net.minecraft;

public class class_1132 {
	private final class_5219 field_5760;

	public class_1132(String levelName) {
		this.field_5760 = () -> levelName;
	}

	/** getSaveProperties. */
	public class_5219 method_27728() {
		return field_5760;
	}
}
