/*
 * Sends images as signed multipart POST requests on a daemon thread, and sends form-encoded
 * requests that edit a Discord message or list channels and members. The public send overloads all
 * funnel into the private send. It checks config, size and hub permission, then claims the BUSY
 * flag, which its thread releases in finally. Edits are guarded the same way by EDITING, so at
 * most one upload and one edit run at a time. List requests snapshot the endpoint, connection and
 * account and recheck them around each slow step. Every user-visible result goes through feedback,
 * which posts a translated chat line on the client thread.
 */
package xyz.melvator.wavemotes.client.upload;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveHttp;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.hub.Hubs;

/**
 * Uploads images to the community endpoint and talks to it about Discord channels,
 * members and message edits. Each request carries a client signature (see {@link Proof}).
 * Work runs off-thread so the game never freezes; failures are reported in chat.
 */
@Environment(EnvType.CLIENT)
public final class UploadService {
	private UploadService() {}

	/** A text channel the player can post to, as reported by the community endpoint. */
	@Environment(EnvType.CLIENT)
	public record DiscordChannel(String id, String name, String category) {
		/** Display label: the category (if any) followed by the channel name. */
		public String label() {
			// For example, category "Text" and name "general" give "Text  ›  #general", while a
			// null or blank category gives just "#general".
			String prefix = category == null || category.isBlank() ? "" : category + "  ›  ";
			return prefix + "#" + name;
		}
	}

	@Environment(EnvType.CLIENT)
	public record DiscordMember(String id, String name, String display, String ign, String mention) {}

	/**
	 * Set by compareAndSet in send and cleared in the upload thread's finally, so a second send
	 * while one runs is refused, not queued.
	 */
	private static final AtomicBoolean BUSY = new AtomicBoolean();
	/**
	 * Guards editDiscordMessage in the same way, independently of BUSY.
	 */
	private static final AtomicBoolean EDITING = new AtomicBoolean();
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * 16 MiB, which is 16,777,216 bytes. Larger payloads are refused before any thread starts.
	 */
	private static final int MAX_BYTES = 16 * 1024 * 1024;

	public static boolean busy() {
		return BUSY.get();
	}

	/** Uploads an image (no caption), with a chat message on failure. */
	public static void send(byte[] data, String filename) { send(data, filename, ""); }

	/**
	 * Uploads an image with {@code caption}. Ignores concurrent sends.
	 */
	public static void send(byte[] data, String filename, String caption) {
		send(data, filename, caption, null);
	}

	/**
	 * An empty channel id means no Discord channel is targeted.
	 */
	public static void send(byte[] data, String filename, String caption, Runnable onSuccess) {
		send(data, filename, caption, "", onSuccess);
	}

	public static void sendToDiscord(byte[] data, String filename, String caption,
		DiscordChannel channel, Runnable onSuccess) {
		// The id must be 1 to 20 ASCII digits, so a null channel or an id like "abc" is reported
		// here before any upload check runs.
		if (channel == null || channel.id() == null || !channel.id().matches("[0-9]{1,20}")) {
			feedback("wavechat.discord.channel_invalid");
			return;
		}
		send(data, filename, caption, channel.id(), onSuccess);
	}

	private static void send(byte[] data, String filename, String caption, String discordChannel,
		Runnable onSuccess) {
		WaveMotesConfig cfg = WaveMotesConfig.get();
		if (!cfg.uploadEnabled) { feedback("wavechat.upload.disabled"); return; }
		if (data == null || data.length == 0) { feedback("wavechat.upload.empty"); return; }
		// Sizes are shown in whole MiB rounded down. For example, 20,000,000 bytes shows as 19
		// against the limit of 16.
		if (data.length > MAX_BYTES) { feedback("wavechat.upload.too_big", data.length / 1024 / 1024, MAX_BYTES / 1024 / 1024); return; }
		if (!Hubs.can("upload")) { feedback("wavechat.hub.cannot_upload"); return; }
		// The flag is claimed only after every other check, so an early rejection never leaves it
		// set.
		if (!BUSY.compareAndSet(false, true)) { feedback("wavechat.upload.busy"); return; }
		feedback("wavechat.upload.sending");

		Thread t = new Thread(() -> {
			try {
				boolean accepted = upload(data, filename, caption == null ? "" : caption,
					discordChannel == null ? "" : discordChannel, Hubs.upload());
				if (accepted && onSuccess != null) {
					// Runs on the upload thread, and only when upload returned true, that is on
					// HTTP 200.
					onSuccess.run();
				}
			} catch (Exception e) {
				WaveMotes.LOGGER.warn("[WaveChat] upload failed: {}", e.toString());
				feedback("wavechat.upload.failed", e.getMessage() != null ? e.getMessage() : e.toString());
			} finally {
				// Released in finally, so an exception or rejection never blocks later uploads.
				BUSY.set(false);
			}
		}, "WaveChat-Upload");
		// As a daemon, the thread does not keep the JVM alive on exit.
		t.setDaemon(true);
		t.start();
	}

