// Stand-in for Fabric Loader's ModOrigin: where a mod was loaded from (its jar or directory).
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
	List<Path> getPaths();
}
