// Stand-in for Fabric API's ServerPlayNetworking: server-side payload receivers and sending to a player's client
// (through standin.Net, the in-process connection).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
	private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

	private ServerPlayNetworking() {
	}

	/** False when a receiver for this type is already registered. */
	public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
		if (!PayloadTypeRegistry.playC2S().standinHas(type)) {
			throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for client to server");
		}
		return RECEIVERS.putIfAbsent(type, handler) == null;
	}

	/** Whether the player's client takes this payload type: it registered a receiver for it. */
	public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
		return ClientPlayNetworking.standinReceives(type);
	}

	public static void send(class_3222 player, class_8710 payload) {
		byte[] bytes = PayloadTypeRegistry.playS2C().standinEncode(payload);
		standin.Net.toClient(player.field_13987, payload.method_56479(), bytes);
	}

	/** Stand-in helper: whether a server receiver exists for this type. */
	public static boolean standinReceives(class_8710.class_9154<?> type) {
		return RECEIVERS.containsKey(type);
	}

	/** Stand-in helper, on the server thread: a payload from the player's client, decoded and given to its receiver. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void standinReceive(class_3222 player, class_8710.class_9154<?> type, byte[] bytes) {
		PlayPayloadHandler handler = RECEIVERS.get(type);
		if (handler != null) {
			handler.receive(PayloadTypeRegistry.playC2S().standinDecode(type, bytes), new Received(player));
		}
	}

	public interface Context {
		MinecraftServer server();

		class_3222 player();

		PacketSender responseSender();
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends class_8710> {
		void receive(T payload, Context context);
	}

	private record Received(class_3222 player) implements Context {
		@Override
		public MinecraftServer server() {
			return player.field_13995;
		}

		@Override
		public PacketSender responseSender() {
			return payload -> send(player, payload);
		}
	}
}
