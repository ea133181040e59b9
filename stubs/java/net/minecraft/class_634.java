// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the client's side of the connection — its
// tab list, and the chat lines and commands the player sends, handed to the sink the launcher sets.
package net.minecraft;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

public class class_634 {
	private final class_310 field_3690;
	private final class_2535 field_3689;
	private final Map<UUID, class_640> field_3693 = new ConcurrentHashMap<>();
	private Consumer<String> outgoing = line -> System.out.println("[SEND] " + line);

	public class_634(class_310 client, class_2535 connection) {
		this.field_3690 = client;
		this.field_3689 = connection;
	}

	/** Stand-in helper for the launcher: where sent lines go (a chat message as typed, a command with its '/'). */
	public void standinOutgoing(Consumer<String> sink) {
		this.outgoing = sink;
	}

	/** Stand-in helper for the launcher: a player joined (true) or left (false) the tab list. */
	public void standinPlayer(GameProfile profile, boolean present) {
		if (present) field_3693.put(profile.getId(), new class_640(profile));
		else field_3693.remove(profile.getId());
	}

	public class_2535 method_48296() {
		return field_3689;
	}

	public Collection<class_640> method_2880() {
		return field_3693.values();
	}

	public class_640 method_2874(String profileName) {
		for (class_640 entry : field_3693.values()) {
			if (entry.method_2966().getName().equals(profileName)) return entry;
		}
		return null;
	}

	/** sendChatMessage. */
	public void method_45729(String content) {
		outgoing.accept(content);
	}

	/** sendChatCommand: the command without its '/'. */
	public void method_45730(String command) {
		outgoing.accept("/" + command);
	}

	/** sendCommand: the command without its '/'; true when it was sent. */
	public boolean method_45731(String command) {
		method_45730(command);
		return true;
	}
}
