// Stand-in for Fabric API's ClientCommandManager: builders for client command trees, and the dispatcher that runs a
// typed "/command" on the client before it would go to the server.
package net.fabricmc.fabric.api.client.command.v2;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_7157;

public final class ClientCommandManager {
	private static final Logger LOGGER = LoggerFactory.getLogger("fabric-command-api-v2");
	private static volatile CommandDispatcher<FabricClientCommandSource> activeDispatcher;

	private ClientCommandManager() {
	}

	/** The dispatcher of the current connection; null before the first join. */
	public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
		return activeDispatcher;
	}

	public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
		return RequiredArgumentBuilder.argument(name, type);
	}

	/** Stand-in helper, run on join as Fabric does: a fresh dispatcher filled by ClientCommandRegistrationCallback. */
	public static void standinRegister() {
		CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
		ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
		});
		activeDispatcher = dispatcher;
	}

	/**
	 * Stand-in helper, on the client thread: runs a command (without its '/') if it is a client command. False when no
	 * client command knows it, so it goes to the server; errors of a client command are shown in red.
	 */
	public static boolean standinExecute(String command) {
		CommandDispatcher<FabricClientCommandSource> dispatcher = activeDispatcher;
		if (dispatcher == null) {
			return false;
		}
		Source source = new Source(class_310.method_1551());
		try {
			dispatcher.execute(command, source);
			return true;
		} catch (CommandSyntaxException e) {
			if (e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
					|| e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()) {
				return false;
			}
			class_2561 message = e.getRawMessage() instanceof class_2561 text ? text : class_2561.method_43470(e.getRawMessage().getString());
			source.sendError(e.getContext() == null ? message
					: class_2561.method_43470(message.getString() + " at position " + e.getCursor() + ": " + e.getContext()));
			return true;
		} catch (RuntimeException e) {
			LOGGER.warn("Error while executing client-sided command", e);
			source.sendError(class_2561.method_43470(String.valueOf(e.getMessage())));
			return true;
		}
	}

	/** Stand-in helper: completions of the client commands for a "/command" text at the cursor. */
	public static CompletableFuture<Suggestions> standinSuggest(String text, int cursor) {
		CommandDispatcher<FabricClientCommandSource> dispatcher = activeDispatcher;
		if (dispatcher == null) {
			return Suggestions.empty();
		}
		StringReader reader = new StringReader(text);
		if (reader.canRead() && reader.peek() == '/') {
			reader.skip();
		}
		ParseResults<FabricClientCommandSource> parse = dispatcher.parse(reader, new Source(class_310.method_1551()));
		return dispatcher.getCompletionSuggestions(parse, cursor);
	}

	private record Source(class_310 getClient) implements FabricClientCommandSource {
		@Override
		public void sendFeedback(class_2561 message) {
			getClient.field_1705.method_1743().method_1812(message);
		}

		@Override
		public void sendError(class_2561 message) {
			sendFeedback(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
		}

		@Override
		public class_746 getPlayer() {
			return getClient.field_1724;
		}
	}
}
