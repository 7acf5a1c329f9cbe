package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/** Finds the files below a directory that match Ant include patterns and none of the exclude patterns. */
public class AntPatternDirectoryScanner {

	/**
	 * Returns the paths (relative to the base directory, separated by "/", sorted) of all files that match at least
	 * one include pattern and no exclude pattern.
	 */
	public static String[] scan(String baseDirectory, boolean caseSensitive, String[] includePatterns,
			String[] excludePatterns) throws IOException {
		File base = new File(baseDirectory);
		if (!base.isDirectory()) {
			throw new IOException("Not a directory: " + baseDirectory);
		}
		// Null arrays become empty lists. With no include pattern nothing matches, so the result
		// is empty.
		List<Pattern> includes = convert(includePatterns, caseSensitive);
		List<Pattern> excludes = convert(excludePatterns, caseSensitive);
		List<String> result = new ArrayList<>();
		for (File file : FileSystemUtils.listFilesRecursively(base)) {
			// The path is made relative and uses "/" on every platform, which is the form the
			// converted patterns expect.
			String path = FileSystemUtils
					.normalizeSeparators(base.toPath().relativize(file.toPath()).toString());
			if (matchesAny(includes, path) && !matchesAny(excludes, path)) {
				result.add(path);
			}
		}
		// Sorting gives a stable result regardless of the order the file system lists entries in.
		Collections.sort(result);
		return result.toArray(new String[0]);
	}

	/** Converts the Ant patterns (may be null) to regular expressions. */
	private static List<Pattern> convert(String[] antPatterns, boolean caseSensitive) {
		List<Pattern> result = new ArrayList<>();
		if (antPatterns != null) {
			for (String antPattern : antPatterns) {
				result.add(AntPatternUtils.convertPattern(antPattern, caseSensitive));
			}
		}
		return result;
	}

	/** Returns whether the path matches any of the patterns. */
	private static boolean matchesAny(List<Pattern> patterns, String path) {
		for (Pattern pattern : patterns) {
			// matches() requires the whole relative path to match, not just a part of it.
			if (pattern.matcher(path).matches()) {
				return true;
			}
		}
		return false;
	}
}
