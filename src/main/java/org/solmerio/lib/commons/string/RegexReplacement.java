package org.solmerio.lib.commons.string;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** A regular expression together with the replacement for its matches. */
public class RegexReplacement {

	/** The compiled pattern. */
	private final Pattern pattern;

	/** The replacement (may contain group references like $1). */
	private final String replacement;

	/**
	 * Constructor.
	 *
	 * @throws PatternSyntaxException
	 *             if the regex is invalid.
	 */
	public RegexReplacement(String regex, String replacement) throws PatternSyntaxException {
		// Compiled once here, so an invalid regex fails at construction rather than at first use.
		this.pattern = Pattern.compile(regex);
		this.replacement = replacement;
	}

	/** Returns the pattern. */
	public Pattern getPattern() {
		return pattern;
	}

	/** Returns the replacement. */
	public String getReplacement() {
		return replacement;
	}
}
