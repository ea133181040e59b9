// Stand-in for Minecraft's PressableWidget (intermediary class_4264): a widget pressed by a click, Enter or Space.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public abstract class class_4264 extends class_339 {
	public class_4264(int x, int y, int width, int height, class_2561 message) {
		super(x, y, width, height, message);
	}

	/** onPress. */
	public abstract void method_25306();

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		// Flat fills stand in for the game's textured button sprites.
		context.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(),
				field_22763 ? (field_22762 ? 0xFF8080A0 : 0xFF606060) : 0xFF303030);
		method_48589(context, class_310.method_1551().field_1772, field_22763 ? 0xFFFFFF : 0xA0A0A0);
	}

	/** drawMessage. */
	public void method_48589(class_332 context, class_327 textRenderer, int color) {
		method_49604(context, textRenderer, 2, color);
	}

	@Override
	public void method_25348(double mouseX, double mouseY) {
		method_25306();
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (!field_22763 || !field_22764) return false;
		if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
			// No click sound plays here; the game's widget plays one before pressing.
			method_25306();
			return true;
		}
		return false;
	}
}
