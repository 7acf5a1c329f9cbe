package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/** A list of tokens with a current position, consumed by {@link TokenPatternBase}s. */
public class TokenStream {

	/** The tokens. */
	private final List<IToken> tokens;

	/** Index of the next token. */
	private int position;

	/** Constructor. */
	public TokenStream(List<IToken> tokens, int position) {
		this.tokens = tokens;
		// The position is not checked against the list; a position past the end simply makes the
		// stream exhausted.
		this.position = position;
	}

	/** Returns the index of the next token. */
	public int getPosition() {
		return position;
	}

	/** Sets the index of the next token. */
	public void setPosition(int position) {
		this.position = position;
	}

	/** Returns whether all tokens are consumed. */
	public boolean isExhausted() {
		// Positions beyond the end also count as exhausted.
		return position >= tokens.size();
	}

	/** Returns the next token without consuming it (null if exhausted). */
	public IToken peek() {
		if (isExhausted()) {
			return null;
		}
		return tokens.get(position);
	}

	/** Returns the tokens between the two indices (end exclusive). */
	public List<IToken> getTokens(int start, int end) {
		// This is a view of the list, not a copy; start equal to end gives an empty list.
		return tokens.subList(start, end);
	}

	/** Returns the number of tokens. */
	public int size() {
		return tokens.size();
	}
}
