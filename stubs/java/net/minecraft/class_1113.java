// Stand-in for Minecraft's SoundInstance (intermediary class_1113): a sound to play, with its id, channel, volume and pitch.
package net.minecraft;

public interface class_1113 {
	/** createRandom. */
	static class_5819 method_43221() {
		return class_5819.method_43047();
	}

	/** getId. */
	class_2960 method_4775();

	/** getCategory. */
	class_3419 method_4774();

	/** getVolume. */
	float method_4781();

	/** getPitch. */
	float method_4782();

	/** SoundInstance.AttenuationType. */
	enum class_1114 {
		/** NONE. */
		field_5478,
		/** LINEAR. */
		field_5476
	}
}
