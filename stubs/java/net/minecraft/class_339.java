// Stand-in for Minecraft's ClickableWidget (intermediary class_339): a widget with position, size, label, tooltip,
// active/visible flags and focus; a left click inside it calls onClick.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_6379 {
	protected int field_22758;
	protected int field_22759;
	private int x;
	private int y;
	private class_2561 message;
	protected boolean field_22762;
	public boolean field_22763 = true;
	public boolean field_22764 = true;
	private boolean focused;
	private class_7919 tooltip;

	public class_339(int x, int y, int width, int height, class_2561 message) {
		this.x = x;
		this.y = y;
		this.field_22758 = width;
		this.field_22759 = height;
		this.message = message;
	}

	@Override
	public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		if (!field_22764) return;
		field_22762 = mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
		method_48579(context, mouseX, mouseY, delta);
		class_437 screen = class_310.method_1551().field_1755;
		// The tooltip shows here only while the mouse is over the widget; the game also shows it
		// for a widget focused by keyboard navigation.
		if (tooltip != null && field_22762 && screen != null) screen.method_47415(tooltip.standinText());
	}

	/** renderWidget. */
	protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

	/** drawScrollableText: the label centred between left and right, or from left when it is too wide. */
	public static void method_52718(class_332 context, class_327 textRenderer, class_2561 text, int left, int top,
			int right, int bottom, int color) {
		int width = textRenderer.method_27525(text);
		int y = (top + bottom - textRenderer.field_2000) / 2 + 1;
		// The game scrolls a label that is too wide back and forth and clips it to the box; this
		// stub draws it from the left edge, unclipped and unmoving.
		int x = width > right - left ? left : (left + right - width) / 2;
		context.method_51439(textRenderer, text, x, y, color, true);
	}

	protected void method_49604(class_332 context, class_327 textRenderer, int xMargin, int color) {
		method_52718(context, textRenderer, message, x + xMargin, y, x + field_22758 - xMargin, y + field_22759, color);
	}

	public class_2561 method_25369() {
		return message;
	}

	public void method_25355(class_2561 message) {
		this.message = message;
	}

	public void method_47400(class_7919 tooltip) {
		this.tooltip = tooltip;
	}

	public int method_46426() {
		return x;
	}

	public int method_46427() {
		return y;
	}

	public void method_46421(int x) {
		this.x = x;
	}

	public int method_25368() {
		return field_22758;
	}

	public int method_25364() {
		return field_22759;
	}

	public void method_25358(int width) {
		this.field_22758 = width;
	}

	/** onClick. */
	public void method_25348(double mouseX, double mouseY) {
	}

	/** onRelease. */
	public void method_25357(double mouseX, double mouseY) {
	}

	/** onDrag. */
	protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
	}

	protected boolean method_25361(double mouseX, double mouseY) {
		return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		if (button != 0 || !method_25361(mouseX, mouseY)) return false;
		// No click sound plays here; the game plays the button click sound just before onClick.
		method_25348(mouseX, mouseY);
		return true;
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		if (button != 0) return false;
		method_25357(mouseX, mouseY);
		return true;
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		if (button != 0) return false;
		method_25349(mouseX, mouseY, deltaX, deltaY);
		return true;
	}

	@Override
	public boolean method_25405(double mouseX, double mouseY) {
		return method_25361(mouseX, mouseY);
	}

	@Override
	public void method_25365(boolean focused) {
		this.focused = focused;
	}

	@Override
	public boolean method_25370() {
		return focused;
	}

	/** Stand-in helper for Screen.standinDescribe: one line naming this widget. */
	String standinLine() {
		String kind = switch (getClass().getSimpleName()) {
			case "class_4185" -> "Button";
			case "class_5676" -> "CyclingButton";
			case "class_342" -> "TextField";
			case "class_357" -> "Slider";
			case "class_7529" -> "EditBox";
			default -> getClass().getSimpleName();
		};
		return kind + " \"" + (message == null ? "" : message.getString()) + "\" at " + x + ',' + y
				+ ' ' + field_22758 + 'x' + field_22759 + (field_22763 ? "" : " inactive") + (field_22764 ? "" : " hidden");
	}
}
