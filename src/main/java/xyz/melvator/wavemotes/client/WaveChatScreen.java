package xyz.melvator.wavemotes.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Marker for WaveChat's own screens. */
@Environment(EnvType.CLIENT)
public interface WaveChatScreen {
}
