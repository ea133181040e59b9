// Stand-in for Minecraft's ScreenshotRecorder (intermediary class_318): saves a screenshot as a PNG under
// <game dir>/screenshots/ and reports it through the consumer with a clickable file name. With no GPU to read back,
// the image is a blank one of the framebuffer's size.
package net.minecraft;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

public class class_318 {
	public static void method_1659(File gameDirectory, class_276 framebuffer, Consumer<class_2561> messageReceiver) {
		method_1662(gameDirectory, null, framebuffer, messageReceiver);
	}

	private static void method_1662(File gameDirectory, String fileName, class_276 framebuffer, Consumer<class_2561> messageReceiver) {
		File directory = new File(gameDirectory, "screenshots");
		directory.mkdirs();
		File file = fileName == null ? nextFile(directory) : new File(directory, fileName);
		try (class_1011 image = new class_1011(framebuffer.field_1482, framebuffer.field_1481, false)) {
			image.method_4314(file.toPath());
			class_2561 name = class_2561.method_43470(file.getName()).method_27694(style -> style.method_30938(true)
					.method_10958(new class_2558(class_2558.class_2559.field_11746, file.getAbsolutePath())));
			messageReceiver.accept(class_2561.method_43469("screenshot.success", name));
		} catch (Exception e) {
			messageReceiver.accept(class_2561.method_43469("screenshot.failure", e.getMessage()));
		}
	}

	private static File nextFile(File directory) {
		String stamp = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
		int i = 1;
		while (true) {
			File file = new File(directory, stamp + (i == 1 ? "" : "_" + i) + ".png");
			if (!file.exists()) return file;
			i++;
		}
	}
}
