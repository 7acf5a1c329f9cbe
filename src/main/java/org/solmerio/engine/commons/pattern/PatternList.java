package org.solmerio.engine.commons.pattern;

import java.util.ArrayList;
import java.util.regex.Pattern;

/** A list of compiled regular expressions. */
public class PatternList extends ArrayList<Pattern> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Returns whether one of the patterns matches the whole text. */
	public boolean matchesAny(String text) {
		// An empty list matches nothing.
		for (Pattern pattern : this) {
			if (pattern.matcher(text).matches()) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether one of the patterns is found somewhere in the text. */
	public boolean findsAnyIn(String text) {
		// Unlike matchesAny, a partial hit counts here: "ab" is found in "xaby" but does not match
		// it.
		for (Pattern pattern : this) {
			if (pattern.matcher(text).find()) {
				return true;
			}
		}
		return false;
	}
}
