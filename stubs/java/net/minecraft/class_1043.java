// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): a texture made from a NativeImage it owns.
package net.minecraft;

public class class_1043 extends class_1044 {
	private class_1011 image;

	public class_1043(class_1011 image) {
		this.image = image;
		method_4624();
		method_4524();
	}

	/** upload: sends the image to the texture (nothing to send to here). */
	public void method_4524() {
		if (image != null) {
			method_23207();
			image.method_4312(0, 0, 0, 0, 0, image.method_4307(), image.method_4323(), false, false);
		}
	}

	/** getImage. */
	public class_1011 method_4525() {
		return image;
	}

	/** setImage: closes the image held before. */
	public void method_4526(class_1011 image) {
		if (this.image != null) this.image.close();
		this.image = image;
	}

	@Override
	public void close() {
		if (image != null) {
			image.close();
			image = null;
		}
		method_4528();
	}
}
