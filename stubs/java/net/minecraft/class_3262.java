// Stand-in for Minecraft's ResourcePack (intermediary class_3262): a source of asset files (opened by id or listed) and root
// files (pack.mcmeta).
package net.minecraft;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

public interface class_3262 extends AutoCloseable {
	/** openRoot: a file at the pack root, or null. */
	class_7367<InputStream> method_14410(String... segments);

	/** open: assets/&lt;ns&gt;/&lt;path&gt; (or data/...), or null. */
	class_7367<InputStream> method_14405(class_3264 type, class_2960 id);

	/** findResources: every file under assets/&lt;namespace&gt;/&lt;prefix&gt;/ (or data/...), by id. */
	void method_14408(class_3264 type, String namespace, String prefix, class_7664 consumer);

	/** getNamespaces: the namespace folders under assets/ (or data/). */
	Set<String> method_14406(class_3264 type);

	/** getInfo. */
	class_9224 method_56926();

	/** getId. */
	default String method_14409() {
		return method_56926().id();
	}

	@Override
	void close();

	/** ResultConsumer. */
	interface class_7664 extends BiConsumer<class_2960, class_7367<InputStream>> {
	}
}
