package xyz.melvator.wavemotes.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_3259;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3285;
import net.minecraft.class_3288;
import net.minecraft.class_5352;
import net.minecraft.class_9224;
import net.minecraft.class_9225;

import xyz.melvator.wavemotes.WaveMotes;
import xyz.melvator.wavemotes.client.mixin.ResourcePackManagerAccessor;

/**
 * Virtual resource pack holding the synced emotes (downloaded at runtime, so they can't be in
 * the built jar). It points at EmoteSync.packDir() and is only offered once that folder holds a
 * pack.mcmeta.
 */
@Environment(EnvType.CLIENT)
public final class DynamicPackSource implements class_3285 { // class_3285 = ResourcePackProvider

    public static final String PACK_ID = "wavechat_dynamic";

    // The folder the game last loaded the dynamic pack from.
    private static volatile Path loaded;

    /** The folder the game currently has the dynamic pack loaded from, or null if none. */
    public static Path loaded() {
        return loaded;
    }

    /** Adds this source to the client's pack manager; the next resource reload scans it. */
    public static void register(net.minecraft.class_3283 packs) {
        var access = (ResourcePackManagerAccessor) packs;
        java.util.Set<class_3285> providers = new java.util.LinkedHashSet<>(access.wavemotes$providers());
        providers.add(new DynamicPackSource());
        access.wavemotes$setProviders(providers);
    }

    @Override
    public void method_14453(Consumer<class_3288> consumer) {
        // The folder is read once, so the factories below open the same folder that was checked.
        final Path dir = EmoteSync.packDir();
        // This check runs on every call, so the pack is offered once a sync writes pack.mcmeta and
        // is withdrawn if the file goes away.
        if (!Files.isRegularFile(dir.resolve("pack.mcmeta"))) {
            // Nothing synced yet — expose no pack.
            loaded = null;
            return;
        }

        class_9224 packId = new class_9224(PACK_ID,
                class_2561.method_43470("WaveChat Emotes"), class_5352.field_25348, Optional.empty());
        // Both factory methods open the same folder, so the pack's contents come only from dir.
        class_3288.class_7680 supplier = new class_3288.class_7680() {
            public class_3262 method_52424(class_9224 id) {
                return new class_3259(id, dir);
            }

            public class_3262 method_52425(class_9224 id, class_3288.class_7679 info) {
                return new class_3259(id, dir);
            }
        };
        class_9225 position = new class_9225(true, class_3288.class_3289.field_14280, true);
        class_3288 pack = class_3288.method_45275(packId, supplier, class_3264.field_14188, position);
        // loaded is recorded only when a pack was actually handed to the consumer.
        if (pack != null) {
            loaded = dir;
            consumer.accept(pack);
        } else {
            WaveMotes.LOGGER.warn("[WaveChat] could not create the dynamic pack");
        }
    }
}
