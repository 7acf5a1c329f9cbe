package org.solmerio.engine.index.code_clones.normalization;

/**
 * Receives the normalized forms of tokens from an {@link ITokenNormalizer}.
 */
public interface ITokenReporter {

	/** Reports the normalized form of the current token (the same in normal and conservative normalization). */
	void report(String normalized);

	/** Reports the normalized and the conservatively normalized form of the current token. */
	void report(String normalized, String conservative);

	/**
	 * Reports that the given number of tokens (starting at the current one) are skipped in normal normalization but
	 * kept in conservative normalization.
	 */
	void skippedTokensForConservative(int numberOfSkippedTokens);
}
