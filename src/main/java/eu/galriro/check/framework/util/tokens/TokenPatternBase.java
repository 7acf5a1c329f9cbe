package eu.galriro.check.framework.util.tokens;

/**
 * Base class of the parts of a {@link TokenPattern}. A part matches at the current position of a {@link TokenStream}
 * and advances it past the matched tokens; the matched tokens may be captured in a numbered group.
 */
public abstract class TokenPatternBase {

	/** Index of the group capturing the tokens matched by this part (negative for none). */
	int groupIndex = -1;

	/**
	 * Matches at the current position of the stream and, on success, records the end of the match and the group.
	 * Returns null if the part does not match (the position of the stream is undefined then).
	 */
	public TokenPatternMatch matches(TokenStream stream) {
		// The start is taken before matching so that the tokens consumed by the part can be read
		// back afterwards for the group.
		int start = stream.getPosition();
		TokenPatternMatch match = matchesLocally(stream);
		if (match != null) {
			// The end comes from the stream, not from the part, so every part reports exactly
			// where it stopped.
			match.setEndIndex(stream.getPosition());
			if (groupIndex >= 0) {
				match.addToGroup(groupIndex, stream.getTokens(start, stream.getPosition()));
			}
		}
		// On failure the stream is not reset; a caller that tries alternatives has to restore the
		// position itself.
		return match;
	}

	/** Matches this part at the current position of the stream, advancing it; returns null if it does not match. */
	public abstract TokenPatternMatch matchesLocally(TokenStream stream);

	/** Creates an empty match starting at the current position of the stream. */
	protected TokenPatternMatch createMatch(TokenStream stream) {
		return new TokenPatternMatch(stream.getPosition());
	}
}
