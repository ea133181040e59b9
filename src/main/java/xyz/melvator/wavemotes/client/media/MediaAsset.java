package xyz.melvator.wavemotes.client.media;

import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Subida a la GPU de un {@link DecodedMedia}: una textura NEAREST (o LINEAR si
 * el suavizado está activado) y el cursor de animación, que mira el reloj y
 * calcula el frame actual solo cuando se dibuja.
 */
@Environment(EnvType.CLIENT)
public final class MediaAsset implements AutoCloseable {

    /** Contador global de imágenes subidas: las texturas se nombran con él. */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * Each upload takes a fresh number from SEQ, so two assets never share a texture id, even when
     * they hold the same image.
     */
    private final class_2960 textureId;
    private final class_1043 texture;
    private final int frameWidth, frameHeight, frameCount, columns;
    private final int atlasWidth, atlasHeight; // medidas reales de la textura en la GPU
    private final int[] frameEnds;  // tiempo acumulado al final de cada frame
    private final int loopMs;       // duración total del ciclo
    /**
     * The animation clock starts when the asset is built, so playback phase depends on upload
     * time, not on when drawing begins.
     */
    private final long createdAt = System.currentTimeMillis();
    /** Última vez que se pidió esta imagen. */
    private long lastUsed = System.currentTimeMillis();

    private boolean closed;
    private boolean blurred;

    private MediaAsset(class_2960 textureId, class_1043 texture, DecodedMedia media) {
        this.textureId = textureId;
        this.texture = texture;
        this.frameWidth = media.frameWidth();
        this.frameHeight = media.frameHeight();
        this.frameCount = media.frameCount();
        this.columns = media.columns();
        this.atlasWidth = media.atlas().method_4307();
        this.atlasHeight = media.atlas().method_4323();

        // Every delay counts as at least 1 ms. For example, delays of 100, 0 and 50 give ends of
        // 100, 101 and 151, and a 151 ms loop.
        frameEnds = new int[frameCount];
        int acc = 0;
        for (int i = 0; i < frameCount; i++) {
            acc += Math.max(1, media.delaysMs()[i]);
            frameEnds[i] = acc;
        }
        this.loopMs = Math.max(1, acc);
    }

    /** Sube los píxeles ya decodificados a la GPU y suelta la copia de CPU. */
    public static MediaAsset upload(DecodedMedia media) {
        class_1043 tex = new class_1043(media.atlas());
        class_2960 id = class_2960.method_60655("wavechat", "media/" + SEQ.incrementAndGet());
        class_310.method_1551().method_1531().method_4616(id, tex);
        MediaAsset asset = new MediaAsset(id, tex, media);
        // La textura ya no conserva la imagen en RAM.
        tex.method_4526(null);
        return asset;
    }

    public class_2960 textureId() {
        return textureId;
    }

    /** Conmuta el suavizado bilineal de la textura; no hace nada si no cambia. */
    public void setBlur(boolean blur) {
        if (blur != blurred) {
            blurred = blur;
            texture.method_4527(blur, false);
        }
    }

    /**
     * Media texela en UV del atlas, solo cuando el suavizado está activo sobre
     * una imagen animada: evita que LINEAR muestree fuera de la celda del frame.
     * 0 para imágenes estáticas o sin suavizado.
     */
    public float uvInsetX() {
        // A 256-pixel-wide atlas gives an inset of 0.5 / 256 ≈ 0.00195.
        return blurred && frameCount > 1 ? 0.5f / atlasWidth : 0f;
    }

    public float uvInsetY() {
        return blurred && frameCount > 1 ? 0.5f / atlasHeight : 0f;
    }

    public int frameWidth() {
        return frameWidth;
    }

    public int frameHeight() {
        return frameHeight;
    }

    public int atlasWidth() {
        return atlasWidth;
    }

    public int atlasHeight() {
        return atlasHeight;
    }

    /** Bytes que ocupa la textura en la GPU: ancho × alto × 4 de RGBA8. */
    public long gpuBytes() {
        // A 512×512 atlas counts as 1,048,576 bytes.
        return (long) atlasWidth * atlasHeight * 4L;
    }

    public boolean animated() {
        return frameCount > 1;
    }

    public long lastUsed() {
        return lastUsed;
    }

    public void touch() {
        lastUsed = System.currentTimeMillis();
    }

    // ---- Animación -----------------------------------------------------------

    /** Posición {@code u} (en píxeles del atlas) del frame que toca ahora. */
    public int currentU() {
        // Frames fill the atlas row by row. With 4 columns and 32-pixel frames, frame 6 sits at u
        // = 64, in row 1.
        return currentFrame() % columns * frameWidth;
    }

    /** Posición {@code v} (en píxeles del atlas) del frame que toca ahora. */
    public int currentV() {
        return currentFrame() / columns * frameHeight;
    }

    private int currentFrame() {
        if (frameCount <= 1) {
            return 0;
        }
        // With two or more frames loopMs equals the last frame end, so t stays below it and the
        // loop returns before the fallback.
        int t = (int) ((System.currentTimeMillis() - createdAt) % loopMs);
        for (int i = 0; i < frameCount; i++) {
            if (t < frameEnds[i]) {
                return i;
            }
        }
        return frameCount - 1;
    }

    @Override
    public void close() {
        // Repeat calls do nothing, so the texture is released and unregistered only once.
        if (closed) {
            return;
        }
        closed = true;
        // Liberar la textura exige el hilo del cliente: se programa con execute.
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            mc.method_1531().method_4615(textureId);
            texture.method_4528();
        });
    }
}
