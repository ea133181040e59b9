// Stand-in for Minecraft's MessageType (intermediary class_2556): how a chat message is shown; class_7602 holds the
// parameters of one message (the sender's name).
package net.minecraft;

public final class class_2556 {
	private class_2556() {
	}

	/** Parameters. */
	public record class_7602(class_2561 name) {
	}
}
