// Stand-in for Minecraft's GameMenuScreen (intermediary class_433): the pause menu, with "Back to Game".
package net.minecraft;

public class class_433 extends class_437 {
	private final boolean showMenu;

	public class_433(boolean showMenu) {
		super(class_2561.method_43471(showMenu ? "menu.game" : "menu.paused"));
		this.showMenu = showMenu;
	}

	@Override
	protected void method_25426() {
		if (!showMenu) return;
		// Only the Back to Game button is added here; the game's pause menu also has options and
		// quit buttons.
		method_37063(class_4185.method_46430(class_2561.method_43471("menu.returnToGame"), button -> field_22787.method_1507(null))
				.method_46434(field_22789 / 2 - 102, field_22790 / 4 + 24 - 16, 204, 20).method_46431());
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		if (showMenu) context.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFF);
	}
}
