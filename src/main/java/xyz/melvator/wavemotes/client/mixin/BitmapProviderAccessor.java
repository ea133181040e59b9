package xyz.melvator.wavemotes.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_386;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the source image of a bitmap font provider. */
@Environment(EnvType.CLIENT)
@Mixin(class_386.class)
public interface BitmapProviderAccessor {

    /**
     * BitmapDefinitionMixin reads this to pass each provider's image to AnimatedGlyphs.
     */
    @Accessor("field_2285")
    class_1011 wavemotes$image();
}
