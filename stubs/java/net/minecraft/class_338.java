// Stand-in for Minecraft's ChatHud (intermediary class_338): keeps the received lines (newest first), their wrapped rows,
// the scroll position and the sent-message history, prints each line to stdout as "[CHAT] ...", and draws the rows.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
	private static final int MAX_MESSAGES = 100;
	// The chat size options keep their defaults here: width 320, scale 1, focused height 180, unfocused height 90.
	private static final int WIDTH = 320;
	private static final int HEIGHT_FOCUSED = 180;
	private static final int HEIGHT_UNFOCUSED = 90;

	private final class_310 field_2062;
	private final List<String> messageHistory = new ArrayList<>();
	private final List<class_303> field_2061 = new ArrayList<>();
	private final List<class_303.class_7590> field_2064 = new ArrayList<>();
	private int field_2066;
	private boolean field_2067;

	public class_338(class_310 client) {
		this.field_2062 = client;
	}

	/**
	 * Unlike the game's ChatHud, which also draws a scroll bar while the chat is focused and
	 * scrolled, this stub draws only the rows and their indicator bars.
	 */
	public void method_1805(class_332 context, int currentTick, int mouseX, int mouseY, boolean focused) {
		if (isChatHidden()) return;
		int visibleCount = method_1813();
		int rows = field_2064.size();
		if (rows == 0) return;
		double scale = method_1814();
		int width = class_3532.method_15384(method_1811() / scale);
		int bottom = class_3532.method_15357((context.method_51443() - 40) / scale);
		double spacing = field_2062.field_1690.method_42546().method_41753();
		double opacity = field_2062.field_1690.method_42542().method_41753() * 0.9 + 0.1;
		double backgroundOpacity = field_2062.field_1690.method_42550().method_41753();
		int lineHeight = method_44752();
		int textOffset = (int) Math.round(-8.0 * (spacing + 1.0) + 4.0 * spacing);
		context.method_51448().method_22903();
		context.method_51448().method_22905((float) scale, (float) scale, 1.0F);
		context.method_51448().method_46416(4.0F, 0.0F, 0.0F);
		for (int row = 0; row + field_2066 < rows && row < visibleCount; row++) {
			class_303.class_7590 line = field_2064.get(row + field_2066);
			int age = currentTick - line.comp_895();
			if (age >= 200 && !focused) continue;
			double visibility = focused ? 1.0 : fade(age);
			int textAlpha = (int) (255.0 * visibility * opacity);
			int backgroundAlpha = (int) (255.0 * visibility * backgroundOpacity);
			if (textAlpha <= 3) continue;
			int y = bottom - row * lineHeight;
			context.method_25294(-4, y - lineHeight, width + 8, y, backgroundAlpha << 24);
			if (line.comp_897() != null) {
				context.method_25294(-4, y - lineHeight, -2, y, textAlpha << 24 | line.comp_897().comp_899());
			}
			context.method_51448().method_22903();
			context.method_51448().method_46416(0.0F, 0.0F, 50.0F);
			context.method_35720(field_2062.field_1772, line.comp_896(), 0, y + textOffset, 0xFFFFFF + (textAlpha << 24));
			context.method_51448().method_22909();
		}
		context.method_51448().method_22909();
	}

	// Unfocused rows fade out over their last second (ticks 180..200), as the real HUD does.
	private static double fade(int age) {
		double d = 1.0 - age / 200.0;
		d = Math.max(0.0, Math.min(1.0, d * 10.0));
		return d * d;
	}

	private boolean isChatHidden() {
		return field_2062.field_1690.method_42539().method_41753() == class_1659.field_7536;
	}

	/**
	 * The game's ChatHud first processes the messages still pending in the client's message
	 * handler; this stub only drops the lines.
	 */
	public void method_1808(boolean clearHistory) {
		field_2064.clear();
		field_2061.clear();
		if (clearHistory) messageHistory.clear();
		method_1820();
	}

	public void method_1812(class_2561 message) {
		method_44811(message, null, null);
	}

	public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) {
		class_303 line = new class_303(field_2062.field_1705.method_1738(), message, signature, indicator);
		System.out.println("[CHAT] " + message.getString().replace("\r", "\\r").replace("\n", "\\n"));
		addVisible(line);
		field_2061.add(0, line);
		while (field_2061.size() > MAX_MESSAGES) field_2061.remove(field_2061.size() - 1);
	}

	private void addVisible(class_303 line) {
		int width = class_3532.method_15357(method_1811() / method_1814());
		List<class_5481> wrapped = field_2062.field_1772.method_1728(line.comp_893(), width);
		boolean focused = isChatFocused();
		for (int i = 0; i < wrapped.size(); i++) {
			if (focused && field_2066 > 0) {
				field_2067 = true;
				method_1802(1);
			}
			field_2064.add(0, new class_303.class_7590(line.comp_892(), wrapped.get(i), line.comp_894(), i == wrapped.size() - 1));
		}
		while (field_2064.size() > MAX_MESSAGES) field_2064.remove(field_2064.size() - 1);
	}

	private void method_44813() {
		field_2064.clear();
		method_1820();
		for (int i = field_2061.size() - 1; i >= 0; i--) addVisible(field_2061.get(i));
	}

	public void method_1817() {
		method_44813();
	}

	public List<String> method_1809() {
		return messageHistory;
	}

	public void method_1803(String message) {
		if (messageHistory.isEmpty() || !messageHistory.get(messageHistory.size() - 1).equals(message)) {
			if (messageHistory.size() >= MAX_MESSAGES) messageHistory.remove(0);
			messageHistory.add(message);
		}
	}

	public void method_1820() {
		field_2066 = 0;
		field_2067 = false;
	}

	public void method_1802(int lines) {
		field_2066 += lines;
		int max = field_2064.size();
		if (field_2066 > max - method_1813()) field_2066 = max - method_1813();
		if (field_2066 <= 0) {
			field_2066 = 0;
			field_2067 = false;
		}
	}

	public class_2583 method_1816(double x, double y) {
		double chatX = method_44722(x);
		int index = method_44725(chatX, method_44724(y));
		if (index < 0 || index >= field_2064.size()) return null;
		return field_2062.field_1772.method_27527().method_30876(field_2064.get(index).comp_896(), class_3532.method_15357(chatX));
	}

	private double method_44722(double x) {
		return x / method_1814() - 4.0;
	}

	private double method_44724(double y) {
		double fromBottom = field_2062.method_22683().method_4502() - y - 40.0;
		return fromBottom / (method_1814() * method_44752());
	}

	private int method_44725(double chatX, double chatY) {
		if (!isChatFocused() || isChatHidden()) return -1;
		if (chatX < -4.0 || chatX > class_3532.method_15357(method_1811() / method_1814())) return -1;
		int shown = Math.min(method_1813(), field_2064.size());
		if (chatY < 0.0 || chatY >= shown) return -1;
		int index = class_3532.method_15357(chatY + field_2066);
		return index >= 0 && index < field_2064.size() ? index : -1;
	}

	private boolean isChatFocused() {
		return field_2062.field_1755 instanceof class_408;
	}

	public int method_1811() {
		return WIDTH;
	}

	public int method_1813() {
		return (isChatFocused() ? HEIGHT_FOCUSED : HEIGHT_UNFOCUSED) / method_44752();
	}

	/**
	 * This is always 1.0 in this stub, whereas the game reads the chat scale option, so dividing
	 * by the scale in drawing and hit-testing leaves values unchanged.
	 */
	public double method_1814() {
		return 1.0;
	}

	private int method_44752() {
		return (int) (9.0 * (field_2062.field_1690.method_42546().method_41753() + 1.0));
	}
}
