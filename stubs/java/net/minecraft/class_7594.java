// Stand-in for Minecraft's MessageHandler (intermediary class_7594): incoming chat waits here only while the Chat Delay
// option is above 0; the stand-in keeps the game's default of 0, so every message is handled at once and none wait.
package net.minecraft;

public class class_7594 {
	/** getUnprocessedMessageCount. */
	public long method_44944() {
		return 0L;
	}
}
