// Stand-in for Minecraft's PositionedSoundInstance (intermediary class_1109): a sound instance at a position.
package net.minecraft;

public class class_1109 implements class_1113 {
	private final class_2960 id;
	private final class_3419 category;
	private final float volume;
	private final float pitch;
	private final boolean repeat;
	private final class_1113.class_1114 attenuation;
	private final boolean relative;

	/**
	 * The random, repeatDelay and x, y, z arguments are dropped here, while Minecraft's instance
	 * keeps its position, repeat delay and random.
	 */
	public class_1109(class_2960 id, class_3419 category, float volume, float pitch, class_5819 random, boolean repeat,
			int repeatDelay, class_1113.class_1114 attenuation, double x, double y, double z, boolean relative) {
		this.id = id;
		this.category = category;
		this.volume = volume;
		this.pitch = pitch;
		this.repeat = repeat;
		this.attenuation = attenuation;
		this.relative = relative;
	}

	/** master(sound, pitch): a UI sound at volume 0.25. */
	public static class_1109 method_47978(class_3414 sound, float pitch) {
		return new class_1109(sound.method_14833(), class_3419.field_15250, 0.25F, pitch, class_1113.method_43221(), false, 0,
				class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
	}

	@Override
	public class_2960 method_4775() {
		return id;
	}

	@Override
	public class_3419 method_4774() {
		return category;
	}

	@Override
	public float method_4781() {
		return volume;
	}

	@Override
	public float method_4782() {
		return pitch;
	}

	@Override
	public String toString() {
		return "PositionedSoundInstance{" + id + ", " + category.method_14840() + ", volume=" + volume + ", pitch=" + pitch
				+ (repeat ? ", repeat" : "") + ", " + attenuation + (relative ? ", relative" : "") + "}";
	}
}
