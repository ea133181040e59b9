// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): a growable byte buffer with VarInts and
// length-prefixed UTF-8 strings, as on the wire.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Backed by a growing byte array, where Minecraft's PacketByteBuf wraps a Netty ByteBuf.
 */
public class class_2540 {
	private byte[] bytes;
	private int readerIndex;
	private int writerIndex;

	public class_2540() {
		this.bytes = new byte[64];
	}

	public class_2540(byte[] content) {
		this.bytes = content.clone();
		this.writerIndex = content.length;
	}

	/** Stand-in helper: the unread bytes, as sent over the connection. */
	public byte[] standinBytes() {
		return Arrays.copyOfRange(bytes, readerIndex, writerIndex);
	}

	/** Stand-in helper: how many bytes are left to read. */
	public int standinReadable() {
		return writerIndex - readerIndex;
	}

	private void standinWriteByte(int b) {
		if (writerIndex == bytes.length) {
			bytes = Arrays.copyOf(bytes, bytes.length * 2);
		}
		bytes[writerIndex++] = (byte) b;
	}

	private byte standinReadByte() {
		if (readerIndex >= writerIndex) {
			throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + 1 exceeds writerIndex(" + writerIndex + ")");
		}
		return bytes[readerIndex++];
	}

	/** writeVarInt. */
	public class_2540 method_10804(int value) {
		while ((value & ~0x7F) != 0) {
			standinWriteByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		standinWriteByte(value);
		return this;
	}

	/** readVarInt. */
	public int method_10816() {
		int value = 0;
		int shift = 0;
		byte b;
		do {
			b = standinReadByte();
			value |= (b & 0x7F) << shift;
			shift += 7;
			if (shift > 35) {
				throw new IllegalStateException("VarInt too big");
			}
		} while ((b & 0x80) != 0);
		return value;
	}

	/** writeString with a maximum length in characters. */
	public class_2540 method_10788(String string, int maxLength) {
		// Oversized strings raise IllegalArgumentException in this stub, where Minecraft raises
		// Netty's EncoderException.
		if (string.length() > maxLength) {
			throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
		}
		byte[] utf8 = string.getBytes(StandardCharsets.UTF_8);
		if (utf8.length > maxLength * 3) {
			throw new IllegalArgumentException("String too big (was " + utf8.length + " bytes encoded, max " + maxLength * 3 + ")");
		}
		method_10804(utf8.length);
		for (byte b : utf8) {
			standinWriteByte(b);
		}
		return this;
	}

	/** readString with a maximum length in characters. */
	public String method_10800(int maxLength) {
		int length = method_10816();
		// These checks throw IllegalStateException or IndexOutOfBoundsException here, where
		// Minecraft throws Netty's DecoderException.
		if (length > maxLength * 3) {
			throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
		}
		if (length < 0) {
			throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
		}
		if (length > standinReadable()) {
			throw new IndexOutOfBoundsException("String of " + length + " bytes exceeds the " + standinReadable() + " readable");
		}
		String string = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
		readerIndex += length;
		if (string.length() > maxLength) {
			throw new IllegalStateException("The received string length is longer than maximum allowed (" + string.length() + " > " + maxLength + ")");
		}
		return string;
	}
}
