// Stand-in for Minecraft's ResourceManager (intermediary class_3300): finds a resource by id across the loaded packs.
// standin.PackResources is the implementation the client stand-in hands out.
package net.minecraft;

import java.util.Optional;

public interface class_3300 {
	/** getResource. */
	Optional<class_3298> method_14486(class_2960 id);
}
