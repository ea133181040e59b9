// Stand-in for Fabric API's ClientPlayNetworking: client-side payload receivers and sending to the server
// (through standin.Net, the in-process connection).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
	private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

	private ClientPlayNetworking() {
	}

	/** False when a receiver for this type is already registered. */
	public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
		if (!PayloadTypeRegistry.playS2C().standinHas(type)) {
			throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for server to client");
		}
		return RECEIVERS.putIfAbsent(type, handler) == null;
	}

	/** Whether the connected server takes this payload type: it registered a receiver for it. */
	public static boolean canSend(class_8710.class_9154<?> type) {
		return standin.Net.connected() && ServerPlayNetworking.standinReceives(type);
	}

	public static void send(class_8710 payload) {
		if (!standin.Net.connected()) {
			throw new IllegalStateException("Cannot send packets when not in game!");
		}
		standin.Net.toServer(payload.method_56479(), PayloadTypeRegistry.playC2S().standinEncode(payload));
	}

	/** Stand-in helper: whether a client receiver exists for this type. */
	public static boolean standinReceives(class_8710.class_9154<?> type) {
		return RECEIVERS.containsKey(type);
	}

	/** Stand-in helper, on the client thread: a payload from the server, decoded and given to its receiver. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void standinReceive(class_8710.class_9154<?> type, byte[] bytes) {
		PlayPayloadHandler handler = RECEIVERS.get(type);
		if (handler != null) {
			handler.receive(PayloadTypeRegistry.playS2C().standinDecode(type, bytes), new Received(class_310.method_1551()));
		}
	}

	public interface Context {
		class_310 client();

		class_746 player();

		PacketSender responseSender();
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends class_8710> {
		void receive(T payload, Context context);
	}

	private record Received(class_310 client) implements Context {
		@Override
		public class_746 player() {
			return client.field_1724;
		}

		@Override
		public PacketSender responseSender() {
			return ClientPlayNetworking::send;
		}
	}
}
