// Stand-in for Minecraft's MinecraftServer: one server thread that runs every task and event, the players online, the
// command dispatcher, and the hooks the launcher drives (start, stop, join, respawn, leave, commands, chat).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageDecoratorEvent;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_5250;
import net.minecraft.class_7157;
import net.minecraft.class_7471;

public class MinecraftServer implements Executor {
	private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

	private final Path runDirectory;
	private final List<class_3222> players = new CopyOnWriteArrayList<>();
	private final class_3324 playerManager = new class_3324(players);
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
	private final ExecutorService tasks;
	private volatile Thread serverThread;

	public MinecraftServer(Path runDirectory) {
		this.runDirectory = runDirectory;
		this.tasks = Executors.newSingleThreadExecutor(task -> {
			Thread thread = new Thread(task, "Server thread");
			thread.setDaemon(true);
			serverThread = thread;
			return thread;
		});
	}

	/** getRunDirectory. */
	public Path method_27050() {
		return runDirectory;
	}

	/** getPlayerManager. */
	public class_3324 method_3760() {
		return playerManager;
	}

	/** Queues the task on the server thread; a failing task is logged. Dropped once the server has stopped. */
	@Override
	public void execute(Runnable task) {
		try {
			tasks.execute(() -> {
				try {
					task.run();
				} catch (RuntimeException | Error e) {
					LOGGER.error("Error executing task on Server", e);
				}
			});
		} catch (RejectedExecutionException stopped) {
			LOGGER.debug("Server stopped; task dropped");
		}
	}

	/** Fires SERVER_STARTING, registers the commands (dedicated environment), then fires SERVER_STARTED. */
	public void standinStart() {
		onThread(() -> {
			ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
			CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
			}, class_2170.class_5364.field_25421);
			ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
			return null;
		});
	}

	/** Fires SERVER_STOPPING, disconnects everyone, fires SERVER_STOPPED, and ends the server thread. */
	public void standinStop() {
		onThread(() -> {
			ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
			for (class_3222 player : players) {
				standinLeave(player);
			}
			ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
			return null;
		});
		tasks.shutdown();
	}

	/** A player logs in: INIT, added to the player list, JOIN. A player already online with that UUID is dropped first. */
	public class_3222 standinJoin(String name, UUID uuid) {
		return onThread(() -> {
			class_3222 previous = playerManager.method_14602(uuid);
			if (previous != null) {
				standinLeave(previous);
			}
			class_3222 player = new class_3222(this, new GameProfile(uuid, name));
			class_3244 handler = player.field_13987;
			ServerPlayConnectionEvents.INIT.invoker().onPlayInit(handler, this);
			players.add(player);
			ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, payload -> ServerPlayNetworking.send(handler.field_14140, payload), this);
			return player;
		});
	}

	/** The player respawns as a new object on the same connection; AFTER_RESPAWN is fired. */
	public class_3222 standinRespawn(class_3222 old) {
		return onThread(() -> {
			class_3222 fresh = new class_3222(this, old.method_7334());
			fresh.field_13987 = old.field_13987;
			fresh.field_13987.field_14140 = fresh;
			players.replaceAll(p -> p == old ? fresh : p);
			ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, false);
			return fresh;
		});
	}

	/** The player leaves: DISCONNECT, removed from the list, and the in-process client is dropped if it was this player. */
	public void standinLeave(class_3222 player) {
		onThread(() -> {
			if (players.contains(player)) {
				ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
				players.remove(player);
				standin.Net.dropped(player.field_13987);
			}
			return null;
		});
	}

	/** Runs a command line typed by the player (a leading '/' is dropped). Errors reach the player in red. */
	public int standinCommand(class_3222 player, String line) {
		return onThread(() -> {
			class_2168 source = player.method_5671();
			String command = line.startsWith("/") ? line.substring(1) : line;
			try {
				return dispatcher.execute(dispatcher.parse(command, source));
			} catch (CommandSyntaxException e) {
				source.method_9213(e.getRawMessage() instanceof class_2561 text ? text : class_2561.method_43470(e.getRawMessage().getString()));
				if (e.getInput() != null && e.getCursor() >= 0) {
					source.method_9213(errorContext(e.getInput(), e.getCursor()));
				}
			} catch (RuntimeException e) {
				LOGGER.error("Command exception: /{}", command, e);
				source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
			}
			return 0;
		});
	}

	/** The last ten characters before the error, the rest in red, and "<--[HERE]". */
	private static class_2561 errorContext(String input, int cursor) {
		int at = Math.min(input.length(), cursor);
		class_5250 context = class_2561.method_43473().method_27692(class_124.field_1080);
		if (at > 10) {
			context.method_27693("...");
		}
		context.method_27693(input.substring(Math.max(0, at - 10), at));
		if (at < input.length()) {
			context.method_10852(class_2561.method_43470(input.substring(at)).method_27692(class_124.field_1061));
		}
		return context.method_10852(class_2561.method_43470("<--[HERE]").method_27692(class_124.field_1061));
	}

	/**
	 * A chat message typed by the player: decorated (ServerMessageDecoratorEvent), CHAT_MESSAGE fired, then
	 * "<name> decorated text" sent to every player.
	 */
	public void standinChat(class_3222 player, String text) {
		onThread(() -> {
			class_2561 decorated = ServerMessageDecoratorEvent.EVENT.invoker().method_44125(player, class_2561.method_43470(text));
			ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(new class_7471(player.method_5667(), text), player,
					new class_2556.class_7602(player.method_5476()));
			class_2561 line = class_2561.method_43470("<" + player.method_7334().getName() + "> ").method_10852(decorated);
			for (class_3222 online : players) {
				online.method_43496(line);
			}
			return null;
		});
	}

	/**
	 * Completions the server offers for a partial command typed by the player (the text up to the cursor; a leading '/'
	 * is skipped, ranges count it).
	 */
	public CompletableFuture<Suggestions> standinSuggest(class_3222 player, String partialCommand) {
		CompletableFuture<Suggestions> result = new CompletableFuture<>();
		if (tasks.isShutdown()) {
			return Suggestions.empty();
		}
		execute(() -> {
			StringReader reader = new StringReader(partialCommand);
			if (reader.canRead() && reader.peek() == '/') {
				reader.skip();
			}
			dispatcher.getCompletionSuggestions(dispatcher.parse(reader, player.method_5671()))
					.whenComplete((suggestions, error) -> result.complete(error == null ? suggestions : Suggestions.empty().join()));
		});
		return result;
	}

	/** Runs the work on the server thread (directly when already on it) and waits for it. */
	private <T> T onThread(Callable<T> work) {
		try {
			if (Thread.currentThread() == serverThread) {
				return work.call();
			}
			return tasks.submit(work).get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException runtime) {
				throw runtime;
			}
			if (cause instanceof Error error) {
				throw error;
			}
			throw new IllegalStateException(cause);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while waiting for the server thread", e);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
