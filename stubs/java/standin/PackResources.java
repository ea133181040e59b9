// Stand-in tool: the ResourceManager (class_3300) the client stand-in hands out. Looks a resource up in the enabled packs
// (the last pack wins, as the top of the pack list), then in assets/ on the class path (the mod's and the game's assets).
// reload(packManager) is the resource reload of MinecraftClient.reloadResources, translations and fonts (FontSheets).
package standin;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2477;
import net.minecraft.class_2960;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_7367;

public final class PackResources implements class_3300 {
	private volatile List<class_3262> packs = List.of();

	/** Closes the packs in use and opens these profiles' packs instead (bottom first). */
	public synchronized void setProfiles(List<class_3288> profiles) {
		for (class_3262 pack : packs) pack.close();
		List<class_3262> opened = new ArrayList<>();
		for (class_3288 profile : profiles) opened.add(profile.method_14458());
		packs = List.copyOf(opened);
	}

	/** A resource reload: rescans the pack manager, opens its enabled packs and reloads the translations and fonts. */
	public void reload(class_3283 packManager) {
		packManager.method_14445();
		setProfiles(List.copyOf(packManager.method_14444()));
		class_2477.reload();
		FontSheets.reload(this);
	}

	/** The packs in use, bottom first. */
	public List<class_3262> packs() {
		return packs;
	}

	@Override
	public Optional<class_3298> method_14486(class_2960 id) {
		List<class_3262> current = packs;
		for (int i = current.size() - 1; i >= 0; i--) {
			class_7367<InputStream> supplier = current.get(i).method_14405(class_3264.field_14188, id);
			if (supplier != null) return Optional.of(new class_3298(current.get(i), supplier));
		}
		URL url = ClasspathAssets.find(id.method_12836(), id.method_12832());
		return url == null ? Optional.empty() : Optional.of(new class_3298(null, url::openStream));
	}
}
