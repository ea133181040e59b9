// Stand-in for Minecraft's InventoryScreen (intermediary class_490): the player's inventory panel; Esc closes it.
package net.minecraft;

public class class_490 extends class_437 {
	public class_490(class_1657 player) {
		super(class_2561.method_43471("container.crafting"));
	}

	// The real class inherits keyPressed from HandledScreen; it is declared here so the mod's InventoryScreenMixin,
	// which injects into class_490's own method_25404, has a method to inject into.
	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		int left = (field_22789 - 176) / 2;
		int top = (field_22790 - 166) / 2;
		context.method_25294(left, top, left + 176, top + 166, 0xFFC6C6C6);
		context.method_51439(field_22793, field_22785, left + 97, top + 6, 0xFF404040, false);
	}
}
