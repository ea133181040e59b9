// Stand-in for the network connection between the in-process client and the in-process server: which server player
// the client plays as, and the traffic both ways (payload bytes, chat lines, typed chat and commands, completions).
// Client-bound traffic for a player the client has not connected to yet waits (as in a connection's send buffer)
// until standin.Net.connect; traffic for a player that left, or that has no client (the console's :join), is dropped.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class Net {
	/** At most this many client-bound items wait for a player the client has not connected to. */
	private static final int MAX_WAITING = 512;

	private static class_3244 connection;
	private static final Map<class_3244, List<Runnable>> waiting = new WeakHashMap<>();
	private static final Set<class_3244> left = Collections.newSetFromMap(new WeakHashMap<>());

	private Net() {
	}

	/**
	 * The client connects as this (already joined) server player: on the client thread, the client commands are
	 * registered and ClientPlayConnectionEvents.JOIN fires, then what the server already sent arrives. The client's
	 * player (class_310.field_1724, with its class_634 handler) must be set first.
	 */
	public static synchronized void connect(class_3222 player) {
		class_3244 handler = player.field_13987;
		if (connection != null && connection != handler) {
			throw new IllegalStateException("the client is already connected as " + connection.field_14140.method_7334().getName());
		}
		connection = handler;
		class_310 client = class_310.method_1551();
		client.execute(() -> {
			ClientCommandManager.standinRegister();
			ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.method_1562(), ClientPlayNetworking::send, client);
		});
		List<Runnable> queued = waiting.remove(handler);
		if (queued != null) {
			for (Runnable task : queued) {
				client.execute(whileConnected(handler, task));
			}
		}
	}

	/** The client leaves: the server drops its player (which ends the pairing and fires the client's DISCONNECT). */
	public static void disconnect() {
		class_3244 handler;
		synchronized (Net.class) {
			handler = connection;
		}
		if (handler != null) {
			class_3222 player = handler.field_14140;
			player.field_13995.standinLeave(player);
		}
	}

	public static synchronized boolean connected() {
		return connection != null;
	}

	/** The server player the client plays as, or null. */
	public static synchronized class_3222 player() {
		return connection == null ? null : connection.field_14140;
	}

	/**
	 * A line the client sends (the sink for class_634.standinOutgoing): "/command" runs as a client command when one
	 * knows it, else on the server; anything else is a chat message.
	 */
	public static void send(String line) {
		class_3244 handler;
		synchronized (Net.class) {
			handler = connection;
		}
		boolean command = line.startsWith("/");
		if (command && ClientCommandManager.standinExecute(line.substring(1))) {
			return;
		}
		if (handler == null) {
			System.out.println("[not connected] " + line);
			return;
		}
		MinecraftServer server = handler.field_14140.field_13995;
		server.execute(() -> {
			if (command) {
				server.standinCommand(handler.field_14140, line.substring(1));
			} else {
				server.standinChat(handler.field_14140, line);
			}
		});
	}

	/** Completions for a "/command" text at the cursor: the client commands' and the server's, merged. */
	public static CompletableFuture<Suggestions> suggest(String text, int cursor) {
		List<CompletableFuture<Suggestions>> parts = new ArrayList<>();
		parts.add(ClientCommandManager.standinSuggest(text, cursor));
		class_3222 player = player();
		if (player != null) {
			parts.add(player.field_13995.standinSuggest(player, text.substring(0, cursor)));
		}
		return CompletableFuture.allOf(parts.toArray(new CompletableFuture<?>[0]))
				.thenApply(done -> Suggestions.merge(text, parts.stream().map(CompletableFuture::join).toList()));
	}

	/** A chat line the server sends this player, shown in the client's chat if the client is this player. */
	public static void toClient(class_3244 handler, class_2561 message) {
		clientBound(handler, () -> class_310.method_1551().field_1705.method_1743().method_1812(message));
	}

	/** Payload bytes the server sends this player, decoded and handled on the client thread. */
	public static void toClient(class_3244 handler, class_8710.class_9154<?> type, byte[] bytes) {
		clientBound(handler, () -> ClientPlayNetworking.standinReceive(type, bytes));
	}

	/** Payload bytes the client sends, decoded and handled on the server thread with the current player object. */
	public static void toServer(class_8710.class_9154<?> type, byte[] bytes) {
		class_3244 handler;
		synchronized (Net.class) {
			handler = connection;
		}
		if (handler == null) {
			throw new IllegalStateException("Cannot send packets when not in game!");
		}
		handler.field_14140.field_13995.execute(() -> {
			if (isConnection(handler)) {
				ServerPlayNetworking.standinReceive(handler.field_14140, type, bytes);
			}
		});
	}

	/** The server removed this player: its waiting traffic is dropped, and the client disconnects if it was this player. */
	public static synchronized void dropped(class_3244 handler) {
		waiting.remove(handler);
		left.add(handler);
		if (connection != handler) {
			return;
		}
		connection = null;
		class_310 client = class_310.method_1551();
		client.execute(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.method_1562(), client));
	}

	private static synchronized void clientBound(class_3244 handler, Runnable task) {
		if (handler == connection) {
			class_310.method_1551().execute(whileConnected(handler, task));
		} else if (!left.contains(handler)) {
			List<Runnable> queue = waiting.computeIfAbsent(handler, h -> new ArrayList<>());
			if (queue.size() < MAX_WAITING) {
				queue.add(task);
			}
		}
	}

	private static synchronized boolean isConnection(class_3244 handler) {
		return connection == handler;
	}

	/** Traffic of a connection that ended before the client thread got to it is dropped. */
	private static Runnable whileConnected(class_3244 handler, Runnable task) {
		return () -> {
			if (isConnection(handler)) {
				task.run();
			}
		};
	}
}
