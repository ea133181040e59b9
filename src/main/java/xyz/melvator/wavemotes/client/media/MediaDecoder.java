package xyz.melvator.wavemotes.client.media;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

import org.lwjgl.PointerBuffer;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Decodificación de bytes → píxeles con STB, sin tocar OpenGL: puede correr en
 * un hilo de fondo. Los GIF se decodifican con todos sus frames y se empaquetan
 * en un atlas cuadriculado; el resto de formatos da una imagen fija. Ambos
 * caminos aceptan topes de lado y de megapíxeles, porque el dato viene de
 * internet.
 */
@Environment(EnvType.CLIENT)
public final class MediaDecoder {

    private MediaDecoder() {
    }

    /** Lado máximo del atlas en píxeles. */
    private static final int MAX_ATLAS_SIDE = 8192;

    /** Dimensión mínima de un frame tras el redimensionado (evita frames de 0px). */
    private static final int MIN_DIM = 1;

    /**
     * Decodifica {@code data}. {@code maxDim} acota el lado máximo de cada frame,
     * {@code maxFrames} el número de frames conservados y {@code maxMegapixels}
     * el área total en megapíxeles. Detecta GIF por firma; el resto se decodifica
     * como imagen fija.
     */
    public static DecodedMedia decode(byte[] data, int maxDim, int maxFrames, double maxMegapixels) throws IOException {
        // Anything under 8 bytes is rejected before decoding, which also lets isGif read the first
        // four bytes without a bounds check.
        if (data == null || data.length < 8) {
            throw new IOException("archivo vacio o truncado");
        }
        return isGif(data)
                ? decodeGif(data, maxDim, maxFrames, maxMegapixels)
                : decodeStill(data, maxDim, maxMegapixels);
    }

    private static boolean isGif(byte[] d) {
        // Both GIF signatures, GIF87a and GIF89a, start with these four bytes.
        return d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F' && d[3] == '8';
    }

    // ---- Imagen fija ---------------------------------------------------------

