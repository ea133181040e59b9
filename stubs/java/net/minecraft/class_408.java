// Stand-in for Minecraft's ChatScreen (intermediary class_408): the chat input line with its suggestions and sent
// history; Enter sends the line (a leading '/' as a command) through the network handler and closes the screen.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_408 extends class_437 {
	private String chatLastMessage = "";
	private int messageHistoryIndex = -1;
	protected class_342 field_2382;
	private String originalChatText;
	class_4717 field_21616;

	public class_408(String originalChatText) {
		super(class_2561.method_43471("chat_screen.title"));
		this.originalChatText = originalChatText;
	}

	@Override
	protected void method_25426() {
		messageHistoryIndex = field_22787.field_1705.method_1743().method_1809().size();
		field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
		field_2382.method_1880(256);
		field_2382.method_1858(false);
		field_2382.method_1852(originalChatText);
		field_2382.method_1863(this::onChatFieldUpdate);
		method_25429(field_2382);
		field_21616 = new class_4717(field_22787, this, field_2382, field_22793, false, false, 1, 10, true, 0xD0000000);
		field_21616.method_53869(false);
		field_21616.method_23934();
		method_48265(field_2382);
	}

	@Override
	public void method_25432() {
		field_22787.field_1705.method_1743().method_1820();
	}

	private void onChatFieldUpdate(String chatText) {
		field_21616.method_23933(!field_2382.method_1882().equals(originalChatText));
		field_21616.method_23934();
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (field_21616.method_23924(keyCode, scanCode, modifiers)) return true;
		if (super.method_25404(keyCode, scanCode, modifiers)) return true;
		class_338 chat = field_22787.field_1705.method_1743();
		switch (keyCode) {
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
				method_44056(field_2382.method_1882(), true);
				field_22787.method_1507(null);
			}
			case GLFW.GLFW_KEY_UP -> method_1470(-1);
			case GLFW.GLFW_KEY_DOWN -> method_1470(1);
			case GLFW.GLFW_KEY_PAGE_UP -> chat.method_1802(chat.method_1813() - 1);
			case GLFW.GLFW_KEY_PAGE_DOWN -> chat.method_1802(-chat.method_1813() + 1);
			default -> {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		verticalAmount = Math.max(-1.0, Math.min(1.0, verticalAmount));
		if (field_21616.method_23921(verticalAmount)) return true;
		if (!method_25442()) verticalAmount *= 7.0;
		field_22787.field_1705.method_1743().method_1802((int) verticalAmount);
		return true;
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		if (field_21616.method_23922(mouseX, mouseY, button)) return true;
		if (button == 0) {
			class_2583 style = field_22787.field_1705.method_1743().method_1816(mouseX, mouseY);
			if (style != null && method_25430(style)) {
				originalChatText = field_2382.method_1882();
				return true;
			}
		}
		return field_2382.method_25402(mouseX, mouseY, button) || super.method_25402(mouseX, mouseY, button);
	}

	public void method_1470(int offset) {
		class_338 chat = field_22787.field_1705.method_1743();
		int index = Math.max(0, Math.min(messageHistoryIndex + offset, chat.method_1809().size()));
		if (index == messageHistoryIndex) return;
		if (index == chat.method_1809().size()) {
			messageHistoryIndex = index;
			field_2382.method_1852(chatLastMessage);
			return;
		}
		if (messageHistoryIndex == chat.method_1809().size()) chatLastMessage = field_2382.method_1882();
		field_2382.method_1852(chat.method_1809().get(index));
		field_21616.method_23933(false);
		messageHistoryIndex = index;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// The fill colour is fixed here, whereas the game takes it from the text background
		// opacity option.
		context.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
		field_2382.method_25394(context, mouseX, mouseY, delta);
		super.method_25394(context, mouseX, mouseY, delta);
		// Unlike the game's ChatScreen, no hover tooltip is drawn for the chat text under the
		// mouse.
		field_21616.method_23923(context, mouseX, mouseY);
	}

	@Override
	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	public String method_44054(String chatText) {
		String normalized = chatText.trim().replaceAll("\\s+", " ");
		return normalized.length() > 256 ? normalized.substring(0, 256) : normalized;
	}

	public void method_44056(String chatText, boolean addToHistory) {
		chatText = method_44054(chatText);
		if (chatText.isEmpty()) return;
		if (addToHistory) field_22787.field_1705.method_1743().method_1803(chatText);
		class_634 handler = field_22787.method_1562();
		if (handler == null) return;
		if (chatText.startsWith("/")) {
			handler.method_45730(chatText.substring(1));
		} else {
			handler.method_45729(chatText);
		}
	}
}
