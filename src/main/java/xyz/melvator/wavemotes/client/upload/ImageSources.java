/*
 * Turns the clipboard or a file on disk into bytes and opens a send screen with them. A clipboard
 * read tries a native Wayland read first, then an AWT image, then an AWT file list, and it stops
 * at the first that succeeds. Files pass an extension check and a 16 MiB size cap before they are
 * read whole. Chat messages are queued onto the client thread through say.
 */
package xyz.melvator.wavemotes.client.upload;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import xyz.melvator.wavemotes.WaveMotes;

/**
 * The local sources a user can send, the platform clipboard and an image file.
 * Both end in the compose screen; clipboard images arrive as PNG.
 */
@Environment(EnvType.CLIENT)
public final class ImageSources {
	private ImageSources() {}


	/**
	 * 16 MiB; it caps file size and, cast to int, the native clipboard read as well.
	 */
	private static final long MAX_FILE_BYTES = 16L * 1024 * 1024; 

	/** File extensions treated as images. */
	public static final List<String> EXTS = List.of(".png", ".jpg", ".jpeg", ".jfif", ".jpe", ".jfi",
			".gif", ".webp", ".bmp", ".tga");

	/** Reads the clipboard on a background thread, since the read can block. */
	public static void sendFromClipboard() {
		Thread t = new Thread(() -> {
			try {
				if (!tryClipboard()) {
					say("wavechat.upload.clipboard_empty");
				}
			} catch (Throwable e) {
				WaveMotes.LOGGER.warn("[WaveChat] unreadable clipboard: {}", e.toString());
				say("wavechat.upload.clipboard_failed");
			}
		}, "WaveChat-Clipboard");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Returns true once a screen has been queued; a false result makes the caller report an empty
	 * clipboard.
	 */
	private static boolean tryClipboard() throws Exception {
		// Try the native Wayland clipboard first, then fall back to AWT.
		byte[] nativePng = WaylandClipboard.read((int) MAX_FILE_BYTES);
		if (nativePng != null) {
			ComposeScreen.open(nativePng, "clipboard.png");
			return true;
		}

		// AWT's toolkit throws HeadlessException in headless mode, so the flag is switched off
		// before the clipboard is requested.
		if (Boolean.getBoolean("java.awt.headless")) {
			System.setProperty("java.awt.headless",
					"false");
		}
		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

		if (cb.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
			Object data = cb.getData(DataFlavor.imageFlavor);
			// Only an Image is accepted; one whose size is not yet known yields null from toPng
			// and falls through to the file-list check.
			if (data instanceof Image img) {
				byte[] png = toPng(img);
				if (png != null) {
					ComposeScreen.open(png, "clipboard.png");
					return true;
				}
			}
		}

		if (cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
			Object data = cb.getData(DataFlavor.javaFileListFlavor);
			if (data instanceof List<?> files && !files.isEmpty()) {
				for (Object f : files) {
					// The first file that sendFile accepts wins; sendFile reports a non-image file
					// in chat and then moves on to the next one.
					if (f instanceof File file && sendFile(file.toPath())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The path when the text names an existing image file, else null. */
	public static Path imagePath(String text) {
		String t = text.trim();
		// Multi-line text cannot be a single path, so it is rejected before any parsing.
		if (t.isEmpty() || t.indexOf('\n') >= 0) {
			return null;
		}
		if (t.startsWith("file://")) {
			try {
				t = Path.of(URI.create(t)).toString();
			} catch (Exception e) {
				return null;
			}
		}
		String lower = t.toLowerCase(Locale.ROOT);
		boolean known = false;
		for (String ext : EXTS) {
			if (lower.endsWith(ext)) {
				known = true;
				break;
			}
		}
		if (!known) {
			return null;
		}
		try {
			Path p = Path.of(t);
			return Files.isRegularFile(p) ? p : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Runs sendFile off the calling thread, since sendFile reads the whole file into memory.
	 */
	public static void sendFileAsync(Path path) {
		Thread t = new Thread(() -> sendFile(path), "WaveChat-File");
		t.setDaemon(true);
		t.start();
	}

	public static void sendFileToDiscordAsync(Path path) {
		Thread t = new Thread(() -> sendFile(path, true), "WaveChat-Discord-File");
		t.setDaemon(true);
		t.start();
	}

	/** True when the file was opened for sending. */
	public static boolean sendFile(Path path) {
		return sendFile(path, false);
	}

	private static boolean sendFile(Path path, boolean discord) {
		try {
			String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
			boolean known = false;
			for (String ext : EXTS) {
				if (name.endsWith(ext)) {
					known = true;
					break;
				}
			}
			if (!known) {
				say("wavechat.upload.not_image", path.getFileName().toString());
				return false;
			}
			// A missing file or a directory is rejected without a chat message.
			if (!Files.isRegularFile(path)) {
				return false;
			}
			if (Files.size(path) > MAX_FILE_BYTES) {
				// Sizes are reported in whole MiB, rounded down; a 20.5 MiB file shows as 20
				// against the cap of 16.
				say("wavechat.upload.too_big", Files.size(path) / 1024 / 1024, MAX_FILE_BYTES / 1024 / 1024);
				return false;
			}
			byte[] data = Files.readAllBytes(path);
			if (discord) {
				DiscordChannelPickerScreen.open(data, path.getFileName().toString(), path);
			} else {
				ComposeScreen.open(data, path.getFileName().toString(), path);
			}
			return true;
		} catch (Exception e) {
			WaveMotes.LOGGER.warn("[WaveChat] could not read {}: {}", path, e.toString());
			say("wavechat.upload.read_failed");
			return false;
		}
	}

	private static byte[] toPng(Image img) throws Exception {
		BufferedImage buffered;
		// A BufferedImage is reused as it is only when it is already TYPE_INT_ARGB; any other
		// image is redrawn into a new ARGB buffer, which keeps its alpha.
		if (img instanceof BufferedImage bi && bi.getType() == BufferedImage.TYPE_INT_ARGB) {
			buffered = bi;
		} else {
			int w = img.getWidth(null), h = img.getHeight(null);
			if (w <= 0 || h <= 0) {
				return null; // the image has not loaded
			}
			buffered = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = buffered.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(buffered, "png", out);
		return out.toByteArray();
	}

	private static void say(String key, Object... args) {
		class_310 mc = class_310.method_1551();
		mc.execute(() -> {
			// The message is dropped when field_1705 is null.
			if (mc.field_1705 != null) {
				mc.field_1705.method_1743().method_1812(class_2561.method_43469(key, args));
			}
		});
	}
}
