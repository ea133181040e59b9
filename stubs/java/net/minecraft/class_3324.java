// Stand-in for Minecraft's PlayerManager (intermediary class_3324): the players online.
package net.minecraft;

import java.util.List;
import java.util.UUID;

public class class_3324 {
	private final List<class_3222> players;

	public class_3324(List<class_3222> players) {
		this.players = players;
	}

	/** getPlayerList. */
	public List<class_3222> method_14571() {
		return players;
	}

	/** getPlayer by UUID; null when that player is not online. */
	public class_3222 method_14602(UUID uuid) {
		for (class_3222 player : players) {
			if (player.method_5667().equals(uuid)) {
				return player;
			}
		}
		return null;
	}
}
