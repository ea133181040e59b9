// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a server command — a player, or the
// console when the player is null.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
	private final MinecraftServer server;
	private final class_3222 player;

	public class_2168(MinecraftServer server, class_3222 player) {
		this.server = server;
		this.player = player;
	}

	/** getPlayer: null for the console. */
	public class_3222 method_44023() {
		return player;
	}

	/** getServer. */
	public MinecraftServer method_9211() {
		return server;
	}

	/** sendMessage. */
	public void method_45068(class_2561 message) {
		if (player != null) {
			player.method_43496(message);
		} else {
			System.out.println("[server] " + message.getString());
		}
	}

	/** sendError: the message in red. */
	public void method_9213(class_2561 message) {
		method_45068(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
	}
}
