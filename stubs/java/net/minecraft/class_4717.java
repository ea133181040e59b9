// Stand-in for Minecraft's ChatInputSuggestor (intermediary class_4717): tab completion under a text field. Plain chat
// is offered the names of online players; a "/command" the client's and the server's completions (standin.Net.suggest).
package net.minecraft;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.lwjgl.glfw.GLFW;

public class class_4717 {
	private final class_310 client;
	private final class_437 owner;
	final class_342 field_21599;
	private final class_327 textRenderer;
	private final boolean slashOptional;
	private final int inWindowIndexOffset;
	private final int maxSuggestionSize;
	private final boolean chatScreenSized;
	private final int color;
	private CompletableFuture<Suggestions> field_21611;
	private class_464 field_21612;
	boolean field_21614;
	private boolean canLeave = true;

	public class_4717(class_310 client, class_437 owner, class_342 textField, class_327 textRenderer, boolean slashOptional,
			boolean suggestingWhenEmpty, int inWindowIndexOffset, int maxSuggestionSize, boolean chatScreenSized, int color) {
		// suggestingWhenEmpty is ignored in this stub, while the game uses it to offer suggestions
		// for an empty field.
		this.client = client;
		this.owner = owner;
		this.field_21599 = textField;
		this.textRenderer = textRenderer;
		this.slashOptional = slashOptional;
		this.inWindowIndexOffset = inWindowIndexOffset;
		this.maxSuggestionSize = maxSuggestionSize;
		this.chatScreenSized = chatScreenSized;
		this.color = color;
		textField.method_1854(this::method_23931);
	}

	public void method_23933(boolean windowActive) {
		if (!windowActive) field_21612 = null;
	}

	public void method_53869(boolean canLeave) {
		this.canLeave = canLeave;
	}

	public boolean method_23924(int keyCode, int scanCode, int modifiers) {
		boolean open = field_21612 != null;
		if (open && field_21612.method_2377(keyCode)) return true;
		if (owner.method_25399() != field_21599 || keyCode != GLFW.GLFW_KEY_TAB || (canLeave && !open)) return false;
		method_23920(true);
		return true;
	}

	public boolean method_23921(double amount) {
		return field_21612 != null && field_21612.method_2370(Math.max(-1.0, Math.min(1.0, amount)));
	}

	public boolean method_23922(double mouseX, double mouseY, int button) {
		return field_21612 != null && field_21612.method_2372((int) mouseX, (int) mouseY, button);
	}

	public void method_23920(boolean narrateFirstSuggestion) {
		if (field_21611 == null || !field_21611.isDone()) return;
		Suggestions suggestions = field_21611.join();
		if (suggestions.isEmpty()) return;
		int width = 0;
		for (Suggestion suggestion : suggestions.getList()) width = Math.max(width, textRenderer.method_1727(suggestion.getText()));
		String text = field_21599.method_1882();
		int start = Math.min(suggestions.getRange().getStart(), text.length());
		int x = field_21599.method_46426() + textRenderer.method_1727(text.substring(0, start));
		x = Math.max(0, Math.min(x, owner.field_22789 - width));
		int y = chatScreenSized ? owner.field_22790 - 12 : 72;
		field_21612 = new class_464(x, y, width, suggestions.getList());
	}

	public boolean method_53867() {
		return field_21612 != null;
	}

	public void method_23934() {
		String text = field_21599.method_1882();
		if (!field_21614) {
			field_21599.method_1887(null);
			field_21612 = null;
		}
		boolean command = text.startsWith("/");
		int cursor = field_21599.method_1881();
		class_634 handler = client.method_1562();
		if (command) {
			// The client's and the server's command completions, merged; the list opens once they are in (autoSuggestions).
			CompletableFuture<Suggestions> pending = standin.Net.suggest(text, cursor);
			field_21611 = pending;
			pending.thenRun(() -> client.execute(() -> {
				// Opens the list as soon as the completions arrive, while the game does so only
				// when its auto-suggestions option is on.
				if (field_21611 == pending && cursor == field_21599.method_1881()) method_23920(false);
			}));
		} else if (slashOptional) {
			// Text without a slash gets no suggestions here, while the game parses it as a command
			// when slashOptional is set.
			field_21611 = Suggestions.empty();
		} else {
			String before = text.substring(0, cursor);
			SuggestionsBuilder builder = new SuggestionsBuilder(before, startOfCurrentWord(before));
			String typed = builder.getRemainingLowerCase();
			if (handler != null) {
				// Only the names of online players are offered in this stub, while the game also
				// offers chat completions the server sends.
				for (class_640 player : handler.method_2880()) {
					String name = player.method_2966().getName();
					if (name.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(name);
				}
			}
			field_21611 = builder.buildFuture();
		}
	}

	private static int startOfCurrentWord(String text) {
		int i = text.length();
		while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) i--;
		return i;
	}

