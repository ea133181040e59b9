// Stand-in for Minecraft's CommandRegistryAccess (intermediary class_7157): registry lookups for command arguments
// (none are needed by the commands here).
package net.minecraft;

public interface class_7157 {
}
