// Stand-in for Minecraft's BookEditScreen (intermediary class_473): edits the pages of a book and quill; "Done" saves and
// "Sign" signs it, and the finished pages are printed to stdout as "[BOOK] saved|signed: page | page ...".
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class class_473 extends class_437 {
	private static final int MAX_PAGE_CHARS = 1024;
	private final List<String> field_17116;
	private int currentPage;
	private final class_3728 pageSelection;

	public class_473(List<String> pages) {
		super(class_2561.method_43471("book.edit.title"));
		this.field_17116 = new ArrayList<>(pages);
		if (field_17116.isEmpty()) field_17116.add("");
		// Edits are checked only against 1024 characters here, while the game also rejects a page
		// whose wrapped text runs past the page.
		this.pageSelection = new class_3728(() -> field_17116.get(currentPage), page -> field_17116.set(currentPage, page),
				class_3728.method_27550(class_310.method_1551()), class_3728.method_27553(class_310.method_1551()),
				page -> page.length() <= MAX_PAGE_CHARS);
	}

	@Override
	protected void method_25426() {
		method_37063(class_4185.method_46430(class_2561.method_43471("book.signButton"), button -> {
			// The book is signed at once here, while the game first opens a title page with its
			// own sign and cancel buttons.
			method_2407(true);
			field_22787.method_1507(null);
		}).method_46434(field_22789 / 2 - 100, 196, 98, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> {
			method_2407(false);
			field_22787.method_1507(null);
		}).method_46434(field_22789 / 2 + 2, 196, 98, 20).method_46431());
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (super.method_25404(keyCode, scanCode, modifiers)) return true;
		switch (keyCode) {
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> pageSelection.method_16197("\n");
			case GLFW.GLFW_KEY_PAGE_UP -> currentPage = Math.max(0, currentPage - 1);
			case GLFW.GLFW_KEY_PAGE_DOWN -> {
				// Pages are added without limit here, while the game stops at 100 pages.
				if (currentPage == field_17116.size() - 1) field_17116.add("");
				currentPage++;
			}
			default -> {
				return pageSelection.method_16202(keyCode);
			}
		}
		if (keyCode == GLFW.GLFW_KEY_PAGE_UP || keyCode == GLFW.GLFW_KEY_PAGE_DOWN) pageSelection.method_16204();
		return true;
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		return pageSelection.method_16194(chr);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		int left = (field_22789 - 192) / 2;
		context.method_25294(left, 2, left + 192, 194, 0xFFF2E8C9);
		String pageLabel = (currentPage + 1) + "/" + field_17116.size();
		context.method_51433(field_22793, pageLabel, left + 160 - field_22793.method_1727(pageLabel), 18, 0xFF000000, false);
		int y = 32;
		for (class_5481 row : field_22793.method_1728(class_2561.method_43470(field_17116.get(currentPage)), 114)) {
			context.method_51430(field_22793, row, left + 36, y, 0xFF000000, false);
			y += 9;
		}
	}

	private void method_2407(boolean signing) {
		while (field_17116.size() > 1 && field_17116.get(field_17116.size() - 1).isEmpty()) field_17116.remove(field_17116.size() - 1);
		System.out.println("[BOOK] " + (signing ? "signed" : "saved") + ": " + String.join(" | ", field_17116));
	}
}
