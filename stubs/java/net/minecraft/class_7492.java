// Stand-in for Minecraft's MessageDecorator (intermediary class_7492): rewrites a chat message's content before it is sent.
package net.minecraft;

@FunctionalInterface
public interface class_7492 {
	/** decorate: sender is null for messages not sent by a player. */
	class_2561 method_44125(class_3222 sender, class_2561 message);
}
