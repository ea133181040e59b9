// Stand-in for Minecraft's Screen (intermediary class_437): holds its widgets, draws them, passes input to them, and
// follows style clicks. It fires Fabric's screen init and render events (a Fabric API mixin does that in the game). Plus
// two helpers for the launcher to read and drive a screen as a player would.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

import org.lwjgl.glfw.GLFW;

public abstract class class_437 extends class_362 implements class_4068 {
	protected final class_2561 field_22785;
	protected class_310 field_22787;
	protected class_327 field_22793;
	public int field_22789;
	public int field_22790;
	private final List<class_364> children = new ArrayList<>();
	private final List<class_4068> drawables = new ArrayList<>();
	private final List<class_6379> selectables = new ArrayList<>();
	private class_2561 tooltip;
	private class_332 lastFrame;

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	/** init(client, width, height): what the client calls when this screen is shown or resized. */
	public final void method_25423(class_310 client, int width, int height) {
		this.field_22787 = client;
		this.field_22793 = client.field_1772;
		this.field_22789 = width;
		this.field_22790 = height;
		ScreenEvents.BEFORE_INIT.invoker().beforeInit(client, this, width, height);
		method_37067();
		method_25395(null);
		method_25426();
		ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
	}

	protected void method_25426() {
	}

	protected void method_41843() {
		method_37067();
		method_25395(null);
		method_25426();
	}

	protected void method_37067() {
		children.clear();
		drawables.clear();
		selectables.clear();
	}

	protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
		drawables.add(child);
		return method_25429(child);
	}

	protected <T extends class_364 & class_6379> T method_25429(T child) {
		children.add(child);
		selectables.add(child);
		return child;
	}

	protected void method_37066(class_364 child) {
		if (child instanceof class_4068 drawable) drawables.remove(drawable);
		if (child instanceof class_6379 selectable) selectables.remove(selectable);
		children.remove(child);
		if (method_25399() == child) method_25395(null);
	}

	@Override
	public List<? extends class_364> method_25396() {
		return children;
	}

	protected void method_48265(class_364 element) {
		method_25395(element);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		method_25420(context, mouseX, mouseY, delta);
		for (class_4068 drawable : List.copyOf(drawables)) drawable.method_25394(context, mouseX, mouseY, delta);
	}

	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
	}

	public void method_47415(class_2561 tooltip) {
		this.tooltip = tooltip;
	}

	/** The client's frame: the screen, then the tooltip set during it (Screen.renderWithTooltip). */
	public void method_47413(class_332 context, int mouseX, int mouseY, float delta) {
		tooltip = null;
		method_25394(context, mouseX, mouseY, delta);
		if (tooltip != null) context.method_51438(field_22793, tooltip, mouseX, mouseY);
		ScreenEvents.afterRender(this).invoker().afterRender(this, context, mouseX, mouseY, delta);
		lastFrame = context;
	}

	public void method_25393() {
	}

	public void method_25432() {
	}

	public boolean method_25421() {
		return true;
	}

	public boolean method_25422() {
		return true;
	}

	public void method_25419() {
		field_22787.method_1507(null);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (keyCode == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
			method_25419();
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	/** handleTextClick: what a click on styled text does (insertion with Shift, else its click event). */
	public boolean method_25430(class_2583 style) {
		if (style == null) return false;
		class_2558 event = style.method_10970();
		if (method_25442()) {
			return false;
		}
		if (event == null) return false;
		String value = event.method_10844();
		class_2558.class_2559 action = event.method_10845();
		if (action == class_2558.class_2559.field_11750) {
			if (!value.startsWith("/")) return false;
			class_634 handler = field_22787.method_1562();
			if (handler != null) handler.method_45731(value.substring(1));
		} else if (action == class_2558.class_2559.field_21462) {
			field_22787.field_1774.method_1455(value);
		} else if (action == class_2558.class_2559.field_11746) {
			class_156.method_668().method_60932(new File(value).toPath());
		} else {
			return false;
		}
		return true;
	}

	public static boolean method_25441() {
		return (class_309.standinHeld() & GLFW.GLFW_MOD_CONTROL) != 0;
	}

	public static boolean method_25442() {
		return (class_309.standinHeld() & GLFW.GLFW_MOD_SHIFT) != 0;
	}

	public static boolean method_25443() {
		return (class_309.standinHeld() & GLFW.GLFW_MOD_ALT) != 0;
	}

	public static boolean method_25437(int keyCode) {
		return keyCode == GLFW.GLFW_KEY_V && method_25441() && !method_25442() && !method_25443();
	}

	/** Stand-in helper: the screen as a player sees it — its widgets, then every text drawn in the last frame. */
	public String standinDescribe() {
		StringBuilder out = new StringBuilder("== ").append(getClass().getSimpleName()).append(" \"")
				.append(field_22785 == null ? "" : field_22785.getString()).append("\" ")
				.append(field_22789).append('x').append(field_22790).append('\n');
		for (class_364 child : children) {
			out.append("  ").append(child instanceof class_339 widget ? widget.standinLine() : child.getClass().getSimpleName())
					.append(child == method_25399() ? "  [focused]" : "").append('\n');
		}
		if (lastFrame != null) {
			for (class_332.Drawn text : lastFrame.standinTexts()) {
				out.append("  text (").append(text.x()).append(',').append(text.y()).append(") #")
						.append(Integer.toHexString(text.color())).append(' ').append(text.text()).append('\n');
			}
		}
		return out.toString();
	}

	/**
	 * Stand-in helper: clicks (left button, press and release through the client's mouse) the centre of the first
	 * active, visible widget whose label contains {@code label}, else the point "x,y", else the label within the
	 * first text drawn there that contains it; false when none does.
	 */
	public boolean standinClick(String label) {
		return standinClick(label, 0);
	}

	/** Stand-in helper: the same with the given mouse button (0 left, 1 right). */
	public boolean standinClick(String label, int button) {
		for (class_364 child : List.copyOf(children)) {
			if (child instanceof class_339 widget && widget.field_22763 && widget.field_22764
					&& widget.method_25369().getString().contains(label)) {
				field_22787.field_1729.standinClick(widget.method_46426() + widget.method_25368() / 2.0,
						widget.method_46427() + widget.method_25364() / 2.0, button);
				return true;
			}
		}
		// Else "x,y" on the screen, or the first text drawn in the last frame that contains the label (list rows).
		java.util.regex.Matcher at = java.util.regex.Pattern.compile("(\\d+),(\\d+)").matcher(label.trim());
		if (at.matches()) {
			field_22787.field_1729.standinClick(Integer.parseInt(at.group(1)), Integer.parseInt(at.group(2)), button);
			return true;
		}
		for (class_332.Drawn text : lastFrame == null ? List.<class_332.Drawn>of() : List.copyOf(lastFrame.standinTexts())) {
			if (text.text().contains(label)) {
				// On the label itself, where it starts within the drawn line (a link inside a chat line).
				int before = field_22787.field_1772.method_1727(text.text().substring(0, text.text().indexOf(label)));
				field_22787.field_1729.standinClick(text.x() + before + 1, text.y() + 1, button);
				return true;
			}
		}
		return false;
	}
}
