// Stand-in for Minecraft's Entity (intermediary class_1297): something in the world with a UUID and a display name.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
	private final UUID uuid;
	private final class_2561 name;

	public class_1297(UUID uuid, class_2561 name) {
		this.uuid = uuid;
		this.name = name;
	}

	/** getUuid. */
	public UUID method_5667() {
		return uuid;
	}

	/** getDisplayName. */
	public class_2561 method_5476() {
		return name;
	}
}
