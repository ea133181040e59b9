// Stand-in for Minecraft's ChatVisibility (intermediary class_1659): the chat option full / commands only / hidden.
package net.minecraft;

public enum class_1659 {
	field_7538,
	field_7539,
	field_7536
}
