// Stand-in for Minecraft's PacketCodecs (intermediary class_9135): the basic codecs.
package net.minecraft;

public final class class_9135 {
	private class_9135() {
	}

	/** string: UTF-8 with a VarInt length, at most maxLength characters each way. */
	public static class_9139<class_2540, String> method_56364(int maxLength) {
		return new class_9139<>() {
			@Override
			public String decode(class_2540 buf) {
				return buf.method_10800(maxLength);
			}

			@Override
			public void encode(class_2540 buf, String value) {
				buf.method_10788(value, maxLength);
			}
		};
	}
}
