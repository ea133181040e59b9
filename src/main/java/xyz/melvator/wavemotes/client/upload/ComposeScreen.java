package xyz.melvator.wavemotes.client.upload;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveChatScreen;
import xyz.melvator.wavemotes.client.WaveMotesConfig;
import xyz.melvator.wavemotes.client.media.ChatMediaRenderer;
import xyz.melvator.wavemotes.client.media.DecodedMedia;
import xyz.melvator.wavemotes.client.media.MediaAsset;
import xyz.melvator.wavemotes.client.media.MediaDecoder;

/**
 * Preview and caption step before sending media from the clipboard or a file.
 * The decode happens in the background so opening stays instant; closing the
 * screen while it is still working frees the frames instead of leaking them.
 */
@Environment(EnvType.CLIENT)
public class ComposeScreen extends class_437 implements WaveChatScreen {
	private static final float MAX_W = 0.6f; // of the screen
	private static final float MAX_H = 0.5f;
	private static final int GAP = 8;
	private static final int CAPTION_MAX = 200;

	private final class_437 parent;
	private final byte[] data;
	private final String filename;
	private final UploadService.DiscordChannel discordChannel;

	private class_342 caption;

	/**
	 * Written by the decoder thread and taken by the render thread; volatile so each side sees the
	 * other's writes outside the lock.
	 */
	private volatile DecodedMedia decoded; // the decoder thread's hand-off
	private volatile boolean closed;
	private volatile boolean failed;
	private MediaAsset asset; // only touched on the render thread
	private boolean sent;

	public ComposeScreen(class_437 parent, byte[] data, String filename) {
		this(parent, data, filename, null);
	}

	public ComposeScreen(class_437 parent, byte[] data, String filename, Path sourcePath) {
		this(parent, data, filename, sourcePath, null);
	}

	public ComposeScreen(class_437 parent, byte[] data, String filename, Path sourcePath,
						 UploadService.DiscordChannel discordChannel) {
		super(class_2561.method_43471(discordChannel == null ? "screen.wavechat.compose" : "screen.wavechat.compose_discord"));
		this.parent = parent;
		this.data = data;
		this.filename = filename;
		this.sourcePath = sourcePath;
		this.discordChannel = discordChannel;
		decode();
	}

	private final Path sourcePath;

	private void decode() {
		Thread t = new Thread(() -> {
			try {
				WaveMotesConfig cfg = WaveMotesConfig.get();
				DecodedMedia result = MediaDecoder.decode(data, cfg.mediaMaxPixels, cfg.mediaMaxFrames,
						cfg.mediaMaxMegapixels);
				// This lock pairs with the one in method_25432. Either closed is already set and
				// the frames are freed here, or they are stored and method_25432 takes and frees
				// them. A screen shown again before an earlier decode ended runs a second decode of
				// the same bytes; one that ends while decoded still holds frames frees its own.
				synchronized (this) {
					if (closed || decoded != null) {
						result.close();
					} else {
						decoded = result;
					}
				}
			} catch (Throwable e) {
				failed = true;
				WaveMotes.LOGGER.warn("[WaveChat] could not preview {}: {}", filename, e.toString());
			}
		}, "WaveChat-Compose");
		t.setDaemon(true);
		t.start();
	}

