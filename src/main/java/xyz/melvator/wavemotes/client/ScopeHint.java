/*
 * Offers, through a message whose action text carries "/wc here", to turn the scope on for the
 * current host. hintedFor blocks repeats within a session, and the saved cfg.promptedServers list
 * blocks repeats across sessions, so a host is offered only while it is absent from that list.
 * onJoin offers at once for loopback hosts when WaveChatScope is not active, and inspect offers
 * when text contains the image token.
 */
package xyz.melvator.wavemotes.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ScopeHint {

    private static final String TOKEN = "[img:";

    private static String hintedFor;

    private ScopeHint() {
    }

    public static void onJoin() {
        // Cleared on every join so the in-session check starts fresh; the saved list still
        // applies.
        hintedFor = null;
        String host = WaveChatScope.currentHost();
        if (("localhost".equals(host) || "127.0.0.1".equals(host)) && !WaveChatScope.active()) {
            offer(host);
        }
    }

    public static void inspect(String flat) {
        // A cheap indexOf check on the flattened text; null is ignored.
        if (flat == null || flat.indexOf(TOKEN) < 0) {
            return;
        }
        offer(WaveChatScope.currentHost());
    }

    private static void offer(String host) {
        // The hintedFor check comes first, so repeats return before the config is touched.
        if (host == null || host.equals(hintedFor)) {
            return;
        }

        WaveMotesConfig cfg = WaveMotesConfig.get();
        if (cfg.promptedServers.contains(host)) {
            return;
        }
        // The host is recorded and saved before show runs, so it counts as prompted even if show
        // returns early.
        hintedFor = host;
        cfg.promptedServers.add(host);
        cfg.save();
        show(host);
    }

    private static void show(String host) {
        class_310 mc = class_310.method_1551();
        // Nothing is shown while the client or its field_1705 is missing.
        if (mc == null || mc.field_1705 == null) {
            return;
        }

        class_2561 action = class_2561.method_43471("wavechat.scope.turn_on").method_27696(class_2583.field_24360
                .method_10977(class_124.field_1075)
                .method_30938(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, "/wc here")));
        mc.field_1705.method_1743().method_1812(
                class_2561.method_43469("wavechat.scope.offer", host, action)
                        .method_27692(class_124.field_1080));
    }
}
