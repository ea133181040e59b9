// Stand-in for Minecraft's WeightedSoundSet (intermediary class_1146): the sounds of one event, picked by weight.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1146 {
	private final class_2960 id;
	private final List<class_1111> sounds = new ArrayList<>();

	public class_1146(class_2960 id) {
		this.id = id;
	}

	/** add. */
	public void method_4885(class_1111 sound) {
		sounds.add(sound);
	}

	/** getWeight. */
	public int method_4883() {
		int total = 0;
		for (class_1111 sound : sounds) total += sound.method_4779();
		return total;
	}

	/** getSound(Random): a weighted pick; the missing sound when the set is empty. */
	public class_1111 method_4887(class_5819 random) {
		int total = method_4883();
		if (sounds.isEmpty() || total <= 0) return class_1144.field_5592;
		int pick = random.method_43048(total);
		for (class_1111 sound : sounds) {
			pick -= sound.method_4779();
			if (pick < 0) return sound;
		}
		return class_1144.field_5592;
	}

	@Override
	public String toString() {
		return "WeightedSoundSet{" + id + ", " + sounds.size() + " sounds}";
	}
}
