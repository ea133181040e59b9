// Stand-in for Minecraft's NarratorManager (intermediary class_333): the narrator is off (the game's default), so chat
// lines are not read aloud.
package net.minecraft;

public class class_333 {
	/** narrateChatMessage. */
	public void method_44708(class_2561 message) {
	}
}
