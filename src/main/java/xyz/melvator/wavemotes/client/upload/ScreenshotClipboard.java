package xyz.melvator.wavemotes.client.upload;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import xyz.melvator.wavemotes.WaveMotes;

/**
 * Copies a screenshot file to the system clipboard as an image (on a background thread). Reports
 * back in chat.
 */
@Environment(EnvType.CLIENT)
public final class ScreenshotClipboard {

    private ScreenshotClipboard() {}

    /** Copies {@code screenshot} in the background and reports in chat. Safe to call from the GUI. */
    public static void copy(Path screenshot) {
        // Reading, decoding and clipboard access all run off the calling thread. The daemon flag
        // on the thread lets the game exit without waiting for it.
        Thread t = new Thread(() -> {
            try {
                byte[] png = Files.readAllBytes(screenshot);
                // PNG files are first offered to the Wayland clipboard.
                if (screenshot.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")
                        && WaylandClipboard.copy(png)) {
                    // Once Wayland accepts the bytes, AWT is never touched. A false result falls
                    // through to the AWT path.
                    feedback("wavechat.shot.copied");
                    return;
                }
                // Fall back to the AWT Toolkit clipboard.
                if (Boolean.getBoolean("java.awt.headless")) System.setProperty("java.awt.headless", "false");
                BufferedImage image = ImageIO.read(screenshot.toFile());
                // ImageIO.read returns null when no reader recognises the file, which would
                // otherwise put a null image on the clipboard.
                if (image == null) throw new IOException("formato de imagen desconocido");
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new ImageTransferable(image), null);
                feedback("wavechat.shot.copied");
            } catch (Throwable t2) {
                WaveMotes.LOGGER.warn("[WaveChat] could not copy the screenshot: {}", t2.toString());
                feedback("wavechat.shot.copy_failed");
            }
        }, "WaveChat-Shot-Copy");
        t.setDaemon(true);
        t.start();
    }

    private static void feedback(String key) {
        class_310 mc = class_310.method_1551();
        // Chat is updated through mc.execute because this runs on the copy thread.
        mc.execute(() -> mc.field_1705.method_1743().method_1812(class_2561.method_43471(key)));
    }

    /** The decoded image as an image-flavoured {@link Transferable}. */
    @Environment(EnvType.CLIENT)
    private record ImageTransferable(Image image) implements Transferable {
        @Override public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }
        @Override public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }
        @Override public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException {
            // Only imageFlavor is offered. Any other flavor is rejected here.
            if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
            return image;
        }
    }
}