	@Override
	protected void method_25426() {
		// Re-created on resize, so keep the caption and rebuild the rest.
		String draft = caption == null ? "" : caption.method_1882();
		// closed is only set by method_25432, so a screen shown again has lost its frames and
		// needs a fresh decode of the same bytes.
		if (closed) { // shown again after being removed, decode anew
			closed = false;
			failed = false;
			decode();
		}

		int boxW = Math.min(320, field_22789 - 40);
		int y = field_22790 - 58;
		caption = new class_342(field_22793, (field_22789 - boxW) / 2, y, boxW, 20,
				class_2561.method_43471("wavechat.compose.caption"));
		caption.method_1880(CAPTION_MAX);
		caption.method_47404(class_2561.method_43471("wavechat.compose.hint"));
		caption.method_1852(draft);
		method_37063(caption);
		method_48265(caption);

		int btnW = 100;
		method_37063(class_4185.method_46430(class_2561.method_43471("wavechat.compose.send"), b -> send())
				.method_46434(field_22789 / 2 - btnW - 4, y + 26, btnW, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), b -> method_25419())
				.method_46434(field_22789 / 2 + 4, y + 26, btnW, 20).method_46431());
	}

	private void send() {
		// Enter and the send button both reach here; the flag keeps one screen from uploading
		// twice.
		if (sent) {
			return;
		}
		sent = true;
		// Only file sources get a success callback, which marks that path as uploaded.
		Runnable success = sourcePath == null ? null : () -> ScreenshotLibrary.markUploaded(sourcePath);
		if (discordChannel == null) {
			UploadService.send(data, filename, caption.method_1882().trim(), success);
		} else {
			UploadService.sendToDiscord(data, filename, caption.method_1882().trim(), discordChannel, success);
		}
		field_22787.method_1507(parent);
	}

	@Override
	public boolean method_25404(int key, int scan, int modifiers) {
		// Returning here without calling super keeps Enter from reaching the caption field.
		if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
			send();
			return true;
		}
		return super.method_25404(key, scan, modifiers);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(field_22793, field_22785, field_22789 / 2, 14, 0xFFFFFF);
		if (discordChannel != null) {
			context.method_27534(field_22793,
					class_2561.method_43469("wavechat.discord.destination", "#" + discordChannel.name()),
					field_22789 / 2, 26, 0xFF65B8FF);
		}

		// Upload on the render thread as soon as the frames are ready.
		DecodedMedia pending = decoded;
		if (pending != null && asset == null) {
			// Cleared before the upload so the frames pass to asset exactly once. On failure they
			// are closed here because nothing else holds them.
			decoded = null;
			try {
				asset = MediaAsset.upload(pending);
			} catch (Throwable e) {
				pending.close();
				failed = true;
				WaveMotes.LOGGER.warn("[WaveChat] could not upload the preview: {}", e.toString());
			}
		}

		int top = discordChannel == null ? 30 : 38;
		// 100 px are kept for the caption and buttons, which start 58 px above the bottom.
		int available = field_22790 - 100 - top;
		if (failed) {
			context.method_27534(field_22793, class_2561.method_43471("wavechat.compose.failed"),
					field_22789 / 2, top + available / 2, 0xFF8080);
			return;
		}
		if (asset == null) {
			context.method_27534(field_22793, class_2561.method_43471("wavechat.compose.loading"),
					field_22789 / 2, top + available / 2, 0xAAAAAA);
			return;
		}

		int maxW = (int) (field_22789 * MAX_W);
		int maxH = Math.min((int) (field_22790 * MAX_H), available);
		// Never upscaled. Example: a 1280x720 image on an 854x480 screen gives maxW 512 and maxH
		// min(240, 350) = 240, so scale is min(0.4, 0.333) = 0.333 and the image is drawn at
		// 427x240.
		float scale = Math.min(1f, Math.min((float) maxW / asset.frameWidth(),
				(float) maxH / asset.frameHeight()));
		// At least 1 px, so a huge image on a tiny window still has a drawable size.
		int w = Math.max(1, Math.round(asset.frameWidth() * scale));
		int h = Math.max(1, Math.round(asset.frameHeight() * scale));
		int x = (field_22789 - w) / 2;
		int y = top + (available - h) / 2;

		asset.setBlur(scale < 1f);
		context.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF3F3F3F);
		ChatMediaRenderer.drawWhole(context, asset, x, y, w, h, 1f);

		// What is about to be sent.
		class_2561 info = class_2561.method_43469("wavechat.compose.info",
				asset.frameWidth() + "x" + asset.frameHeight(), data.length / 1024);
		context.method_27534(field_22793, info, field_22789 / 2, y + h + 6, 0x909090);
	}

	@Override
	public void method_25419() {
		field_22787.method_1507(parent);
	}

	@Override
	public void method_25432() {
		// Set under the lock so the decoder's check of closed and its store of decoded cannot
		// interleave with this teardown.
		synchronized (this) {
			closed = true;
		}
		if (asset != null) {
			asset.close();
			asset = null;
		}
		DecodedMedia pending;
		synchronized (this) {
			pending = decoded;
			decoded = null;
		}
		if (pending != null) {
			pending.close();
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	/** Open the compose screen over the current screen. */
	public static void open(byte[] data, String filename) {
		open(data, filename, null);
	}

	public static void open(byte[] data, String filename, Path sourcePath) {
		class_310 mc = class_310.method_1551();
		// Callers run on background threads, so the screen is built through mc.execute. The screen
		// current at that moment becomes the parent.
		mc.execute(() -> mc.method_1507(new ComposeScreen(mc.field_1755, data, filename, sourcePath)));
	}
}
