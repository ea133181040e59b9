package xyz.melvator.wavemotes.client.mixin;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3283;
import net.minecraft.class_3285;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The pack manager's providers, which vanilla keeps in a final, unmodifiable set. */
@Environment(EnvType.CLIENT)
@Mixin(class_3283.class)
public interface ResourcePackManagerAccessor {
    @Accessor("field_14227") Set<class_3285> wavemotes$providers();

    /** Replaces the set, so a copy with one more provider can go in. */
    @Accessor("field_14227") @Mutable void wavemotes$setProviders(Set<class_3285> providers);
}
