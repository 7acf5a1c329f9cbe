package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Finds the file meant by a C/C++ include when it can not be resolved relative to the including file: among all files
 * whose path ends with the included name, the one sharing the longest path prefix with the including file is taken.
 */
public class CppIncludeLookup {

	/** The index of all source files. */
	private final BasicTokenElementIndex index;

	/** All uniform paths of the index (loaded on first use). */
	private List<String> allPaths;

	/** Constructor. */
	public CppIncludeLookup(BasicTokenElementIndex index) {
		this.index = index;
	}

	/** Returns the uniform path of the included file or null if none is found (or the index can not be read). */
	public String heuristicallyResolveInclude(BasicTokenElementInfo includingElement, String includedName) {
		String suffix = UniformPathUtils.normalizeAllSeparators(includedName);
		// Leading "./" and "../" are stripped because matching is by suffix. For example,
		// "../../inc/a.h" becomes "inc/a.h".
		while (suffix.startsWith("./") || suffix.startsWith("../")) {
			suffix = suffix.substring(suffix.indexOf('/') + 1);
		}
		// An include such as "./" leaves an empty suffix, which would match every path.
		if (suffix.isEmpty()) {
			return null;
		}
		try {
			if (allPaths == null) {
				// Loaded once and cached, so later index changes are not seen. After a read
				// failure it stays null and is retried on the next call.
				allPaths = index.getAllKeys();
			}
		} catch (StorageException e) {
			return null;
		}
		String bestPath = null;
		int bestPrefixLength = -1;
		for (String path : allPaths) {
			// Matches whole path segments only: "a.h" matches "a.h" and "x/a.h" but not "xa.h".
			if (path.equals(suffix) || path.endsWith(UniformPathUtils.SEPARATOR + suffix)) {
				int prefixLength = commonPrefixLength(path, includingElement.getUniformPath());
				// Strict ">": on a tie, the first match in key order wins.
				if (prefixLength > bestPrefixLength) {
					bestPath = path;
					bestPrefixLength = prefixLength;
				}
			}
		}
		return bestPath;
	}

	/** Returns the length of the common prefix of the strings. */
	private static int commonPrefixLength(String first, String second) {
		int length = 0;
		// Counts characters, not segments: "src/ab" and "src/ac" share 5.
		while (length < first.length() && length < second.length() && first.charAt(length) == second.charAt(length)) {
			length++;
		}
		return length;
	}
}
