// Stand-in for Minecraft's Sound (intermediary class_1111): one sound file of a sound event, with volume, pitch and weight.
package net.minecraft;

public class class_1111 {
	private final class_2960 id;
	private final class_6017 volume;
	private final class_6017 pitch;
	private final int weight;
	private final boolean stream;

	public class_1111(class_2960 id, float volume, float pitch, int weight, boolean stream) {
		this.id = id;
		this.volume = random -> volume;
		this.pitch = random -> pitch;
		this.weight = weight;
		this.stream = stream;
	}

	/** getIdentifier. */
	public class_2960 method_4767() {
		return id;
	}

	/** getLocation: the .ogg file, &lt;ns&gt;:sounds/&lt;path&gt;.ogg. */
	public class_2960 method_4766() {
		return class_2960.method_60655(id.method_12836(), "sounds/" + id.method_12832() + ".ogg");
	}

	/** getVolume. */
	public class_6017 method_4771() {
		return volume;
	}

	/** getPitch. */
	public class_6017 method_4772() {
		return pitch;
	}

	/** getWeight. */
	public int method_4779() {
		return weight;
	}

	/** isStreamed. */
	public boolean method_4769() {
		return stream;
	}
}
