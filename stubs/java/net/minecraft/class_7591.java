// Stand-in for Minecraft's MessageIndicator (intermediary class_7591): the coloured strip (and optional icon) beside a chat line.
package net.minecraft;

public record class_7591(int comp_899, class_7592 comp_900) {
	// Stand-in for MessageIndicator.Icon (intermediary class_7591$class_7592): the small icon drawn beside a hovered line.
	public enum class_7592 {
		field_39762(8, 8);

		public final int field_39766;
		public final int field_39767;

		class_7592(int width, int height) {
			this.field_39766 = width;
			this.field_39767 = height;
		}

		public void method_44712(class_332 context, int x, int y) {
			// The real icon is a sprite; a framed square of the same size stands in for it.
			context.method_25294(x, y, x + field_39766, y + field_39767, 0xFF888888);
			context.method_25294(x + 1, y + 1, x + field_39766 - 1, y + field_39767 - 1, 0xFF222222);
		}
	}
}
