/*
 * Gives other code direct access to private members of class_338. Accessors read or write fields
 * by name, and invokers call private methods.
 */
package xyz.melvator.wavemotes.client.mixin;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_303;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to the chat component's private message lists, scroll state and hit-testing. */
@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public interface ChatComponentAccessor {
    @Accessor("field_2061") List<class_303> wavemotes$allMessages();
    @Accessor("field_2064") List<class_303.class_7590> wavemotes$trimmedMessages();
    /**
     * Reads the same field that the next setter writes.
     */
    @Accessor("field_2066") int wavemotes$scrollbarPos();
    @Accessor("field_2066") void wavemotes$setScrollbarPos(int value);
    @Accessor("field_2067") void wavemotes$setNewMessageSinceScroll(boolean value);
    /**
     * Each invoker calls the named private method directly with the arguments given.
     */
    @Invoker("method_44722") double wavemotes$screenToChatX(double screenX);
    @Invoker("method_44724") double wavemotes$screenToChatY(double screenY);
    @Invoker("method_44725") int wavemotes$getMessageLineIndexAt(double chatX, double chatY);
    @Invoker("method_44752") int wavemotes$getLineHeight();
    /**
     * Calls method_44813. What that method does is not shown here.
     */
    @Invoker("method_44813") void wavemotes$refreshTrimmedMessages();
}
