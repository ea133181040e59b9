// Stand-in for Minecraft's ResourcePackInfo (intermediary class_9224): a pack's id, title and source.
// Component names are readable ones: the mod only calls the constructor.
package net.minecraft;

import java.util.Optional;

public record class_9224(String id, class_2561 title, class_5352 source, Optional<?> knownPackInfo) {
}
