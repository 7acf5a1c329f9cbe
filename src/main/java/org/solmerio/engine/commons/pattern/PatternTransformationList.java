package org.solmerio.engine.commons.pattern;

import java.util.ArrayList;

import org.solmerio.lib.commons.string.RegexReplacement;

/** A list of regex replacements that are applied one after the other. */
public class PatternTransformationList extends ArrayList<RegexReplacement> {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Applies all replacements (each to all matches) in list order and returns the result. */
	public String applyTransformation(String text) {
		String result = text;
		for (RegexReplacement replacement : this) {
			// Each replacement works on the output of the previous one: [a→b, b→c] turns "a" into
			// "c". An empty list returns the text unchanged.
			result = replacement.getPattern().matcher(result).replaceAll(replacement.getReplacement());
		}
		return result;
	}
}
