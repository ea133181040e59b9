// Stand-in for Minecraft's ChatHudLine (intermediary class_303): one received chat message, and its wrapped visible rows.
package net.minecraft;

public record class_303(int comp_892, class_2561 comp_893, class_7469 comp_915, class_7591 comp_894) {
	// Stand-in for ChatHudLine.Visible (intermediary class_303$class_7590): one wrapped row as the chat HUD draws it.
	public record class_7590(int comp_895, class_5481 comp_896, class_7591 comp_897, boolean comp_898) {
	}
}
