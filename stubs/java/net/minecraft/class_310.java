// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one client — screens, HUD, keyboard, mouse, window,
// text renderer, options, session, player and its connection — and a task queue that the launcher drains on the client
// thread each tick.
package net.minecraft;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import standin.PackResources;

public class class_310 implements Executor {
	private static class_310 instance;

	public class_437 field_1755;
	public final class_327 field_1772 = new class_327();
	public final class_315 field_1690 = new class_315();
	public final class_309 field_1774 = new class_309(this);
	public final class_312 field_1729 = new class_312(this);
	public final class_329 field_1705;
	public final class_757 field_1773 = new class_757(this);
	public class_746 field_1724;
	public class_638 field_1687;
	public class_239 field_1765;
	public class_1297 field_1692;
	public File field_1697 = new File(".");
	private final class_1041 window = new class_1041();
	private final class_276 framebuffer = new class_276(854, 480);
	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private class_320 session = new class_320("Player", null, "");
	private MinecraftSessionService sessionService;
	private class_642 serverEntry;
	private final class_374 toastManager = new class_374(this);
	private final class_1060 textureManager = new class_1060();
	private final class_1144 soundManager = new class_1144();
	private final class_1076 languageManager = new class_1076("en_us");
	private final class_3283 resourcePackManager = new class_3283();
	private final PackResources resourceManager = new PackResources();
	private final class_7594 messageHandler = new class_7594();
	private final class_333 narratorManager = new class_333();

	private class_310() {
		this.field_1705 = new class_329(this);
	}

	public static synchronized class_310 method_1551() {
		if (instance == null) instance = new class_310();
		return instance;
	}

	/** Stand-in helper for the launcher: the game folder, and the signed-in account with its session service. */
	public void standinStart(File runDirectory, class_320 session, MinecraftSessionService sessionService) {
		this.field_1697 = runDirectory;
		this.session = session;
		this.sessionService = sessionService;
	}

	/** Stand-in helper for the launcher: the server the player is connected to (null when none or singleplayer). */
	public void standinServer(class_642 entry) {
		this.serverEntry = entry;
	}

	@Override
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** Stand-in helper: runs the queued tasks on the calling (client) thread, also those queued while running. */
	public void standinRunTasks() {
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
	}

	/**
	 * Stand-in helper: one client tick — the queued tasks, the open screen's tick, the HUD's, then the inventory, chat and
	 * command keys pressed since the last tick (handleInputEvents) open the inventory or the chat.
	 */
	public void standinTick() {
		standinRunTasks();
		if (field_1755 != null) field_1755.method_25393();
		field_1705.standinTick();
		while (field_1690.field_1822.method_1436()) if (field_1724 != null) method_1507(new class_490(field_1724));
		while (field_1690.field_1890.method_1436()) method_1507(new class_408(""));
		while (field_1690.field_1845.method_1436()) method_1507(new class_408("/"));
	}

	/** setScreen: the old screen is removed, the new one (if any) sized to the window and initialised. */
	public void method_1507(class_437 screen) {
		if (field_1755 != null) field_1755.method_25432();
		field_1755 = screen;
		if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
	}

	public class_1041 method_22683() {
		return window;
	}

	/** getFramebuffer: the main framebuffer, the window's size in pixels. */
	public class_276 method_1522() {
		return framebuffer;
	}

	public class_320 method_1548() {
		return session;
	}

	public MinecraftSessionService method_1495() {
		return sessionService;
	}

	public class_634 method_1562() {
		return field_1724 == null ? null : field_1724.field_3944;
	}

	public class_642 method_1558() {
		return serverEntry;
	}

	/** isIntegratedServerRunning: false — the stand-in client always plays on the launcher's separate server. */
	public boolean method_1496() {
		return false;
	}

	/** getServer: the integrated server, which the stand-in client never runs. */
	public class_1132 method_1576() {
		return null;
	}

	public class_374 method_1566() {
		return toastManager;
	}

	public class_7594 method_44714() {
		return messageHandler;
	}

	public class_333 method_44713() {
		return narratorManager;
	}

	public class_1060 method_1531() {
		return textureManager;
	}

	public class_1144 method_1483() {
		return soundManager;
	}

	public class_1076 method_1526() {
		return languageManager;
	}

	public class_3283 method_1520() {
		return resourcePackManager;
	}

	public class_3300 method_1478() {
		return resourceManager;
	}

	/** reloadResources: the packs are scanned again and the enabled ones opened, on the calling thread. */
	public CompletableFuture<Void> method_1521() {
		resourceManager.reload(resourcePackManager);
		return CompletableFuture.completedFuture(null);
	}
}
