// Stand-in for Minecraft's DirectoryResourcePack (intermediary class_3259): a resource pack read from a folder.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class class_3259 implements class_3262 {
	private final class_9224 info;
	private final Path root;

	public class_3259(class_9224 info, Path root) {
		this.info = info;
		this.root = root;
	}

	private static class_7367<InputStream> file(Path path) {
		return Files.isRegularFile(path) ? () -> Files.newInputStream(path) : null;
	}

	@Override
	public class_7367<InputStream> method_14410(String... segments) {
		Path path = root;
		for (String segment : segments) path = path.resolve(segment);
		return file(path);
	}

	@Override
	public class_7367<InputStream> method_14405(class_3264 type, class_2960 id) {
		return file(root.resolve(type.method_14413()).resolve(id.method_12836()).resolve(id.method_12832()));
	}

	@Override
	public void method_14408(class_3264 type, String namespace, String prefix, class_7664 consumer) {
		Path base = root.resolve(type.method_14413()).resolve(namespace);
		try (Stream<Path> files = Files.walk(base.resolve(prefix))) {
			for (Path path : files.filter(Files::isRegularFile).toList()) {
				// A file whose name no identifier can hold is skipped, as the game does.
				class_2960 id = class_2960.method_12829(namespace + ":" + base.relativize(path).toString().replace('\\', '/'));
				if (id != null) consumer.accept(id, file(path));
			}
		} catch (IOException e) {
			// no such folder: nothing found
		}
	}

	@Override
	public Set<String> method_14406(class_3264 type) {
		try (Stream<Path> folders = Files.list(root.resolve(type.method_14413()))) {
			// Every folder counts as a namespace here, while the game skips and logs folder names
			// that are not valid namespaces.
			return folders.filter(Files::isDirectory).map(folder -> folder.getFileName().toString()).collect(Collectors.toSet());
		} catch (IOException e) {
			return Set.of();
		}
	}

	@Override
	public class_9224 method_56926() {
		return info;
	}

	@Override
	public void close() {
	}
}
