// Stand-in for Fabric API's PayloadTypeRegistry: the payload types (and codecs) each direction of the play phase knows.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry {
	private static final PayloadTypeRegistry PLAY_S2C = new PayloadTypeRegistry("server to client");
	private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry("client to server");

	private final String direction;
	private final Map<class_8710.class_9154<?>, class_9139<class_9129, class_8710>> codecs = new ConcurrentHashMap<>();

	private PayloadTypeRegistry(String direction) {
		this.direction = direction;
	}

	public static PayloadTypeRegistry playS2C() {
		return PLAY_S2C;
	}

	public static PayloadTypeRegistry playC2S() {
		return PLAY_C2S;
	}

	@SuppressWarnings("unchecked")
	public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
		if (codecs.putIfAbsent(id, (class_9139<class_9129, class_8710>) (class_9139<?, ?>) codec) != null) {
			throw new IllegalArgumentException("Packet type " + id.id() + " is already registered (" + direction + ")!");
		}
	}

	/** Stand-in helper: whether this type is registered for this direction. */
	public boolean standinHas(class_8710.class_9154<?> id) {
		return codecs.containsKey(id);
	}

	/** Stand-in helper: the payload written with its registered codec, as the bytes that cross the connection. */
	public byte[] standinEncode(class_8710 payload) {
		class_9129 buf = new class_9129();
		codec(payload.method_56479()).encode(buf, payload);
		return buf.standinBytes();
	}

	/** Stand-in helper: the payload read back from its bytes; all of them must be used. */
	public class_8710 standinDecode(class_8710.class_9154<?> id, byte[] bytes) {
		class_9129 buf = new class_9129(bytes);
		class_8710 payload = codec(id).decode(buf);
		if (buf.standinReadable() > 0) {
			throw new IllegalStateException("Payload " + id.id() + " was larger than expected, found " + buf.standinReadable() + " bytes extra");
		}
		return payload;
	}

	private class_9139<class_9129, class_8710> codec(class_8710.class_9154<?> id) {
		class_9139<class_9129, class_8710> codec = codecs.get(id);
		if (codec == null) {
			throw new IllegalArgumentException("Payload type " + id.id() + " is not registered " + direction);
		}
		return codec;
	}
}
