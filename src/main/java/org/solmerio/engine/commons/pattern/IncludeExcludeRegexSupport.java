package org.solmerio.engine.commons.pattern;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Decides inclusion of names (e.g. branch names) by regular expressions: a
 * name is included if it fully matches an include pattern and no exclude
 * pattern. Without include patterns nothing is included.
 */
public class IncludeExcludeRegexSupport implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The include patterns. */
	private final PatternList includePatterns = new PatternList();

	/** The exclude patterns. */
	private final PatternList excludePatterns = new PatternList();

	/** Adds an include pattern (a regular expression). */
	public void addIncludePattern(String regex) {
		// Compiling when the pattern is added makes an invalid expression fail here with a
		// PatternSyntaxException, not later when names are checked.
		includePatterns.add(Pattern.compile(regex));
	}

	/** Adds an exclude pattern (a regular expression). */
	public void addExcludePattern(String regex) {
		excludePatterns.add(Pattern.compile(regex));
	}

	/** Returns whether the name is included. */
	public boolean isIncluded(String name) {
		// Exclusion wins over inclusion. With no include patterns matchesAny is false, so nothing
		// is included. A pattern must match the whole name: "rel.*" includes "release" but not
		// "prerelease".
		return includePatterns.matchesAny(name) && !isExplicitlyExcluded(name);
	}

	/** Returns whether the name matches an exclude pattern. */
	public boolean isExplicitlyExcluded(String name) {
		return excludePatterns.matchesAny(name);
	}
}