	private class_5481 method_23931(String original, int firstCharacterIndex) {
		// Returns the text unstyled, while the game colours command arguments by how they parse.
		return class_2561.method_43470(original).method_30937();
	}

	public void method_23923(class_332 context, int mouseX, int mouseY) {
		// Only the open list is drawn, while the game draws command usage and parse errors when no
		// list is open.
		if (field_21612 != null) field_21612.method_2373(context, mouseX, mouseY);
	}

	// Stand-in for ChatInputSuggestor.SuggestionWindow (intermediary class_4717$class_464): the open list of suggestions.
	public class class_464 {
		private final class_768 field_2771;
		private final String typedText;
		private final List<Suggestion> field_25709;
		private int field_2769;
		private int selection;
		private int mouseX;
		private int mouseY;
		private boolean completed;

		class_464(int x, int y, int width, List<Suggestion> suggestions) {
			int rows = Math.min(suggestions.size(), maxSuggestionSize);
			int top = chatScreenSized ? y - 3 - rows * 12 : y;
			this.field_2771 = new class_768(x - 1, top, width + 1, rows * 12);
			this.typedText = field_21599.method_1882();
			this.field_25709 = suggestions;
			method_2374(0);
		}

		public void method_2373(class_332 context, int mouseX, int mouseY) {
			boolean moved = mouseX != this.mouseX || mouseY != this.mouseY;
			this.mouseX = mouseX;
			this.mouseY = mouseY;
			int rows = Math.min(field_25709.size(), maxSuggestionSize);
			int left = field_2771.method_3321();
			int top = field_2771.method_3322();
			int right = left + field_2771.method_3319();
			boolean hovered = false;
			for (int row = 0; row < rows; row++) {
				Suggestion suggestion = field_25709.get(row + field_2769);
				context.method_25294(left, top + 12 * row, right, top + 12 * row + 12, color);
				if (mouseX > left && mouseX < right && mouseY > top + 12 * row && mouseY < top + 12 * row + 12) {
					if (moved) method_2374(row + field_2769);
					hovered = true;
				}
				context.method_25303(textRenderer, suggestion.getText(), left + 1, top + 2 + 12 * row,
						row + field_2769 == selection ? 0xFFFFFF00 : 0xFFAAAAAA);
			}
			if (hovered) {
				Message tooltip = field_25709.get(selection).getTooltip();
				if (tooltip != null) context.method_51438(textRenderer, class_2561.method_43470(tooltip.getString()), mouseX, mouseY);
			}
		}

		public boolean method_2372(int x, int y, int button) {
			if (!field_2771.method_3318(x, y)) return false;
			int index = (y - field_2771.method_3322()) / 12 + field_2769;
			if (index >= 0 && index < field_25709.size()) {
				method_2374(index);
				method_2375();
			}
			return true;
		}

		public boolean method_2370(double amount) {
			if (!field_2771.method_3318(mouseX, mouseY)) return false;
			field_2769 = Math.max(0, Math.min(field_2769 - (int) amount, Math.max(0, field_25709.size() - maxSuggestionSize)));
			return true;
		}

		public boolean method_2377(int keyCode) {
			switch (keyCode) {
				case GLFW.GLFW_KEY_UP -> {
					method_2369(-1);
					completed = false;
				}
				case GLFW.GLFW_KEY_DOWN -> {
					method_2369(1);
					completed = false;
				}
				case GLFW.GLFW_KEY_TAB -> {
					if (completed) method_2369(class_437.method_25442() ? -1 : 1);
					method_2375();
				}
				case GLFW.GLFW_KEY_ESCAPE -> {
					field_21599.method_1887(null);
					field_21612 = null;
				}
				default -> {
					return false;
				}
			}
			return true;
		}

		public void method_2369(int offset) {
			method_2374(selection + offset);
			int rows = Math.min(field_25709.size(), maxSuggestionSize);
			if (selection < field_2769) {
				field_2769 = Math.max(0, Math.min(selection, field_25709.size() - rows));
			} else if (selection >= field_2769 + rows) {
				field_2769 = Math.max(0, Math.min(selection + inWindowIndexOffset - rows, field_25709.size() - rows));
			}
		}

		public void method_2374(int index) {
			selection = Math.floorMod(index, field_25709.size());
			String applied = field_25709.get(selection).apply(typedText);
			String current = field_21599.method_1882();
			field_21599.method_1887(applied.startsWith(current) ? applied.substring(current.length()) : null);
		}

		public void method_2375() {
			Suggestion suggestion = field_25709.get(selection);
			field_21614 = true;
			field_21599.method_1852(suggestion.apply(typedText));
			int caret = suggestion.getRange().getStart() + suggestion.getText().length();
			field_21599.method_1875(caret);
			field_21599.method_1884(caret);
			method_2374(selection);
			field_21614 = false;
			completed = true;
		}
	}
}
