// Stand-in for Minecraft's InputUtil (intermediary class_3675): the kinds of input a key binding can name.
package net.minecraft;

public class class_3675 {
	/** Type: a key by GLFW key code, or by scancode. */
	public enum class_307 {
		field_1668,
		field_1671
	}
}
