// Stand-in for authlib's MinecraftSessionService: tells the Mojang session server that this account joins a server id.
package com.mojang.authlib.minecraft;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.mojang.authlib.exceptions.AuthenticationException;

public interface MinecraftSessionService {
	void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException;

	/**
	 * The session service of the real game: POST {accessToken, selectedProfile, serverId} to
	 * sessionserver.mojang.com/session/minecraft/join, which answers 204 on success.
	 */
	static MinecraftSessionService mojang() {
		return (profileId, token, serverId) -> {
			JsonObject body = new JsonObject();
			body.addProperty("accessToken", token);
			body.addProperty("selectedProfile", profileId.toString().replace("-", ""));
			body.addProperty("serverId", serverId);
			try {
				HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
						URI.create("https://sessionserver.mojang.com/session/minecraft/join"))
						.timeout(Duration.ofSeconds(10))
						.header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
						HttpResponse.BodyHandlers.ofString());
				if (response.statusCode() / 100 != 2) {
					throw new AuthenticationException("session join refused: HTTP " + response.statusCode() + " " + response.body());
				}
			} catch (AuthenticationException refused) {
				throw refused;
			} catch (Exception failed) {
				throw new AuthenticationException("session server unreachable", failed);
			}
		};
	}
}
