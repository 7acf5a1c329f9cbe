package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.IdManager;

/**
 * Normalizes the tokens of a language for clone detection.
 */
public interface ITokenNormalizer {

	/**
	 * Normalizes the token at the index, reporting the results to the reporter. Returns the number of following tokens
	 * that are consumed as well (0 for just the current token).
	 *
	 * @param idManager
	 *            assigns consistent numbers to the identifiers of the current element.
	 */
	int normalize(List<IToken> tokens, int tokenIndex, IdManager<String> idManager, ITokenReporter tokenReporter);
}
