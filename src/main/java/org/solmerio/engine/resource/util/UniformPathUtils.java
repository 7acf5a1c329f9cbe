package org.solmerio.engine.resource.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for uniform paths. Uniform paths use '/' as separator and
 * have no leading slash (e.g. "src/main/Foo.java").
 */
public class UniformPathUtils {

	/** The separator of uniform paths. */
	public static final String SEPARATOR = "/";

	/** Replaces all backslashes by {@link #SEPARATOR}. */
	public static String normalizeAllSeparators(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * Cleans the path: normalizes separators, removes duplicate separators and
	 * '.' segments, resolves '..' segments and removes leading separators. A
	 * trailing separator is kept; the root path "/" stays as it is.
	 */
	public static String cleanPath(String path) {
		String normalized = normalizeAllSeparators(path);
		// Without this, "/" has no segments and would become the empty string.
		if (normalized.equals(SEPARATOR)) {
			return SEPARATOR;
		}
		String result = concatenate(resolveSegments(normalized));
		// The trailing separator comes back only if something remains, so "./" gives "" rather
		// than "/".
		if (normalized.endsWith(SEPARATOR) && !result.isEmpty()) {
			result += SEPARATOR;
		}
		return result;
	}

	/** Splits the path into its non-empty segments, resolving '.' and '..'. */
	private static String[] resolveSegments(String path) {
		List<String> segments = new ArrayList<>();
		for (String segment : splitPath(path)) {
			if (segment.equals(".")) {
				continue;
			}
			// ".." removes the previous segment unless there is none or it is itself "..". So
			// "../../a/.." gives "../.." and leading ".." segments are kept.
			if (segment.equals("..") && !segments.isEmpty() && !segments.get(segments.size() - 1).equals("..")) {
				segments.remove(segments.size() - 1);
			} else {
				segments.add(segment);
			}
		}
		return segments.toArray(new String[segments.size()]);
	}

	/** Returns the non-empty segments of the path. */
	public static String[] splitPath(String path) {
		List<String> segments = new ArrayList<>();
		// Splitting leaves empty strings for leading or doubled separators; they are dropped, so
		// "/a//b" gives ["a", "b"].
		for (String segment : path.split(SEPARATOR)) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		return segments.toArray(new String[segments.size()]);
	}

	/** Joins the given parts with the separator, avoiding empty segments and duplicate separators. */
	public static String concatenate(String... parts) {
		List<String> segments = new ArrayList<>();
		for (String part : parts) {
			String stripped = StringUtils.stripSuffix(StringUtils.stripPrefix(part, SEPARATOR), SEPARATOR);
			// Parts empty after stripping are skipped, so concatenate("a/", "", "/b") gives "a/b".
			if (!stripped.isEmpty()) {
				segments.add(stripped);
			}
		}
		return String.join(SEPARATOR, segments);
	}

	/** Returns the parent path (without trailing separator) or the empty string for top-level paths. */
	public static String getParentPath(String path) {
		// The trailing separator is stripped first, so "a/b/" and "a/b" both give "a".
		String stripped = StringUtils.stripSuffix(path, SEPARATOR);
		int index = stripped.lastIndexOf(SEPARATOR);
		if (index < 0) {
			return StringUtils.EMPTY_STRING;
		}
		return stripped.substring(0, index);
	}

	/** Returns the last segment of the path. */
	public static String getElementName(String path) {
		String stripped = StringUtils.stripSuffix(path, SEPARATOR);
		// Without a separator lastIndexOf is -1, so the whole name is returned.
		return stripped.substring(stripped.lastIndexOf(SEPARATOR) + 1);
	}

	/** Returns the extension of the last segment (without dot) or the empty string if there is none. */
	public static String getExtension(String path) {
		String name = getElementName(path);
		// Only the last dot counts: "x.tar.gz" gives "gz"; a name without a dot gives "".
		int index = name.lastIndexOf('.');
		if (index < 0) {
			return StringUtils.EMPTY_STRING;
		}
		return name.substring(index + 1);
	}

	/** Returns the first segment of the path, which (for full paths) denotes the project. */
	public static String extractProject(String path) {
		// Separators are normalized first, so "proj\\src" also yields "proj".
		String[] segments = splitPath(normalizeAllSeparators(path));
		if (segments.length == 0) {
			return StringUtils.EMPTY_STRING;
		}
		return segments[0];
	}

	/**
	 * Resolves the relative path against the directory of the given path. The
	 * part after the last separator of the base path is considered a file name
	 * and removed, so "a/b/c.h" and "a/b/" both resolve "../d.h" to "a/d.h".
	 */
	public static String resolveRelativePath(String basePath, String relativePath) {
		String normalizedBase = normalizeAllSeparators(basePath);
		// Keeps everything up to and including the last separator; without one the directory is
		// empty. "a/b/c.h" gives "a/b/", then "a/b/../d.h" is cleaned to "a/d.h".
		String directory = normalizedBase.substring(0, normalizedBase.lastIndexOf(SEPARATOR) + 1);
		return cleanPath(directory + normalizeAllSeparators(relativePath));
	}
}
