package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.IdManager;

/**
 * Normalizer usable for most languages: identifiers are replaced by consistently numbered names and literals by their
 * kind; other tokens keep their text (lower case for case insensitive languages). Conservative normalization keeps
 * identifiers and literals.
 */
public class GenericNormalizer implements ITokenNormalizer {

	/** Prefix of normalized identifiers. */
	private static final String IDENTIFIER_PREFIX = "id";

	/** {@inheritDoc} */
	@Override
	public int normalize(List<IToken> tokens, int tokenIndex, IdManager<String> idManager,
			ITokenReporter tokenReporter) {
		int skipped = shouldBeSkipped(tokens, tokenIndex, tokenReporter);
		if (skipped > 0) {
			// normalize returns only the tokens consumed after the current one, so the current one
			// is subtracted: skipping 2 returns 1.
			return skipped - 1;
		}
		IToken token = tokens.get(tokenIndex);
		ETokenType type = token.getType();
		// Whitespace produces no report at all, in either normal or conservative normalization.
		if (isSkippedTokenType(type)) {
			return 0;
		}
		String content = caseNormalized(token);
		String normalized = normalizeContent(type, content, idManager);
		// Identifiers and literals report their case normalized text as the conservative form;
		// other tokens report one form for both.
		if (supportConservativeNormalization(type)) {
			tokenReporter.report(normalized, content);
		} else {
			tokenReporter.report(normalized);
		}
		return 0;
	}

	/** Returns the token text, lower case for case insensitive languages. */
	private static String caseNormalized(IToken token) {
		if (token.getLanguage().isCaseSensitive()) {
			return token.getText();
		}
		return token.getText().toLowerCase();
	}

	/** Returns whether tokens of the type are left out. */
	protected boolean isSkippedTokenType(ETokenType tokenType) {
		return tokenType.getTokenClass() == ETokenClass.WHITESPACE;
	}

	/** Returns the normalized form of a token. */
	protected String normalizeContent(ETokenType tokenType, String content, IdManager<String> idManager) {
		if (tokenType.getTokenClass() == ETokenClass.IDENTIFIER) {
			return normalizeString(content, idManager);
		}
		if (tokenType.getTokenClass() == ETokenClass.LITERAL) {
			// Literals become their token type name, so literals of the same type with different
			// values still match.
			return tokenType.name();
		}
		return content;
	}

	/** Returns whether tokens of the type are kept in conservative normalization. */
	protected boolean supportConservativeNormalization(ETokenType type) {
		ETokenClass tokenClass = type.getTokenClass();
		return tokenClass == ETokenClass.IDENTIFIER || tokenClass == ETokenClass.LITERAL;
	}

	/**
	 * Returns the number of tokens (starting at the current one) to leave out, 0 if the current token is normalized.
	 */
	protected int shouldBeSkipped(List<IToken> tokens, int currentIndex, ITokenReporter tokenReporter) {
		return 0;
	}

	/** Returns the consistently numbered replacement of a name. */
	protected static String normalizeString(String content, IdManager<String> idManager) {
		// The same text within one element always gets the same number, so both occurrences of a
		// name map to the same id.
		return IDENTIFIER_PREFIX + idManager.obtainId(content);
	}
}
