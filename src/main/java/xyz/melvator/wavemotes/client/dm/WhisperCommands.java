package xyz.melvator.wavemotes.client.dm;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import xyz.melvator.wavemotes.client.EmoteCatalog;

/**
 * Private messages in the chat: how a message is echoed there, and {@code /wr <message>}, which
 * answers whoever the player last exchanged private messages with.
 */
@Environment(EnvType.CLIENT)
public final class WhisperCommands {
    private WhisperCommands() {}

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("wr")
                .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                        .executes(ctx -> reply(ctx.getSource(), StringArgumentType.getString(ctx, "message")))));
    }

    private static int reply(FabricClientCommandSource source, String message) {
        DirectMessages.Partner partner = DirectMessages.lastPartner();
        if (partner == null) {
            source.sendFeedback(class_2561.method_43471("wavechat.dm.no_partner"));
            return 0;
        }
        // A blank message is refused before anything is sent, and the status would not say why.
        if (message.isBlank()) {
            source.sendError(class_2561.method_43471("wavechat.dm.nothing_to_send"));
            return 0;
        }
        // The sent message comes back through DirectMessages and is echoed by displayed().
        DirectMessages.send(partner.uuid(), partner.name(), EmoteCatalog.expandChatShortcodes(message))
                .thenAccept(ok -> {
                    if (ok) return;
                    class_310 mc = class_310.method_1551();
                    mc.execute(() -> mc.field_1705.method_1743().method_1812(
                            DirectMessages.status().method_27661().method_27692(class_124.field_1061)));
                });
        return 1;
    }

    /**
     * A private message as a grey italic chat line. Its root insertion {@code wc:private:<id>}
     * marks it as private, so the chat leaves it undecorated and a reply to it stays private.
     */
    public static class_2561 displayed(DirectMessages.Message message, String self) {
        boolean outgoing = message.senderUuid().equals(self);
        return class_2561.method_43469(outgoing ? "wavechat.dm.whisper_to" : "wavechat.dm.whisper_from",
                        outgoing ? message.recipientName() : message.senderName(), message.body())
                .method_27694(style -> style.method_10975("wc:private:" + message.id())
                        .method_10977(class_124.field_1080).method_10978(true));
    }
}
