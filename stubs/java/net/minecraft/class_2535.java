// Stand-in for Minecraft's ClientConnection (intermediary class_2535): the client's link to the server; disconnecting
// closes it once and tells the listener given at creation (the launcher's).
package net.minecraft;

import java.util.function.Consumer;

public class class_2535 {
	private final Consumer<class_2561> onDisconnect;
	private boolean closed;

	public class_2535(Consumer<class_2561> onDisconnect) {
		this.onDisconnect = onDisconnect;
	}

	/** disconnect(Text). */
	public void method_10747(class_2561 reason) {
		if (closed) return;
		closed = true;
		System.out.println("[DISCONNECT] " + reason.getString());
		onDisconnect.accept(reason);
	}
}
