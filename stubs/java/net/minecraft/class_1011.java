// Stand-in for Minecraft's NativeImage (intermediary class_1011): an image that really holds its pixels (ABGR ints, as the
// real one exposes them), read and written as PNG through javax.imageio. No GPU: an upload lands in the bound texture
// only when a NativeImage holds that one's pixels (a glyph sheet's); nothing is drawn here.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
	private final class_1012 format;
	private final int width;
	private final int height;
	private int[] pixels;

	public class_1011(int width, int height, boolean useStb) {
		this(class_1012.field_4997, width, height, useStb);
	}

	public class_1011(class_1012 format, int width, int height, boolean useStb) {
		if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
		this.format = format;
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	/** read(InputStream): decodes a PNG (or any image ImageIO reads). */
	public static class_1011 method_4309(InputStream stream) throws IOException {
		BufferedImage read = ImageIO.read(stream);
		if (read == null) throw new IOException("Could not load image: unknown format");
		class_1011 image = new class_1011(read.getWidth(), read.getHeight(), false);
		for (int y = 0; y < image.height; y++) {
			for (int x = 0; x < image.width; x++) {
				image.pixels[y * image.width + x] = swapRedBlue(read.getRGB(x, y));
			}
		}
		return image;
	}

	/** ARGB ↔ ABGR (the same swap both ways). */
	private static int swapRedBlue(int color) {
		return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >>> 16 & 0xFF;
	}

	private void checkAllocated() {
		if (pixels == null) throw new IllegalStateException("Image is not allocated.");
	}

	private int index(int x, int y) {
		if (x < 0 || x >= width || y < 0 || y >= height) {
			throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
		}
		checkAllocated();
		return y * width + x;
	}

	/** getFormat. */
	public class_1012 method_4318() {
		return format;
	}

	/** getWidth. */
	public int method_4307() {
		return width;
	}

	/** getHeight. */
	public int method_4323() {
		return height;
	}

	/** getColor(x, y): ABGR. */
	public int method_4315(int x, int y) {
		return pixels[index(x, y)];
	}

	/** setColor(x, y, abgr). */
	public void method_4305(int x, int y, int color) {
		pixels[index(x, y)] = color;
	}

	/** copyRect(destination, x, y, destX, destY, width, height, flipX, flipY). */
	public void method_47594(class_1011 dest, int x, int y, int destX, int destY, int w, int h, boolean flipX, boolean flipY) {
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int dx = flipX ? w - 1 - i : i;
				int dy = flipY ? h - 1 - j : j;
				dest.method_4305(destX + dx, destY + dy, method_4315(x + i, y + j));
			}
		}
	}

	/** upload(level, offsetX, offsetY, unpackSkipPixels, unpackSkipRows, width, height, mipmap, close). */
	public void method_4312(int level, int offsetX, int offsetY, int skipPixels, int skipRows, int w, int h, boolean mipmap,
			boolean close) {
		method_22619(level, offsetX, offsetY, skipPixels, skipRows, w, h, false, false, mipmap, close);
	}

	/** upload(level, offsetX, offsetY, unpackSkipPixels, unpackSkipRows, width, height, blur, clamp, mipmap, close). */
	public void method_22619(int level, int offsetX, int offsetY, int skipPixels, int skipRows, int w, int h, boolean blur,
			boolean clamp, boolean mipmap, boolean close) {
		checkAllocated();
		if (skipPixels < 0 || skipRows < 0 || skipPixels + w > width || skipRows + h > height) {
			throw new IllegalArgumentException("Upload region outside of image bounds");
		}
		// No GPU here: the region is checked, and copied when the bound texture keeps its pixels.
		if (class_1044.standinBound() instanceof class_380 sheet) {
			method_47594(sheet.standinPixels(), skipPixels, skipRows, offsetX, offsetY, w, h, false, false);
		}
		if (close) close();
	}

	private BufferedImage toBufferedImage() {
		checkAllocated();
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				out.setRGB(x, y, swapRedBlue(pixels[y * width + x]));
			}
		}
		return out;
	}

	/** getBytes: the image as PNG. */
	public byte[] method_24036() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(toBufferedImage(), "png", out)) throw new IOException("No PNG writer");
		return out.toByteArray();
	}

	/** writeTo(Path): the image as a PNG file. */
	public void method_4314(Path path) throws IOException {
		Files.write(path, method_24036());
	}

	@Override
	public void close() {
		pixels = null;
	}

	/** NativeImage.Format. */
	public enum class_1012 {
		/** RGBA. */
		field_4997(4);

		private final int channelCount;

		class_1012(int channelCount) {
			this.channelCount = channelCount;
		}

		/** getChannelCount. */
		public int method_4335() {
			return channelCount;
		}
	}
}
