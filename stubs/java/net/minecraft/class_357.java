// Stand-in for Minecraft's SliderWidget (intermediary class_357): a value from 0 to 1 set by clicking or dragging along
// the slider, or with the arrow keys; each change calls applyValue and updateMessage.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public abstract class class_357 extends class_339 {
	protected double field_22753;

	public class_357(int x, int y, int width, int height, class_2561 text, double value) {
		super(x, y, width, height, text);
		this.field_22753 = value;
	}

	/** updateMessage. */
	protected abstract void method_25346();

	/** applyValue. */
	protected abstract void method_25344();

	private void setValue(double value) {
		double old = field_22753;
		field_22753 = Math.max(0.0, Math.min(1.0, value));
		if (old != field_22753) method_25344();
		method_25346();
	}

	private void setValueFromMouse(double mouseX) {
		setValue((mouseX - (method_46426() + 4)) / (method_25368() - 8));
	}

	/**
	 * No sound plays when the slider is released, unlike the game, which plays the button click
	 * sound on release.
	 */
	@Override
	public void method_25348(double mouseX, double mouseY) {
		setValueFromMouse(mouseX);
	}

	@Override
	protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
		setValueFromMouse(mouseX);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (keyCode != GLFW.GLFW_KEY_LEFT && keyCode != GLFW.GLFW_KEY_RIGHT) return false;
		setValue(field_22753 + (keyCode == GLFW.GLFW_KEY_LEFT ? -1.0F : 1.0F) / (method_25368() - 8));
		return true;
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(), 0xFF404040);
		int knob = method_46426() + (int) (field_22753 * (method_25368() - 8));
		context.method_25294(knob, method_46427(), knob + 8, method_46427() + method_25364(), 0xFFC0C0C0);
		method_49604(context, class_310.method_1551().field_1772, 2, field_22763 ? 0xFFFFFF : 0xA0A0A0);
	}
}
