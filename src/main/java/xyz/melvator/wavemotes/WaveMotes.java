/*
 * Mod entry point that, on initialisation, writes one startup line through the shared logger and
 * then hands over to ServerSide.init for the server-side setup.
 */
package xyz.melvator.wavemotes;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.melvator.wavemotes.server.ServerSide;

public class WaveMotes implements ModInitializer {

    public static final String MOD_ID = "wavechat";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("[WaveChat] initialised");

        ServerSide.init();
    }
}
