// Stand-in for Minecraft's ConfirmLinkScreen (intermediary class_407): asks whether to open a link — Open / Copy / Cancel —
// and tells its callback yes or no (Copy puts the link on the clipboard first).
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class class_407 extends class_437 {
	private final BooleanConsumer field_2402;
	private final String field_2401;
	private final boolean field_2400;

	public class_407(BooleanConsumer callback, String link, boolean linkTrusted) {
		// The game's texts ("chat.link.confirmTrusted" / "chat.link.confirm", "chat.link.open", "chat.copy",
		// "gui.cancel"), in English: the stand-ins carry no game language file.
		super(class_2561.method_43470(linkTrusted ? "Do you want to open this link or copy it to your clipboard?"
				: "Are you sure you want to open the following website?"));
		this.field_2402 = callback;
		this.field_2401 = link;
		this.field_2400 = linkTrusted;
	}

	@Override
	protected void method_25426() {
		int y = field_22790 / 6 + 96;
		method_37063(class_4185.method_46430(class_2561.method_43470("Open Link"), b -> field_2402.accept(true))
				.method_46434(field_22789 / 2 - 155, y, 100, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Copy to Clipboard"), b -> {
			field_22787.field_1774.method_1455(field_2401);
			field_2402.accept(false);
		}).method_46434(field_22789 / 2 - 50, y, 100, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), b -> field_2402.accept(false))
				.method_46434(field_22789 / 2 + 55, y, 100, 20).method_46431());
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFF);
		context.method_25300(field_22793, field_2401, field_22789 / 2, 90, 0xFFFFFF);
		if (!field_2400) {
			context.method_25300(field_22793, "Never open links from people that you don't trust!", field_22789 / 2, 110, 0xFFCCCCCC);
		}
	}

	@Override
	public void method_25419() {
		field_2402.accept(false);
	}
}
