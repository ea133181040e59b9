// Stand-in for Minecraft's Resource (intermediary class_3298): one resource file of a pack, opened on demand.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public class class_3298 {
	private final class_3262 pack; // null for a class path resource
	private final class_7367<InputStream> inputSupplier;

	public class_3298(class_3262 pack, class_7367<InputStream> inputSupplier) {
		this.pack = pack;
		this.inputSupplier = inputSupplier;
	}

	/** getInputStream. */
	public InputStream method_14482() throws IOException {
		return inputSupplier.get();
	}
}
