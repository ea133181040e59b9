// Stand-in for Minecraft's MessageSignatureData (intermediary class_7469): the signature bytes of a signed chat message.
package net.minecraft;

import java.util.Arrays;

public final class class_7469 {
	private final byte[] data;

	public class_7469(byte[] data) {
		this.data = data.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof class_7469 other && Arrays.equals(data, other.data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}
}
