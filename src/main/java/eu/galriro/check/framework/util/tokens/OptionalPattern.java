package eu.galriro.check.framework.util.tokens;

import java.util.Arrays;

/**
 * Composite matcher. This pattern can be used to find spaces, tokens, that might or might not appear at the
 * given position.
 * 
 */
public class OptionalPattern extends TokenPatternBase {

	/** Pattern to compare against */
	private final TokenPatternBase[] matchers;

	/** Constructor */
	public OptionalPattern(TokenPatternBase[] matchers) {
		this.matchers = matchers;
	}

	/** {@inheritDoc} */
	@Override
	public TokenPatternMatch matchesLocally(TokenStream stream) {
		// If any child fails, the stream is reset here so that the optional part consumes nothing.
		int beforeOptional = stream.getPosition();

		TokenPatternMatch parentMatch = createMatch(stream);
		for (TokenPatternBase matcher : matchers) {
			TokenPatternMatch match = matcher.matches(stream);
			// All children must match for their tokens to be kept; a partial match is discarded
			// completely rather than merged.
			if (match == null) {
				stream.setPosition(beforeOptional);
				// A failure still succeeds overall with an empty match at the original position,
				// which is what makes the pattern optional.
				return createMatch(stream);
			}
			parentMatch.mergeFrom(match);
		}

		return parentMatch;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Optional " + Arrays.toString(matchers);
	}
}
