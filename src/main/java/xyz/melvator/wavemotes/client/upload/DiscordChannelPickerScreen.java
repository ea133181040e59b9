/*
 * Lets the user pick a Discord channel before sending media, then hands the bytes to the compose
 * screen with that channel. The first layout starts one asynchronous channel fetch; its result is
 * applied on the client thread, and the buttons are then laid out again from the stored list.
 * Channels are shown in two columns, one per category, and both columns share a single page index,
 * so the page count follows the longer column.
 */
package xyz.melvator.wavemotes.client.upload;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import xyz.melvator.wavemotes.client.WaveChatScreen;

@Environment(EnvType.CLIENT)
public class DiscordChannelPickerScreen extends class_437 implements WaveChatScreen {
	/**
	 * Each entry is one column, matched exactly against a channel's category; channels in any
	 * other category are never shown.
	 */
	private static final List<String> CATEGORIES = List.of("General Channels", "Members Cave");
	private static final int BUTTON_W = 230;
	private static final int BUTTON_H = 20;
	private static final int GAP = 4;

	private final class_437 parent;
	private final byte[] data;
	private final String filename;
	private final Path sourcePath;
	private List<UploadService.DiscordChannel> channels = List.of();
	private boolean requested;
	private boolean loading = true;
	private boolean failed;
	private int page;
	private int rowsPerPage = 1;

	public DiscordChannelPickerScreen(class_437 parent, byte[] data, String filename, Path sourcePath) {
		super(class_2561.method_43471("screen.wavechat.discord_channels"));
		this.parent = parent;
		this.data = data;
		this.filename = filename;
		this.sourcePath = sourcePath;
	}

	@Override
	protected void method_25426() {
		method_37063(class_4185.method_46430(class_2561.method_43470("‹"), button -> method_25419())
				.method_46434(10, 10, 24, 20).method_46431());

		// Rows that fit between the header area and the paging row, at least one; for example, a
		// height of 240 gives (240 - 112) / 24 = 5 rows.
		rowsPerPage = Math.max(1, (field_22790 - 112) / (BUTTON_H + GAP));
		int pages = pageCount();
		// Clamps the page after a resize or a reload that shrank the page count, so the slice
		// below never starts past the end.
		page = Math.max(0, Math.min(page, pages - 1));
		int totalW = Math.min(field_22789 - 28, BUTTON_W * 2 + GAP);
		int columnW = (totalW - GAP) / 2;
		int left = (field_22789 - totalW) / 2;
		for (int column = 0; column < CATEGORIES.size(); column++) {
			List<UploadService.DiscordChannel> group = channelsIn(CATEGORIES.get(column));
			int from = page * rowsPerPage;
			int to = Math.min(group.size(), from + rowsPerPage);
			for (int index = from; index < to; index++) {
				UploadService.DiscordChannel channel = group.get(index);
				int x = left + column * (columnW + GAP);
				// Row position counts from the first channel on this page, so every page starts at
				// the same y.
				int y = 64 + (index - from) * (BUTTON_H + GAP);
				String label = field_22793.method_27523("#" + channel.name(), columnW - 12);
				method_37063(class_4185.method_46430(class_2561.method_43470(label), ignored -> choose(channel))
						.method_46434(x, y, columnW, BUTTON_H).method_46431());
			}
		}

		if (pages > 1) {
			int y = field_22790 - 30;
			method_37063(class_4185.method_46430(class_2561.method_43470("‹"), button -> {
				page = Math.max(0, page - 1);
				this.method_41843();
			}).method_46434(field_22789 / 2 - 58, y, 24, 20).method_46431()).field_22763 = page > 0;
			method_37063(class_4185.method_46430(class_2561.method_43470("›"), button -> {
				page = Math.min(pages - 1, page + 1);
				this.method_41843();
			}).method_46434(field_22789 / 2 + 34, y, 24, 20).method_46431()).field_22763 = page + 1 < pages;
		}

		// method_25426 runs again on resize and after each reload, so this flag keeps the fetch to
		// a single request.
		if (!requested) {
			requested = true;
			loadChannels();
		}
	}

