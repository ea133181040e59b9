// Stand-in for Minecraft's SignedMessage (intermediary class_7471): a player's chat message as typed (and signed).
package net.minecraft;

import java.util.UUID;

public class class_7471 {
	private final UUID sender;
	private final String signedContent;

	public class_7471(UUID sender, String signedContent) {
		this.sender = sender;
		this.signedContent = signedContent;
	}

	/** getSignedContent: the text as the player typed it. */
	public String method_44862() {
		return signedContent;
	}

	@Override
	public String toString() {
		return "SignedMessage{sender=" + sender + ", content=" + signedContent + "}";
	}
}
