// Stand-in for Minecraft's AbstractTexture (intermediary class_1044): a texture with a GL id (a counter here, no GPU).
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1044 implements AutoCloseable {
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
	private static volatile class_1044 bound;

	/** glId: -1 until the texture has one. */
	protected int field_5204 = -1;
	private boolean bilinear;
	private boolean mipmap;

	/** getGlId: gives the texture an id on first use. */
	public int method_4624() {
		if (field_5204 == -1) field_5204 = NEXT_ID.getAndIncrement();
		return field_5204;
	}

	/** setFilter(bilinear, mipmap). */
	public void method_4527(boolean bilinear, boolean mipmap) {
		this.bilinear = bilinear;
		this.mipmap = mipmap;
	}

	/** bindTexture. */
	public void method_23207() {
		method_4624();
		bound = this;
	}

	/** Stand-in: the texture last bound with bindTexture, where uploads land. */
	public static class_1044 standinBound() {
		return bound;
	}

	/** clearGlId: the texture gives up its id. */
	public void method_4528() {
		field_5204 = -1;
	}

	@Override
	public void close() {
	}
}
