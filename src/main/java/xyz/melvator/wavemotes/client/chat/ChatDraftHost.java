/*
 * Client-only hook with one method that hands a ReplyBar to the implementing object to restore.
 */
package xyz.melvator.wavemotes.client.chat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import xyz.melvator.wavemotes.client.reply.ReplyBar;

@Environment(EnvType.CLIENT)
public interface ChatDraftHost {
    void wavechat$restoreReply(ReplyBar reply);
}
