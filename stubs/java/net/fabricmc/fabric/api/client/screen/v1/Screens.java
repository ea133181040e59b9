// Stand-in for Fabric API's Screens: a screen's buttons as a list; adding to it adds the widget to the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

public final class Screens {
	private Screens() {
	}

	public static List<class_339> getButtons(class_437 screen) {
		return new AbstractList<>() {
			private List<class_339> current() {
				return screen.method_25396().stream().filter(class_339.class::isInstance).map(class_339.class::cast).toList();
			}

			@Override
			public class_339 get(int index) {
				return current().get(index);
			}

			@Override
			public int size() {
				return current().size();
			}

			@Override
			public boolean add(class_339 widget) {
				// addDrawableChild is protected on Screen; Fabric reaches it through a mixin accessor.
				try {
					Method add = class_437.class.getDeclaredMethod("method_37063", class_364.class);
					add.setAccessible(true);
					add.invoke(screen, widget);
					return true;
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Could not add a button to " + screen, e);
				}
			}
		};
	}
}
