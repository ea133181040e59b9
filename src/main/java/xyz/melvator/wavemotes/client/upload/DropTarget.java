package xyz.melvator.wavemotes.client.upload;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_408;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.glfw.GLFWDropCallbackI;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.WaveMotesConfig;

/**
 * Accepts drags of image files onto the game window while a chat screen is
 * open. GLFW has one callback slot, so the previous one is held and either
 * used or forwarded: a drop that is not taken here still reaches it.
 */
@Environment(EnvType.CLIENT)
public final class DropTarget {
	private static GLFWDropCallbackI previous;
	private static boolean installed;

	private DropTarget() {}

	/** Hooks the window's drop callback; later calls do nothing. */
	public static void install() {
		if (installed) {
			return;
		}
		// Set before the hook is tried, so a failed install is not retried.
		installed = true;
		try {
			long window = class_310.method_1551().method_22683().method_4490();
			// GLFW returns the callback it replaces. It is kept so drops not taken here still
			// reach it.
			previous = GLFW.glfwSetDropCallback(window, DropTarget::onDrop);
			WaveMotes.LOGGER.info(
					"[WaveChat] drag images into chat: active");
		} catch (Throwable e) {
			// On failure, dragging simply does nothing.
			WaveMotes.LOGGER.warn("[WaveChat] could not hook the drag handler: {}", e.toString());
		}
	}

	private static void onDrop(long window, int count, long names) {
		if (!take(count, names) && previous != null) {
			previous.invoke(window, count, names);
		}
	}

	/** True when the drop went to the compose screen. Paths are read once, the memory pointer is only valid here. */
	private static boolean take(int count, long names) {
		try {
			class_310 mc = class_310.method_1551();
			if (!WaveMotesConfig.get().uploadEnabled || !(mc.field_1755 instanceof class_408)) {
				return false;
			}
			// The first path that opens for sending wins, and the rest of the drop is ignored.
			for (int i = 0; i < count; i++) {
				String raw = GLFWDropCallback.getName(names, i);
				if (raw != null && ImageSources.sendFile(Path.of(raw))) {
					return true;
				}
			}
			return false;
		} catch (Throwable e) {
			WaveMotes.LOGGER.warn("[WaveChat] drag failed: {}", e.toString());
			return false;
		}
	}
}