	private List<UploadService.DiscordChannel> channelsIn(String category) {
		return channels.stream().filter(channel -> category.equals(channel.category())).toList();
	}

	private int pageCount() {
		// Rounds up on the longer column; for example, 12 channels at 5 rows gives (12 + 4) / 5 =
		// 3 pages, and no channels still gives 1 page.
		int largest = CATEGORIES.stream().mapToInt(category -> channelsIn(category).size()).max().orElse(0);
		return Math.max(1, (largest + rowsPerPage - 1) / rowsPerPage);
	}

	private void loadChannels() {
		UploadService.discordChannels().whenComplete((result, error) -> {
			class_310 client = class_310.method_1551();
			client.execute(() -> {
				// The reply can arrive after the user has left this screen; it is then dropped
				// rather than applied to a screen that is no longer shown.
				if (client.field_1755 != this) {
					return;
				}
				loading = false;
				failed = error != null;
				// A failure or a null result both leave an empty list, so the paging and layout
				// code never sees null.
				channels = error == null && result != null ? result : List.of();
				this.method_41843();
			});
		});
	}

	private void choose(UploadService.DiscordChannel channel) {
		// The compose screen gets this picker's parent, so sending or cancelling returns there and
		// skips the picker.
		field_22787.method_1507(new ComposeScreen(parent, data, filename, sourcePath, channel));
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(field_22793, field_22785, field_22789 / 2, 16, -1);
		context.method_27534(field_22793, class_2561.method_43471("wavechat.discord.choose_hint"),
				field_22789 / 2, 32, 0xFF9C9C9C);

		// Column headings are drawn only when channels exist; otherwise the status line below
		// takes their place.
		if (!loading && !failed && !channels.isEmpty()) {
			int totalW = Math.min(field_22789 - 28, BUTTON_W * 2 + GAP);
			int columnW = (totalW - GAP) / 2;
			int left = (field_22789 - totalW) / 2;
			for (int column = 0; column < CATEGORIES.size(); column++) {
				context.method_25300(field_22793, CATEGORIES.get(column),
						left + column * (columnW + GAP) + columnW / 2, 50, 0xFF65B8FF);
			}
		}
		if (loading) {
			context.method_27534(field_22793, class_2561.method_43471("wavechat.discord.loading"),
					field_22789 / 2, field_22790 / 2, 0xFFB8B8B8);
		} else if (failed) {
			context.method_27534(field_22793, class_2561.method_43471("wavechat.discord.failed"),
					field_22789 / 2, field_22790 / 2, 0xFFFF8080);
		} else if (channels.isEmpty()) {
			context.method_27534(field_22793, class_2561.method_43471("wavechat.discord.none"),
					field_22789 / 2, field_22790 / 2, 0xFFB8B8B8);
		}
		int pages = pageCount();
		if (pages > 1) {
			context.method_25300(field_22793, (page + 1) + " / " + pages,
					field_22789 / 2, field_22790 - 24, 0xFFB8B8B8);
		}
	}

	@Override
	public void method_25419() {
		field_22787.method_1507(parent);
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	/**
	 * Takes an explicit parent; the overload below uses whatever screen is current when the task
	 * runs on the client thread.
	 */
	public static void open(class_437 parent, byte[] data, String filename, Path sourcePath) {
		class_310 client = class_310.method_1551();
		client.execute(() -> client.method_1507(new DiscordChannelPickerScreen(parent, data, filename, sourcePath)));
	}

	public static void open(byte[] data, String filename, Path sourcePath) {
		class_310 client = class_310.method_1551();
		client.execute(() -> client.method_1507(new DiscordChannelPickerScreen(
				client.field_1755, data, filename, sourcePath)));
	}
}
