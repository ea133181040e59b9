// Stand-in for Minecraft's GameOptions (intermediary class_315): the options the client reads, at the game's defaults but
// for the key bindings saved in options.txt.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_315 {
	public final class_304 field_1890 = new class_304("key.chat", class_3675.class_307.field_1668, GLFW.GLFW_KEY_T, "key.categories.multiplayer");
	public final class_304 field_1845 = new class_304("key.command", class_3675.class_307.field_1668, GLFW.GLFW_KEY_SLASH, "key.categories.multiplayer");
	public final class_304 field_1835 = new class_304("key.screenshot", class_3675.class_307.field_1668, GLFW.GLFW_KEY_F2, "key.categories.misc");
	public final class_304 field_1822 = new class_304("key.inventory", class_3675.class_307.field_1668, GLFW.GLFW_KEY_E, "key.categories.inventory");
	public boolean field_1842;
	private final class_7172<class_1659> chatVisibility = new class_7172<>(class_1659.field_7538);
	private final class_7172<Double> chatLineSpacing = new class_7172<>(0.0);
	private final class_7172<Double> chatOpacity = new class_7172<>(1.0);
	private final class_7172<Double> textBackgroundOpacity = new class_7172<>(0.5);
	private final class_7172<Boolean> chatLinks = new class_7172<>(true);

	public class_7172<class_1659> method_42539() {
		return chatVisibility;
	}

	public class_7172<Double> method_42546() {
		return chatLineSpacing;
	}

	public class_7172<Double> method_42542() {
		return chatOpacity;
	}

	public class_7172<Double> method_42550() {
		return textBackgroundOpacity;
	}

	public class_7172<Boolean> method_42429() {
		return chatLinks;
	}

	/** Stand-in helper (GameOptions.load): the key bindings saved in the game directory's options.txt, if any. */
	public void standinLoad(java.io.File gameDirectory) {
		java.nio.file.Path file = gameDirectory.toPath().resolve("options.txt");
		if (!java.nio.file.Files.exists(file)) return;
		try {
			for (String line : java.nio.file.Files.readAllLines(file)) {
				int colon = line.indexOf(':');
				if (line.startsWith("key_") && colon > 0) class_304.standinBind(line.substring(4, colon), line.substring(colon + 1).trim());
			}
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** getSoundVolume: every category at full volume, the game's default. */
	public float method_1630(class_3419 category) {
		return 1.0F;
	}
}
