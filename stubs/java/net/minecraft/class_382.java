// Stand-in for Minecraft's GlyphRenderer (intermediary class_382): where a baked glyph sits in its sheet, as a pixel rect
// (the game keeps it as UVs). Nothing draws it here.
package net.minecraft;

public record class_382(class_380 sheet, int x, int y, int width, int height) {
}
