// Stand-in for Minecraft's Selectable (intermediary class_6379): marks an element that narration and Tab can select.
package net.minecraft;

public interface class_6379 {
}
