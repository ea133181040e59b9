// Stand-in for Minecraft's Util (intermediary class_156): the operating system's "open" of a URL, file or folder.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class class_156 {
	private static final Logger LOGGER = LoggerFactory.getLogger("Util");

	private class_156() {
	}

	/** getOperatingSystem. */
	public static class_158 method_668() {
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (name.contains("win")) return class_158.WINDOWS;
		if (name.contains("mac")) return class_158.OSX;
		// Solaris and SunOS map to LINUX here, while Minecraft's enum has its own SOLARIS
		// constant.
		if (name.contains("linux") || name.contains("unix") || name.contains("solaris") || name.contains("sunos")) return class_158.LINUX;
		return class_158.UNKNOWN;
	}

	/** Util.OperatingSystem: opens a URL or file with the desktop's handler. */
	public enum class_158 {
		LINUX("xdg-open"), WINDOWS("rundll32", "url.dll,FileProtocolHandler"), OSX("open"), UNKNOWN();

		private final String[] command;

		class_158(String... command) {
			this.command = command;
		}

		/** open(String url). */
		public void method_670(String target) {
			LOGGER.info("Opening {}", target);
			if (command.length == 0) {
				LOGGER.error("Couldn't open {}: unknown operating system", target);
				return;
			}
			String[] full = java.util.Arrays.copyOf(command, command.length + 1);
			full[command.length] = target;
			try {
				new ProcessBuilder(full).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			} catch (IOException | SecurityException e) {
				LOGGER.error("Couldn't open {}: {}", target, e.toString());
			}
		}

		/** open(Path). */
		public void method_60932(Path path) {
			method_670(path.toUri().toString());
		}
	}
}
