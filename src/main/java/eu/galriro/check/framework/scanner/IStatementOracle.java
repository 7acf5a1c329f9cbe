package eu.galriro.check.framework.scanner;

import org.solmerio.lib.commons.collections.ILookahead;

/** Decides which tokens end a statement of a language. */
public interface IStatementOracle {

	/**
	 * Returns whether a token of the given type ends a statement. The lookahead gives access to the tokens following
	 * (offset 0 is the token itself, null beyond the end).
	 */
	<X extends Exception> boolean isEndOfStatementToken(ETokenType tokenType, ILookahead<IToken, X> lookahead)
			throws X;
}
