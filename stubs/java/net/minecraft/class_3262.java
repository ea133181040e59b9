// Stand-in for Minecraft's ResourcePack (intermediary class_3262): a source of asset files and root files (pack.mcmeta).
package net.minecraft;

import java.io.InputStream;

public interface class_3262 extends AutoCloseable {
	/** openRoot: a file at the pack root, or null. */
	class_7367<InputStream> method_14410(String... segments);

	/** open: assets/&lt;ns&gt;/&lt;path&gt; (or data/...), or null. */
	class_7367<InputStream> method_14405(class_3264 type, class_2960 id);

	/** getInfo. */
	class_9224 method_56926();

	/** getId. */
	default String method_14409() {
		return method_56926().id();
	}

	@Override
	void close();
}
