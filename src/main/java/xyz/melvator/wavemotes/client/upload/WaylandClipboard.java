/*
 * Copies PNG bytes to, and reads PNG bytes from, the Wayland clipboard by running the wl-copy and
 * wl-paste tools as child processes. Both work only when WAYLAND_DISPLAY is set on Linux. Each
 * fails soft, returning false or null instead of throwing, and each is bounded by a three-second
 * limit.
 */
package xyz.melvator.wavemotes.client.upload;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Wayland clipboard support through the wl-clipboard utilities. */
@Environment(EnvType.CLIENT)
final class WaylandClipboard {
	private WaylandClipboard() {}

	private static boolean usable() {
		return System.getenv("WAYLAND_DISPLAY") != null
			&& System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
	}

	/** Uses the host installation from inside a Flatpak when it is available there. */
	private static ProcessBuilder command(String... arguments) {
		ArrayList<String> command = new ArrayList<>();
		// Inside a Flatpak, marked by /.flatpak-info, an executable host copy of the tool is used.
		// Otherwise the bare name is resolved through PATH.
		Path host = Path.of("/run/host/usr/bin", arguments[0]);
		if (Files.exists(Path.of("/.flatpak-info")) && Files.isExecutable(host)) {
			command.add(host.toString());
			command.addAll(Arrays.asList(arguments).subList(1, arguments.length));
		} else {
			command.addAll(Arrays.asList(arguments));
		}
		return new ProcessBuilder(command);
	}

	static boolean copy(byte[] png) {
		if (!usable()) {
			return false;
		}
		try {
			Process p = command("wl-copy", "--type", "image/png")
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
			// Closing stdin marks the end of the data, which wl-copy waits for.
			try (OutputStream out = p.getOutputStream()) {
				out.write(png);
			}
			// A process still running after three seconds is killed and counts as failure.
			if (!p.waitFor(3, TimeUnit.SECONDS)) {
				p.destroyForcibly();
				return false;
			}
			return p.exitValue() == 0;
		} catch (Exception e) {
			return false;
		}
	}

	static byte[] read(int maximum) {
		if (!usable()) {
			return null;
		}
		Process p = null;
		try {
			p = command("wl-paste", "--no-newline", "--type", "image/png")
				.redirectError(ProcessBuilder.Redirect.DISCARD)
				.start();
			Process active = p;
			// The read runs as a separate task, so the three-second get can bound a read that
			// would otherwise block.
			CompletableFuture<byte[]> read = CompletableFuture.supplyAsync(() -> {
				try (InputStream in = active.getInputStream()) {
					// Reading one byte past the limit lets oversized clipboard data be detected
					// and rejected below.
					return in.readNBytes(maximum + 1);
				} catch (Exception e) {
					return null;
				}
			});
			byte[] bytes = read.get(3, TimeUnit.SECONDS);
			// Accept only PNG data within the size limit.
			if (bytes == null || bytes.length < 8 || bytes.length > maximum
				|| bytes[0] != (byte) 0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G') {
				return null;
			}
			return bytes;
		} catch (Exception e) {
			return null;
		} finally {
			// Kills wl-paste when the read timed out or stopped at the limit while the process was
			// still running.
			if (p != null && p.isAlive()) {
				p.destroyForcibly();
			}
		}
	}
}
