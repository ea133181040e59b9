// Stand-in tool: finds files under assets/<namespace>/ on the class path (directories and jars), the way resource loading
// would see the mod's and the game's assets. Used by the Language, SoundManager and ResourceManager stand-ins.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

public final class ClasspathAssets {
	private ClasspathAssets() {
	}

	private static ClassLoader loader() {
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		return context != null ? context : ClasspathAssets.class.getClassLoader();
	}

	/** The URL of assets/&lt;namespace&gt;/&lt;path&gt;, or null. */
	public static URL find(String namespace, String path) {
		return loader().getResource("assets/" + namespace + "/" + path);
	}

	/** Every assets/&lt;any namespace&gt;/&lt;relative&gt; on the class path, keyed by namespace, in class path order. */
	public static Map<String, List<URL>> findAll(String relative) {
		Map<String, List<URL>> out = new LinkedHashMap<>();
		List<String> seen = new ArrayList<>();
		try {
			Enumeration<URL> roots = loader().getResources("assets");
			while (roots.hasMoreElements()) {
				scan(roots.nextElement(), relative, out, seen);
			}
		} catch (IOException e) {
			// a class path that cannot be listed contributes nothing
		}
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			if (entry.isEmpty()) continue;
			try {
				File file = new File(entry);
				if (file.isDirectory()) {
					scan(new File(file, "assets").toURI().toURL(), relative, out, seen);
				} else if (file.isFile()) {
					scan(URI.create("jar:" + file.toURI() + "!/assets").toURL(), relative, out, seen);
				}
			} catch (IOException e) {
				// skip unreadable entries
			}
		}
		return out;
	}

	private static void scan(URL assets, String relative, Map<String, List<URL>> out, List<String> seen) throws IOException {
		if (seen.contains(assets.toString())) return;
		seen.add(assets.toString());
		if ("file".equals(assets.getProtocol())) {
			Path dir;
			try {
				dir = Path.of(assets.toURI());
			} catch (Exception e) {
				return;
			}
			if (!Files.isDirectory(dir)) return;
			try (Stream<Path> namespaces = Files.list(dir)) {
				for (Path ns : namespaces.sorted().toList()) {
					Path file = ns.resolve(relative);
					if (Files.isRegularFile(file)) add(out, ns.getFileName().toString(), file.toUri().toURL());
				}
			}
		} else if ("jar".equals(assets.getProtocol())) {
			JarURLConnection connection = (JarURLConnection) assets.openConnection();
			connection.setUseCaches(false);
			try (JarFile jar = new JarFile(jarFile(connection.getJarFileURL()))) {
				String base = connection.getJarFileURL().toString();
				for (Enumeration<? extends ZipEntry> entries = jar.entries(); entries.hasMoreElements();) {
					String name = entries.nextElement().getName();
					if (!name.startsWith("assets/") || !name.endsWith("/" + relative)) continue;
					String ns = name.substring("assets/".length(), name.length() - relative.length() - 1);
					if (!ns.isEmpty() && ns.indexOf('/') < 0) add(out, ns, URI.create("jar:" + base + "!/" + name).toURL());
				}
			} catch (IOException e) {
				// not a readable jar
			}
		}
	}

	private static File jarFile(URL url) {
		try {
			return new File(url.toURI());
		} catch (Exception e) {
			return new File(url.getFile());
		}
	}

	private static void add(Map<String, List<URL>> out, String namespace, URL url) {
		List<URL> list = out.computeIfAbsent(namespace, k -> new ArrayList<>());
		if (list.stream().noneMatch(u -> u.toString().equals(url.toString()))) list.add(url);
	}
}
