package xyz.melvator.wavemotes.client.media;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1044;

import xyz.melvator.wavemotes.client.mixin.AbstractTextureAccessor;

/** Uploads glyph frame pixels straight into a sheet's GPU texture. */
@Environment(EnvType.CLIENT)
@SuppressWarnings("java:S107")
public final class GlyphTextureWriter {
    private GlyphTextureWriter() {
    }

    /** True while the sheet still has a GL texture id ({@code -1} means none). */
    public static boolean alive(class_1044 sheet) {
        // The cast goes through Object because the accessor interface is only applied to the class
        // at runtime.
        return ((AbstractTextureAccessor) (Object) sheet).wavemotes$id() != -1;
    }

    /**
     * Binds {@code sheet}'s GL texture and uploads the given region of
     * {@code frames} into it at {@code (dstX, dstY)}.
     */
    public static void write(class_1044 sheet, class_1011 frames, int srcX, int srcY, int dstX, int dstY, int width, int height) {
        // The upload writes to whichever texture is bound, so the bind must come first.
        sheet.method_23207(); // bind, so the upload targets the sheet's texture
        frames.method_4312(0, dstX, dstY, srcX, srcY, width, height, false, false);
    }
}
