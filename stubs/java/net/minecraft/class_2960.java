// Stand-in for Minecraft's Identifier (intermediary class_2960): a namespace:path pair with the real character rules
// (namespace [a-z0-9_.-], path also '/'); the namespace defaults to "minecraft".
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
	private final String namespace;
	private final String path;

	private class_2960(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	/** of(namespace, path); throws on characters an identifier cannot hold. */
	public static class_2960 method_60655(String namespace, String path) {
		if (!isNamespaceValid(namespace) || !isPathValid(path)) {
			// Minecraft throws InvalidIdentifierException here; this stub throws
			// IllegalArgumentException instead, and tryParse below catches that.
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace:path of location: " + namespace + ":" + path);
		}
		return new class_2960(namespace, path);
	}

	/** of("namespace:path"); throws on bad input. */
	public static class_2960 method_60654(String id) {
		int colon = id.indexOf(':');
		if (colon < 0) return method_60656(id);
		String path = id.substring(colon + 1);
		return colon == 0 ? method_60656(path) : method_60655(id.substring(0, colon), path);
	}

	/** ofVanilla(path). */
	public static class_2960 method_60656(String path) {
		return method_60655("minecraft", path);
	}

	/** tryParse("namespace:path"): null on bad input. */
	public static class_2960 method_12829(String id) {
		if (id == null) return null;
		try {
			return method_60654(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** getNamespace. */
	public String method_12836() {
		return namespace;
	}

	/** getPath. */
	public String method_12832() {
		return path;
	}

	/** withPrefixedPath. */
	public class_2960 method_45138(String prefix) {
		return method_60655(namespace, prefix + path);
	}

	/** withSuffixedPath. */
	public class_2960 method_48331(String suffix) {
		return method_60655(namespace, path + suffix);
	}

	public static boolean isNamespaceValid(String namespace) {
		for (int i = 0; i < namespace.length(); i++) {
			char c = namespace.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
		}
		return true;
	}

	public static boolean isPathValid(String path) {
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(class_2960 other) {
		int byPath = path.compareTo(other.path);
		return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
