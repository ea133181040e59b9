package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1044;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the GL id of a vanilla texture. */
@Environment(EnvType.CLIENT)
@Mixin(class_1044.class)
public interface AbstractTextureAccessor {

    /**
     * This is a getter only; nothing here can replace the id.
     */
    @Accessor("field_5204")
    int wavemotes$id();
}
