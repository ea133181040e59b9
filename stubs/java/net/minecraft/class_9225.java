// Stand-in for Minecraft's ResourcePackPosition (intermediary class_9225): where a pack goes in the list.
// Component names are readable ones: the mod only calls the constructor.
package net.minecraft;

public record class_9225(boolean required, class_3288.class_3289 defaultPosition, boolean fixedPosition) {
}