    private static DecodedMedia decodeStill(byte[] data, int maxDim, double maxMegapixels) throws IOException {
        // Sin un presupuesto de megapíxeles válido no se decodifica.
        if (!Double.isFinite(maxMegapixels) || maxMegapixels <= 0) {
            throw new IOException("invalid image memory budget");
        }
        ByteBuffer raw = MemoryUtil.memAlloc(data.length);
        ByteBuffer pixels = null;
        try {
            raw.put(data).flip();
            int srcW;
            int srcH;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer w = stack.mallocInt(1);
                IntBuffer h = stack.mallocInt(1);
                IntBuffer comp = stack.mallocInt(1);
                if (!STBImage.stbi_info_from_memory(raw, w, h, comp)) {
                    throw new IOException("invalid image header");
                }
                long totalPixels = (long) w.get(0) * (long) h.get(0);

                // This is checked from the header alone, before STB allocates the full RGBA
                // buffer.
                if (totalPixels > 64_000_000L) {
                    throw new IOException("image exceeds 64 megapixels");
                }
                pixels = STBImage.stbi_load_from_memory(raw, w, h, comp, 4);
                if (pixels == null) {
                    throw new IOException("STB no pudo leer la imagen: " + STBImage.stbi_failure_reason());
                }
                srcW = w.get(0);
                srcH = h.get(0);
            }
            // Scale is the smallest of 1, the side cap and the area cap. For example, 4000×3000
            // with maxDim 1024 and 0.5 MP gives min(0.256, 0.341, 0.204) = 0.204, which yields
            // 816×612.
            double factor = Math.min(1.0, Math.min(Math.min((double) maxDim / srcW, (double) maxDim / srcH),
                    Math.sqrt(maxMegapixels * 1_000_000.0 / ((double) srcW * srcH))));

            int fw = Math.max(MIN_DIM, (int) Math.floor(srcW * factor));
            int fh = Math.max(MIN_DIM, (int) Math.floor(srcH * factor));

            // Componemos a mano sobre una imagen RGBA: la alfa se respeta.
            class_1011 img = new class_1011(class_1011.class_1012.field_4997, fw, fh, false);
            copyFrame(pixels, srcW, srcH, 0, img, 0, 0, fw, fh);
            // A single frame in one column. Its 0 delay turns into a 1 ms loop in MediaAsset,
            // which never animates a lone frame.
            return new DecodedMedia(img, fw, fh, 1, 1, new int[]{0});
        } finally {
            // Both native buffers are freed on every path, including the throws above. The
            // returned image holds its own copy of the pixels.
            if (pixels != null) {
                STBImage.stbi_image_free(pixels);
            }
            MemoryUtil.memFree(raw);
        }
    }

    // ---- GIF animado ---------------------------------------------------------

    private static DecodedMedia decodeGif(byte[] data, int maxDim, int maxFrames, double maxMegapixels) throws IOException {
        ByteBuffer raw = MemoryUtil.memAlloc(data.length);
        ByteBuffer pixels = null;
        try {
            raw.put(data).flip();

            // Todos los frames a la vez, con su vector de retardos.
            int srcW;
            int srcH;
            int count;
            int[] delays;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer w = stack.mallocInt(1);
                IntBuffer h = stack.mallocInt(1);
                IntBuffer z = stack.mallocInt(1);
                IntBuffer comp = stack.mallocInt(1);
                PointerBuffer delayPtr = stack.mallocPointer(1);
                if (!STBImage.stbi_info_from_memory(raw, w, h, comp)) {
                    throw new IOException("invalid GIF header");
                }
                // STB decodifica todos los frames a tamaño completo: se acota el total.
                long totalPixels = (long) w.get(0) * (long) h.get(0) * Math.max(1L, countGifFrames(data));
                if (totalPixels > 64_000_000L) {
                    throw new IOException("GIF exceeds 64 megapixels");
                }
                pixels = STBImage.stbi_load_gif_from_memory(raw, delayPtr, w, h, z, comp, 4);
                if (pixels == null) {
                    throw new IOException("STB no pudo leer el GIF: " + STBImage.stbi_failure_reason());
                }
                srcW = w.get(0);
                srcH = h.get(0);
                // At least one slot is kept even if STB reports zero frames.
                count = Math.max(1, z.get(0));
                IntBuffer delayBuf = delayPtr.getIntBuffer(0, count);
                delays = new int[count];
                for (int i = 0; i < count; i++) {
                    int d = delayBuf.get(i);
                    delays[i] = d <= 10 ? 100 : d; // retardos absurdos → 100ms (10 fps)
                }
                // STB allocated the delay array for the caller, who frees it once copied.
                STBImage.nstbi_image_free(delayPtr.get(0));
            }

            // Muestreo uniforme, no por prefijo: tomando frames equiespaciados
            // el bucle pasa por todo el contenido del GIF.
            int frames = Math.min(count, Math.max(1, maxFrames));

            // Escala para que cada frame respete el lado máximo.
            double factor = Math.min(1.0, Math.min((double) maxDim / srcW, (double) maxDim / srcH));

            // El techo depende del área total del atlas, no del tamaño de archivo.
            double budget = Math.max(0.25, maxMegapixels) * 1_000_000.0;
            double total = (double) srcW * srcH * frames * factor * factor;
            if (total > budget) {
                factor *= Math.sqrt(budget / total);
            }
            int fw = Math.max(MIN_DIM, (int) Math.floor(srcW * factor));
            int fh = Math.max(MIN_DIM, (int) Math.floor(srcH * factor));

            int columns = gridColumns(frames, fw, fh);
            int rows = (frames + columns - 1) / columns;

            // El atlas no pasa de MAX_ATLAS_SIDE de alto: se recortan frames hasta que quepa.
            while (rows * fh > MAX_ATLAS_SIDE && frames > 1) {
                frames--;
                columns = gridColumns(frames, fw, fh);
                rows = (frames + columns - 1) / columns;
            }

            // Qué frame del original toca cada slot, y cuánto dura cada uno: la
            // espera se suma sobre el tramo que se saltea.
            int[] pick = new int[frames];
            int[] used = new int[frames];
            for (int i = 0; i < frames; i++) {
                // Slots spread evenly over the source frames. 100 frames into 8 slots picks 0, 12,
                // 25, 37, 50, 62, 75 and 87.
                pick[i] = (int) ((long) i * count / frames);
            }
            for (int i = 0; i < frames; i++) {
                // The last slot runs to the end of the source, so the loop keeps the original
                // total duration.
                int end = i + 1 < frames ? pick[i + 1] : count;
                int d = 0;
                for (int k = pick[i]; k < end; k++) {
                    d += delays[k];
                }
                used[i] = Math.max(1, d);
            }

            // Atlas RGBA: un slot sin escribir queda transparente.
            class_1011 atlas = new class_1011(class_1011.class_1012.field_4997, columns * fw, rows * fh, false);
            for (int f = 0; f < frames; f++) {
                int ox = (f % columns) * fw;
                int oy = (f / columns) * fh;
                copyFrame(pixels, srcW, srcH, pick[f], atlas, ox, oy, fw, fh);
            }

            return new DecodedMedia(atlas, fw, fh, frames, columns, used);
        } finally {
            if (pixels != null) {
                STBImage.stbi_image_free(pixels);
            }
            MemoryUtil.memFree(raw);
        }
    }

    /** Cuenta los descriptores de imagen del GIF recorriendo sus bloques. */
    private static long countGifFrames(byte[] d) {
        if (d.length < 13) {
            return 0;
        }
        // The 6-byte signature and 7-byte screen descriptor come first. Byte 10 holds the global
        // color table flag and size.
        int p = 13;
        int flags = d[10] & 0xFF;
        if ((flags & 0x80) != 0) {
            // A color table is 3 bytes per entry, with 2^(n+1) entries. For n = 7 that is 768
            // bytes.
            p += 3 << ((flags & 7) + 1);
        }
        long frames = 0;
        while (p < d.length) {
            int tag = d[p++] & 0xFF;
            if (tag == 0x2C) {
                if (p + 9 > d.length) {
                    break;
                }
                // The image descriptor's packed field is its ninth byte. It flags and sizes a
                // local color table.
                int lf = d[p + 8] & 0xFF;
                p += 9;
                if ((lf & 0x80) != 0) {
                    p += 3 << ((lf & 7) + 1);
                }
                p++; // tamaño mínimo de código LZW
                frames++;
            } else if (tag == 0x21) {
                p++; // etiqueta de la extensión
            } else {
                // The trailer or any unknown byte ends the walk, and the frames counted so far are
                // returned.
                break;
            }
            // This skips the data sub-blocks up to the zero-length terminator. A truncated file
            // simply ends the walk.
            while (p < d.length) {
                int len = d[p++] & 0xFF;
                if (len == 0) {
                    break;
                }
                p += len;
            }
        }
        return frames;
    }

    /** Columnas del atlas: un lado cuadrado razonable, sin pasarse de la textura. */
    private static int gridColumns(int frames, int fw, int fh) {
        int maxCols = Math.max(1, MAX_ATLAS_SIDE / Math.max(1, fw));
        // Start near a square. For example, 10 frames of 100×100 give 4 columns and 3 rows.
        int cols = Math.min(Math.min(frames, maxCols), (int) Math.ceil(Math.sqrt(frames)));
        // Si con estas columnas el atlas se pasa de altura (frames altos estrechos),
        // ensanchamos hasta que la cuadrícula entre.
        while (cols < maxCols && (frames + cols - 1) / cols * fh > MAX_ATLAS_SIDE) {
            cols++;
        }
        return Math.max(1, cols);
    }

    /**
     * Vuelca un frame del buffer STB sobre {@code atlas} en (ox, oy), redimensionándolo
     * a {@code fw×fh} por promedio de caja con alfa premultiplicada, o copiándolo tal
     * cual cuando ya mide eso.
     */
    private static void copyFrame(ByteBuffer pixels, int srcW, int srcH, int frame,
                                  class_1011 atlas, int ox, int oy, int fw, int fh) {
        // Frames lie back to back in the STB buffer. Frame 3 of a 100×80 GIF starts at byte
        // 96,000.
        long frameOffset = (long) frame * srcW * srcH * 4L;
        boolean scaling = fw != srcW || fh != srcH;
        for (int y = 0; y < fh; y++) {
            for (int x = 0; x < fw; x++) {
                int argb;
                if (scaling) {
                    argb = boxSampleBuffer(pixels, frameOffset, srcW, srcH, x, y, fw, fh);
                } else {
                    argb = pixels.getInt((int) (frameOffset + ((long) y * srcW + x) * 4L));
                }
                atlas.method_4305(ox + x, oy + y, argb);
            }
        }
    }

    /**
     * Reducción por promedio de la caja de píxeles fuente que cae sobre el destino
     * (x,y), con los canales multiplicados por la alfa: así un borde transparente no
     * arrastra su color invisible hacia adentro al encoger.
     */
    private static int boxSampleBuffer(ByteBuffer pixels, long base, int sw, int sh, int dx, int dy, int dw, int dh) {
        // The source span [x0, x1) maps onto dx. Shrinking 10 → 4, dx = 1 covers x 2..4. When
        // enlarging, the span is at least one pixel.
        int x0 = dx * sw / dw, x1 = Math.max(x0 + 1, (dx + 1) * sw / dw);
        int y0 = dy * sh / dh, y1 = Math.max(y0 + 1, (dy + 1) * sh / dh);
        long r = 0, g = 0, b = 0, a = 0;
        int n = 0;
        for (int y = y0; y < y1 && y < sh; y++) {
            for (int x = x0; x < x1 && x < sw; x++) {
                int p = pixels.getInt((int) (base + ((long) y * sw + x) * 4L));
                int alpha = (p >>> 24) & 0xFF;
                r += (long) (p & 0xFF) * alpha;
                g += (long) ((p >>> 8) & 0xFF) * alpha;
                b += (long) ((p >>> 16) & 0xFF) * alpha;
                a += alpha;
                n++;
            }
        }
        if (n == 0) {
            return pixels.getInt((int) (base + ((long) Math.min(y0, sh - 1) * sw + Math.min(x0, sw - 1)) * 4L));
        }
        if (a == 0) {
            return 0; // totalmente transparente
        }
        // Colour is the alpha-weighted mean and alpha is the plain mean. The low byte is read as
        // red and the top byte as alpha, and written back the same way.
        return (int) (r / a) | ((int) (g / a) << 8) | ((int) (b / a) << 16) | ((int) (a / n) << 24);
    }

}
