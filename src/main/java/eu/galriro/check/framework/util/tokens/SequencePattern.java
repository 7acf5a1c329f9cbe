package eu.galriro.check.framework.util.tokens;

import java.util.Arrays;

/**
 * Matches a pattern consisting of multiple child matchers that all have to be fulfilled.
 * 
 */
public class SequencePattern extends TokenPatternBase {

	/** Matchers to compare against */
	private final TokenPatternBase[] matchers;

	/** Constructor */
	public SequencePattern(TokenPatternBase[] matchers) {
		this.matchers = matchers;
	}

	/** {@inheritDoc} */
	@Override
	public TokenPatternMatch matchesLocally(TokenStream stream) {
		// The parent match is created before any child consumes tokens, so it begins at the
		// sequence's start position.
		TokenPatternMatch parentMatch = createMatch(stream);

		// With an empty array the sequence always succeeds with an empty match.
		for (TokenPatternBase matcher : matchers) {
			TokenPatternMatch match = matcher.matches(stream);
			if (match == null) {
				// The stream is not rewound on failure; the caller, such as the alternative
				// pattern, must reset the position.
				return null;
			}
			parentMatch.mergeFrom(match);
		}

		return parentMatch;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Sequence " + Arrays.toString(matchers);
	}
}
