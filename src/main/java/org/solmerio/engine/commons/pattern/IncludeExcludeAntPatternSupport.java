package org.solmerio.engine.commons.pattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Decides inclusion of paths by Ant patterns: a path is included if it
 * matches an include pattern and no exclude pattern. Without include patterns
 * nothing is included (use '**' to include everything).
 */
public class IncludeExcludeAntPatternSupport implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The include patterns as given. */
	private final List<String> includePatterns = new ArrayList<>();

	/** The exclude patterns as given. */
	private final List<String> excludePatterns = new ArrayList<>();

	/** The compiled include patterns. */
	private final PatternList compiledIncludes = new PatternList();

	/** The compiled exclude patterns. */
	private final PatternList compiledExcludes = new PatternList();

	/** Adds an include pattern. */
	public void addIncludePattern(String antPattern) {
		// Raw patterns are kept alongside the compiled ones because canSubPathsBeIncluded works on
		// their segments.
		includePatterns.add(antPattern);
		compiledIncludes.add(AntPatternUtils.convertPattern(antPattern, true));
	}

	/** Adds an exclude pattern. */
	public void addExcludePattern(String antPattern) {
		excludePatterns.add(antPattern);
		compiledExcludes.add(AntPatternUtils.convertPattern(antPattern, true));
	}

	/** Returns the include patterns. */
	public List<String> getIncludePatterns() {
		return includePatterns;
	}

	/** Returns the exclude patterns. */
	public List<String> getExcludePatterns() {
		return excludePatterns;
	}

	/** Returns whether the path is included. */
	public boolean isIncluded(String path) {
		// Paths are normalized before matching; patterns are used as given.
		String normalized = UniformPathUtils.normalizeAllSeparators(path);
		return compiledIncludes.matchesAny(normalized) && !compiledExcludes.matchesAny(normalized);
	}

	/**
	 * Returns whether a path below the given directory path may be included. If
	 * false, no path having the directory as prefix can be included, so the
	 * directory need not be traversed.
	 */
	public boolean canSubPathsBeIncluded(String directoryPath) {
		// The answer is conservative: true does not promise a match, and false means no path below
		// the directory can be included.
		String[] directorySegments = UniformPathUtils.splitPath(UniformPathUtils.normalizeAllSeparators(directoryPath));
		if (isExcludedCompletely(directorySegments)) {
			return false;
		}
		for (String includePattern : includePatterns) {
			if (prefixMayMatch(UniformPathUtils.splitPath(includePattern), directorySegments)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the pattern segments may match paths starting with the directory segments. */
	private static boolean prefixMayMatch(String[] patternSegments, String[] directorySegments) {
		for (int i = 0; i < directorySegments.length; i++) {
			if (i >= patternSegments.length) {
				return false;
			}
			String patternSegment = patternSegments[i];
			if (patternSegment.equals("**")) {
				return true;
			}
			if (!AntPatternUtils.convertPattern(patternSegment, true).matcher(directorySegments[i]).matches()) {
				return false;
			}
		}
		// Every directory segment matched, so the pattern may continue below the directory. An
		// empty segment array also gives true.
		return true;
	}

	/** Returns whether an exclude pattern ending in '/**' covers the directory or one of its ancestors. */
	private boolean isExcludedCompletely(String[] directorySegments) {
		for (String excludePattern : excludePatterns) {
			if (!excludePattern.endsWith("/**")) {
				continue;
			}
			Pattern prefix = AntPatternUtils.convertPattern(excludePattern.substring(0, excludePattern.length() - 3),
					true);
			StringBuilder ancestor = new StringBuilder();
			for (String segment : directorySegments) {
				if (ancestor.length() > 0) {
					ancestor.append(UniformPathUtils.SEPARATOR);
				}
				ancestor.append(segment);
				if (prefix.matcher(ancestor).matches()) {
					return true;
				}
			}
		}
		return false;
	}
}
