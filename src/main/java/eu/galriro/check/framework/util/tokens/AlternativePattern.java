package eu.galriro.check.framework.util.tokens;

import java.util.Arrays;

/**
 * Corresponds to OR connector. This is the most basic composite matcher.
 * 
 */
public class AlternativePattern extends TokenPatternBase {

	/** Matchers to compare against */
	private final TokenPatternBase[] matchers;

	/** Constructor */
	public AlternativePattern(TokenPatternBase[] matchers) {
		this.matchers = matchers;
	}

	/** {@inheritDoc} */
	@Override
	public TokenPatternMatch matchesLocally(TokenStream stream) {
		// Each alternative must start from the same position, so the position is saved before
		// trying any of them.
		int beforeAlternative = stream.getPosition();

		for (TokenPatternBase matcher : matchers) {
			TokenPatternMatch match = matcher.matches(stream);
			if (match != null) {
				return match;
			}
			// A failed alternative may have consumed tokens; rewinding prevents the next one from
			// starting mid-stream.
			stream.setPosition(beforeAlternative);
		}

		// Reached only when every alternative fails, or when the array is empty.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Alternative " + Arrays.toString(matchers);
	}
}
