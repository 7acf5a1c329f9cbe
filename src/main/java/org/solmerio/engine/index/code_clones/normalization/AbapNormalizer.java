package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Normalizer for ABAP: additionally, the self reference "me->" is left out (kept in conservative normalization), so
 * accesses with and without it are alike.
 */
public class AbapNormalizer extends GenericNormalizer {

	/** Text of the ABAP self reference. */
	private static final String SELF_REFERENCE = "me";

	/** {@inheritDoc} */
	@Override
	protected int shouldBeSkipped(List<IToken> tokens, int currentIndex, ITokenReporter tokenReporter) {
		IToken token = tokens.get(currentIndex);
		// The text is matched case insensitively. "me" that is not followed by a pointer token is
		// normalized like any other token.
		if (SELF_REFERENCE.equalsIgnoreCase(token.getText()) && currentIndex + 1 < tokens.size()
				&& tokens.get(currentIndex + 1).getType() == ETokenType.POINTERTO) {
			// Both skipped tokens stay in conservative normalization.
			tokenReporter.skippedTokensForConservative(2);
			return 2;
		}
		return 0;
	}
}
