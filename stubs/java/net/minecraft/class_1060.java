// Stand-in for Minecraft's TextureManager (intermediary class_1060): textures registered by id; replacing or destroying
// one closes it. Nothing is drawn here.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
	private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

	/** registerTexture: a different texture registered before under the id is closed. */
	public void method_4616(class_2960 id, class_1044 texture) {
		class_1044 old = textures.put(id, texture);
		if (old != null && old != texture) close(old);
	}

	/** getTexture: the registered texture, or null. */
	public class_1044 method_4619(class_2960 id) {
		return textures.get(id);
	}

	/** destroyTexture. */
	public void method_4615(class_2960 id) {
		class_1044 old = textures.remove(id);
		if (old != null) close(old);
	}

	private static void close(class_1044 texture) {
		texture.method_4528();
		texture.close();
	}
}