	public static CompletableFuture<List<DiscordChannel>> discordChannels() {
		// Any failure, such as a changed community, a non-200 status or bad JSON, completes the
		// future exceptionally; nothing is posted to chat here.
		return discordList("channels").thenApply(UploadService::parseDiscordChannels);
	}

	public static CompletableFuture<List<DiscordMember>> discordMembers() {
		return discordList("members").thenApply(UploadService::parseDiscordMembers);
	}

	/** Asks the community endpoint to replace the text {@code original} with {@code replacement}. */
	public static void editDiscordMessage(String original, String replacement) {
		String previous = original == null ? "" : original.strip();
		String updated = replacement == null ? "" : replacement.strip();
		// Both texts are stripped first, so "hi " and "hi" count as equal and are reported as no
		// change.
		if (previous.isEmpty() || updated.isEmpty() || previous.equals(updated)) {
			feedback("wavechat.edit.no_change");
			return;
		}
		if (!EDITING.compareAndSet(false, true)) {
			feedback("wavechat.edit.busy");
			return;
		}
		// Every exception is caught inside the task, so the returned work always completes
		// normally and failures only reach chat.
		CompletableFuture.runAsync(() -> {
			try {
				String form = Proof.obtain().asForm()
					+ "&action=edit&original=" + formValue(previous)
					+ "&replacement=" + formValue(updated);
				HttpRequest request = HttpRequest.newBuilder(URI.create(Hubs.upload()))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.header("User-Agent", "WaveChat/wavechat")
					.timeout(Duration.ofSeconds(30))
					.POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
					.build();
				HttpResponse<String> response = WaveHttp.send(request,
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
				// Both 200 and 204 count as success. The response body is kept in the error
				// message, unlike in discordList.
				if (response.statusCode() != 200 && response.statusCode() != 204) {
					String detail = response.body() == null ? "" : response.body().strip();
					throw new IllegalStateException("HTTP " + response.statusCode() + " " + detail);
				}
			} catch (Exception error) {
				WaveMotes.LOGGER.warn("[WaveChat] editing the message failed: {}", error.toString());
				feedback("wavechat.edit.failed", error.getMessage() == null ? error.toString() : error.getMessage());
			} finally {
				EDITING.set(false);
			}
		});
	}

	/** Fetches a list from the endpoint, failing if the server, account or endpoint changed meanwhile. */
	private static CompletableFuture<String> discordList(String action) {
		// Snapshots are taken on the calling thread, and the worker compares against them.
		String endpoint = Hubs.upload();
		class_310 client = class_310.method_1551();
		Object connection = client.method_1562();
		UUID account = client.method_1548().method_44717();
		return CompletableFuture.supplyAsync(() -> {
			try {
				// A blank endpoint or a missing connection is treated the same as a community
				// change.
				if (endpoint.isBlank() || connection == null
					|| connection != client.method_1562()
					|| !account.equals(client.method_1548().method_44717())) {
					throw new IllegalStateException("community changed");
				}
				String form = Proof.obtain().asForm() + "&action=" + formValue(action);
				// Obtaining the proof may take time, so everything is rechecked, including the
				// endpoint, before the request is sent.
				if (connection != client.method_1562()
					|| !account.equals(client.method_1548().method_44717())
					|| !endpoint.equals(Hubs.upload())) {
					throw new IllegalStateException("community changed");
				}
				HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
					.header("Accept", "application/json")
					.header("Content-Type", "application/x-www-form-urlencoded")
					.header("User-Agent", "WaveChat/wavechat")
					.timeout(Duration.ofSeconds(30))
					.POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
					.build();
				HttpResponse<String> response = WaveHttp.send(request,
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
				if (response.statusCode() != 200) {
					throw new IllegalStateException("HTTP " + response.statusCode());
				}
				// This third check means a body fetched for one community is never returned after
				// a switch to another.
				if (connection != client.method_1562()
					|| !account.equals(client.method_1548().method_44717())
					|| !endpoint.equals(Hubs.upload())) {
					throw new IllegalStateException("community changed");
				}
				return response.body();
			} catch (Exception error) {
				// The original cause is wrapped, so dependent stages see it as the failure cause.
				throw new CompletionException(error);
			}
		});
	}

	private static String formValue(String value) {
		// Null is sent as an empty value, and form encoding turns a space into "+".
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	static List<DiscordChannel> parseDiscordChannels(String json) {
		JsonObject root = JsonParser.parseString(json).getAsJsonObject();
		List<DiscordChannel> channels = new ArrayList<>();
		for (JsonElement element : root.getAsJsonArray("channels")) {
			JsonObject item = element.getAsJsonObject();
			String id = string(item, "id");
			String name = string(item, "name");
			String category = string(item, "category");
			// Entries without a 1 to 20 digit id or with a blank name are silently dropped. The
			// returned list is unmodifiable.
			if (id.matches("[0-9]{1,20}") && !name.isBlank()) {
				channels.add(new DiscordChannel(id, name, category));
			}
		}
		return List.copyOf(channels);
	}

	static List<DiscordMember> parseDiscordMembers(String json) {
		JsonObject root = JsonParser.parseString(json).getAsJsonObject();
		List<DiscordMember> members = new ArrayList<>();
		JsonElement list = root.get("members");
		// A missing or non-array "members" value yields an empty list, not an error.
		if (list == null || !list.isJsonArray()) {
			return List.of();
		}
		for (JsonElement element : list.getAsJsonArray()) {
			JsonObject item = element.getAsJsonObject();
			String id = string(item, "id");
			String name = string(item, "name").strip();
			String display = string(item, "display").strip();
			String ign = string(item, "ign").strip();
			String mention = string(item, "mention").strip();
			if (id.matches("[0-9]{1,20}") && !name.isBlank()) {
				// A mention outside 1 to 32 letters, digits, underscores or dots falls back to the
				// name. For example, "bad name!" becomes the member's name.
				if (!mention.matches("[A-Za-z0-9_.]{1,32}")) {
					mention = name;
				}
				members.add(new DiscordMember(id, name, display, ign, mention));
			}
		}
		return List.copyOf(members);
	}

	private static String string(JsonObject object, String key) {
		JsonElement value = object.get(key);
		// A missing key or JSON null reads as "". Other values go through getAsString.
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	/** Performs one signed multipart upload request; a rejection is reported in chat. */
	private static boolean upload(byte[] data, String filename, String caption, String discordChannel,
		String url) throws Exception {
		Proof proof = Proof.obtain();
		// The random hex suffix makes a clash with the payload unlikely. For example, nextLong()
		// of -1 gives "wcffffffffffffffff".
		String boundary = "wc" + Long.toHexString(RANDOM.nextLong());
		byte[] body = multipart(boundary, proof, safeName(filename), caption,
			discordChannel, data);

		HttpRequest req = HttpRequest.newBuilder(URI.create(url))
			.header("Content-Type", "multipart/form-data; boundary=" + boundary)
			.header("User-Agent", "WaveChat/wavechat")
			.timeout(Duration.ofSeconds(60))
			.POST(HttpRequest.BodyPublishers.ofByteArray(body))
			.build();
		HttpResponse<String> res = WaveHttp.send(req,
			HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Any other status is reported in chat and returns false, not thrown, so onSuccess is
		// skipped.
		if (res.statusCode() == 200) {
			return true;
		}
		String detail = res.body() == null ? "" : res.body().trim();
		// The server text is cut to its first 120 characters, so the chat line stays short.
		if (detail.length() > 120) {
			detail = detail.substring(0, 120);
		}
		feedback("wavechat.upload.rejected", res.statusCode(), detail);
		return false;
	}

	/** Strips path bits and forces a known image extension. */
	private static String safeName(String filename) {
		String name = filename == null ? "" : filename;
		// For example, "C:\pics/cat.jpg" is cut after the last slash of either kind, leaving
		// "cat.jpg".
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (cut >= 0) {
			name = name.substring(cut + 1);
		}
		// Each other character becomes "_". For example, "my cat.webp" becomes "my_cat.webp".
		name = name.replaceAll("[^A-Za-z0-9_.-]", "_");
		if (name.isEmpty()) {
			name = "image.png";
		}
		String lower = name.toLowerCase(Locale.ROOT);
		// The comparison is case-insensitive. A name matching none of ImageSources.EXTS gets
		// ".png" appended, such as "photo" becoming "photo.png".
		if (ImageSources.EXTS.stream().noneMatch(lower::endsWith)) {
			name = name + ".png";
		}
		return name;
	}

	private static byte[] multipart(String boundary, Proof proof, String filename, String caption,
		String discordChannel, byte[] data) throws Exception {
		// The buffer is sized to the image plus room for the text parts, to avoid most regrowth.
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 512);
		// Parts are written in a fixed order: proof parts, caption, discordChannel, then the file.
		proof.writeTo(out, boundary);
		out.write(field(boundary, "caption", caption));
		out.write(field(boundary, "discordChannel", discordChannel));
		String head = "--" + boundary + "\r\n"
			+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
			+ "Content-Type: application/octet-stream\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.UTF_8));
		out.write(data);
		// The leading CRLF ends the file bytes, and the trailing "--" closes the whole multipart
		// body.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	static byte[] field(String boundary, String name, String value) {
		String s = "--" + boundary + "\r\n"
			+ "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
			+ value + "\r\n";
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static void feedback(String key, Object... args) {
		class_310 mc = class_310.method_1551();
		// Queued to the client thread. The message is dropped if the chat holder field is null.
		mc.execute(() -> {
			if (mc.field_1705 != null) {
				mc.field_1705.method_1743().method_1812(class_2561.method_43469(key, args));
			}
		});
	}
}
