// Stand-in for authlib's GameProfile: a player's account id and name.
package com.mojang.authlib;

import java.util.UUID;

/**
 * Unlike authlib's GameProfile, this stub carries no property map and has no getProperties.
 */
public class GameProfile {
	private final UUID id;
	private final String name;

	public GameProfile(UUID id, String name) {
		this.id = id;
		this.name = name;
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GameProfile p && id.equals(p.id) && name.equals(p.name);
	}

	@Override
	public int hashCode() {
		return 31 * id.hashCode() + name.hashCode();
	}

	@Override
	public String toString() {
		return "GameProfile[id=" + id + ", name=" + name + "]";
	}
}
