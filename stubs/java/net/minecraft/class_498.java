// Stand-in for Minecraft's SignEditScreen (intermediary class_498): the editor for a standing or wall sign.
package net.minecraft;

public class class_498 extends class_7743 {
	public class_498(class_8242 text, boolean front) {
		super(text, front);
	}
}
