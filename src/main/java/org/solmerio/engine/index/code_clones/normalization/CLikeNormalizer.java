package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.code_clones.core.TokenUnit;
import org.solmerio.lib.commons.collections.IdManager;

/** Most basic normalization for c-like languages. */
class CLikeNormalizer extends GenericNormalizer {

	/** All modifier types that should be skipped. */
	private static final Set<ETokenType> SKIPPED_MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.INTERNAL, ETokenType.PRIVATE, ETokenType.FINAL, ETokenType.OVERRIDE);

	/**
	 * All token types that should be skipped in the resulting clone units. It
	 * contains the modifier types aswell.
	 */
	private static final Set<ETokenType> SKIPPED_TOKENS = EnumSet.noneOf(ETokenType.class);
	static {
		// Modifiers are merged into the general skip set, so one lookup in isSkippedTokenType
		// covers both groups.
		SKIPPED_TOKENS.addAll(SKIPPED_MODIFIERS);
		SKIPPED_TOKENS.add(ETokenType.PREPROCESSOR_DIRECTIVE);
	}

	/** Return whether token should be skipped. */
	@Override
	protected boolean isSkippedTokenType(ETokenType tokenType) {
		// Skips from the base class still apply; this only adds the C-like modifiers and
		// preprocessor directives.
		return super.isSkippedTokenType(tokenType) || SKIPPED_TOKENS.contains(tokenType);
	}

	/** Normalize token with given type. */
	@Override
	protected String normalizeContent(ETokenType tokenType, String content, IdManager<String> idManager) {

		// C-like languages sometimes have type declarations without space
		// between type and variable name. Normalize type keywords to recognize
		// deviations in the type name.
		if (TokenUnit.TYPE_KEYWORDS.contains(tokenType)) {
			// Type keywords are handled here before the base class, so its own treatment of these
			// types never applies.
			return normalizeString(content, idManager);
		}

		return super.normalizeContent(tokenType, content, idManager);
	}

	@Override
	protected boolean supportConservativeNormalization(ETokenType type) {
		// Type keywords get a separate conservative form as well, in line with their special
		// handling in normalizeContent.
		return super.supportConservativeNormalization(type) || TokenUnit.TYPE_KEYWORDS.contains(type);
	}

	@Override
	protected int shouldBeSkipped(List<IToken> tokens, int currentIndex, ITokenReporter tokenReporter) {
		// Detect pattern this.foo ->foo
		ETokenType tokenType = tokens.get(currentIndex).getType();
		// The bounds check keeps a trailing "this" at the end of the stream from reading past the
		// list.
		if (tokenType == ETokenType.THIS && currentIndex + 1 < tokens.size()) {
			ETokenType lookahead = tokens.get(currentIndex + 1).getType();
			// A result of 2 covers "this" and the "." or "->" after it. Nothing is reported for
			// the conservative stream here, so "this." is absent from both streams.
			if (lookahead == ETokenType.DOT || lookahead == ETokenType.POINTERTO) {
				return 2;
			}
		}

		// Detect pattern x.y ->y for conservative token streams
		if (tokenType == ETokenType.IDENTIFIER && currentIndex + 1 < tokens.size()) {
			ETokenType lookahead = tokens.get(currentIndex + 1).getType();
			if (lookahead == ETokenType.DOT || lookahead == ETokenType.SCOPE) {
				// For "x.y" or "x::y", both tokens are still reported to the conservative stream,
				// so only the normal stream loses the qualifier.
				tokenReporter.skippedTokensForConservative(2);
				return 2;
			}
		}

		// Zero means the current token is not skipped.
		return 0;
	}

}
