// Stand-in for Minecraft's ParentElement (intermediary class_4069): an element that holds children and passes input to them.
package net.minecraft;

import java.util.List;
import java.util.Optional;

/**
 * Unlike the game's ParentElement, this interface declares nothing for keyboard focus navigation
 * or for passing key releases to the focused child.
 */
public interface class_4069 extends class_364 {
	List<? extends class_364> method_25396();

	class_364 method_25399();

	void method_25395(class_364 focused);

	boolean method_25397();

	void method_25398(boolean dragging);

	default Optional<class_364> method_19355(double mouseX, double mouseY) {
		for (class_364 child : method_25396()) {
			if (child.method_25405(mouseX, mouseY)) return Optional.of(child);
		}
		return Optional.empty();
	}

	@Override
	default boolean method_25402(double mouseX, double mouseY, int button) {
		for (class_364 child : List.copyOf(method_25396())) {
			if (child.method_25402(mouseX, mouseY, button)) {
				method_25395(child);
				if (button == 0) method_25398(true);
				return true;
			}
		}
		return false;
	}

	@Override
	default boolean method_25406(double mouseX, double mouseY, int button) {
		if (button == 0 && method_25397()) {
			method_25398(false);
			if (method_25399() != null) return method_25399().method_25406(mouseX, mouseY, button);
		}
		class_364 hovered = method_19355(mouseX, mouseY).orElse(null);
		return hovered != null && hovered.method_25406(mouseX, mouseY, button);
	}

	@Override
	default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		class_364 focused = method_25399();
		return focused != null && method_25397() && button == 0
				&& focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
	}

	@Override
	default boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
		class_364 hovered = method_19355(mouseX, mouseY).orElse(null);
		return hovered != null && hovered.method_25401(mouseX, mouseY, horizontal, vertical);
	}

	@Override
	default boolean method_25404(int keyCode, int scanCode, int modifiers) {
		class_364 focused = method_25399();
		return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	default boolean method_25400(char chr, int modifiers) {
		class_364 focused = method_25399();
		return focused != null && focused.method_25400(chr, modifiers);
	}
}
