// Stand-in for Minecraft's ResourcePackManager (intermediary class_3283): asks its providers for pack profiles and keeps
// them enabled (every scanned profile, TOP ones above BOTTOM ones).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_3283 {
	/** providers: an unmodifiable set, as in the game. */
	private Set<class_3285> field_14227;
	private List<class_3288> enabled = List.of();

	public class_3283(class_3285... providers) {
		this.field_14227 = Set.of(providers);
	}

	/** scanPacks: asks every provider again; the profiles found become the enabled ones. */
	public void method_14445() {
		Map<String, class_3288> found = new LinkedHashMap<>();
		for (class_3285 provider : field_14227) {
			provider.method_14453(profile -> found.putIfAbsent(profile.method_14463(), profile));
		}
		List<class_3288> bottom = new ArrayList<>();
		List<class_3288> top = new ArrayList<>();
		for (class_3288 profile : found.values()) {
			(profile.method_56927().defaultPosition() == class_3288.class_3289.field_14280 ? top : bottom).add(profile);
		}
		bottom.addAll(top);
		enabled = List.copyOf(bottom);
	}

	/** getEnabledProfiles: bottom first. */
	public Collection<class_3288> method_14444() {
		return enabled;
	}
}
