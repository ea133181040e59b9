// Stand-in for Minecraft's Session (intermediary class_320): the signed-in account — name, UUID, access token.
package net.minecraft;

import java.util.UUID;

public class class_320 {
	private final String field_1982;
	private final UUID field_39799;
	private final String field_1980;

	public class_320(String username, UUID uuid, String accessToken) {
		this.field_1982 = username;
		this.field_39799 = uuid;
		this.field_1980 = accessToken;
	}

	public String method_1676() {
		return field_1982;
	}

	public UUID method_44717() {
		return field_39799;
	}

	public String method_1674() {
		return field_1980;
	}
}
