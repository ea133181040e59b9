// Stand-in for Fabric Loader's Knot class loader: loads the game stand-ins, the mod and the launcher
// through a class loader that passes each class through the Mixin transformer (the served
// sponge-mixin library), with the mixin configs that fabric.mod.json names.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameLoader extends URLClassLoader {
	/** Packages defined here (and transformed) rather than by the application class loader. */
	private static final String[] GAME = {"net.minecraft.", "net.fabricmc.", "com.mojang.", "xyz.melvator.", "standin."};
	private static final String[] INFRA = {"standin.GameLoader", "standin.MixinService"};

	static volatile GameLoader instance;
	static volatile IMixinTransformer transformer;

	static {
		ClassLoader.registerAsParallelCapable();
	}

	private GameLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	/** Runs {@code mainClass.main(args)} inside the transforming loader, setting Mixin up on first use. */
	public static synchronized void launch(String mainClass, String[] args) throws Exception {
		if (instance == null) {
			instance = new GameLoader(GameLoader.class.getClassLoader());
			System.setProperty("mixin.env.disableRefMap", "true");
			MixinBootstrap.init();
			MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			try (InputStream in = instance.getResourceAsStream("fabric.mod.json")) {
				for (JsonElement config : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
						.getAsJsonObject().getAsJsonArray("mixins")) {
					Mixins.addConfiguration(config.getAsString());
				}
			}
			Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			gotoPhase.setAccessible(true);
			gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
			gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		}
		Thread.currentThread().setContextClassLoader(instance);
		instance.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
	}

	private static boolean game(String name) {
		for (String infra : INFRA) if (name.startsWith(infra)) return false;
		for (String prefix : GAME) if (name.startsWith(prefix)) return true;
		return false;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!game(name)) return super.loadClass(name, resolve);
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				// With no bytes, the transformer makes the class if Mixin generates it (a mixin's inner classes).
				byte[] bytes = transformer.transformClassBytes(name, name, bytes(name));
				if (bytes == null) throw new ClassNotFoundException(name);
				c = defineClass(name, bytes, 0, bytes.length);
			}
			if (resolve) resolveClass(c);
			return c;
		}
	}

	/** The untransformed bytes of a class, or null. */
	byte[] bytes(String name) {
		try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	boolean loaded(String name) {
		return findLoadedClass(name) != null;
	}
}
