// Stand-in for Minecraft's InGameHud (intermediary class_329): the in-game overlay — the chat HUD and the tick count; its
// frame draws the chat.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
	private final class_310 field_2035;
	private final class_338 field_2021;
	private int field_2042;

	public class_329(class_310 client) {
		this.field_2035 = client;
		this.field_2021 = new class_338(client);
	}

	public class_338 method_1743() {
		return field_2021;
	}

	public int method_1738() {
		return field_2042;
	}

	/** render: the chat (focused while the chat screen is open), then what Fabric's HudRenderCallback listeners draw. */
	public void method_1753(class_332 context, class_9779 tickCounter) {
		if (field_2035.field_1690.field_1842) return;
		field_2021.method_1805(context, field_2042, 0, 0, field_2035.field_1755 instanceof class_408);
		HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
	}

	/** Stand-in helper: one tick of the HUD. */
	void standinTick() {
		field_2042++;
	}
}
