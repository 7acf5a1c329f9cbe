package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.TokenUtils;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * An iterator for {@link IToken}s used in the
 * {@link MethodRefactoringDetectorStrategyBase} to check the equality of the
 * variable types.
 */
public class TypeAwareTokenListIterator {

	/** The tokens of this token stream. */
	private List<IToken> tokens;

	/** The token index position. */
	private int tokenPos = 0;

	/** The type lookup. */
	private final ScopedTypeLookup typeLookup;

	/***
	 * Initializes the {@link TypeAwareTokenListIterator} with the given token list.
	 */
	public TypeAwareTokenListIterator(List<IToken> tokens, ScopedTypeLookup typeLookup) {
		this.tokens = tokens;
		this.typeLookup = typeLookup;
	}

	/** Returns the current token. */
	public IToken getCurrentToken() {
		return getToken(tokenPos);
	}

	/***
	 * Returns the token at the given position.
	 *
	 * @param pos
	 *            - The token position.
	 * @throws AssertionError
	 *             if pos is out of bounds of the token stream.
	 */
	public IToken getToken(int pos) throws AssertionError {
		// Negative offsets from isOfAnyType also land here, so looking behind the start fails this
		// assertion.
		CCSMAssert.isTrue(0 <= pos && pos < tokens.size(),"Token position is out of bounds!");

		return tokens.get(pos);
	}

	/** Returns whether the next tokens match the given types. */
	public boolean isOfType(int offset, ETokenType... tokenTypes) {
		// Offsets may be negative to check the tokens before the current position.
		return TokenStreamUtils.hasTokenTypeSequence(tokens, tokenPos + offset, tokenTypes);
	}

	/** Returns whether the token is one of the given types. */
	public boolean isOfAnyType(int offset, EnumSet<ETokenType> tokenTypes) {
		return tokenTypes.contains(getToken(tokenPos + offset).getType());
	}

	/** Returns whether the iterator points to a position that contains a token. */
	public boolean hasMoreTokens() {
		return tokenPos < tokens.size();
	}

	/***
	 * Returns the type for a variable name from the {@link ScopedTypeLookup} if
	 * set; otherwise the method returns <code>null</code>.
	 */
	public TypedVariable getTypeInfo(String variableName) {
		if (typeLookup == null) {
			return null;
		}
		return typeLookup.getTypeInfo(variableName);
	}

	/**
	 * Return true if {@code sublist} matches the tokens starting at
	 * {@code tokenPos} (token names and types must be equal).
	 */
	public boolean isSublist(List<IToken> sublist) {
		// Check bounds
		int endIndex = tokenPos + sublist.size();
		// A negative endIndex can only come from a negative tokenPos.
		if (endIndex < 0 || endIndex > tokens.size()) {
			return false;
		}
		// Token by token, check equality
		for (int j = 0; j < sublist.size(); j++) {
			if (!tokenNameAndTypesEqual(sublist.get(j), tokens.get(tokenPos + j))) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the tokens have the same name and the same type. */
	private static boolean tokenNameAndTypesEqual(IToken token1, IToken token2) {
		if (token1.getType() != token2.getType()) {
			return false;
		}
		// Compare texts case-sensitively if the language is case-sensitive or
		// the token type is always case-sensitive.
		if (token1.getLanguage().isCaseSensitive() || TokenUtils.ALWAYS_CASE_SENSITIVE_TOKEN_TYPES.contains(token1
				.getType())) {
			return token1.getText().equals(token2.getText());
		}
		return token1.getText().equalsIgnoreCase(token2.getText());
	}

	/**
	 * Returns whether the current tokens have the same name and the same type as
	 * the other iterators current token.
	 */
	public boolean currentTokenNameAndTypesEqual(TypeAwareTokenListIterator other) {
		return tokenNameAndTypesEqual(getCurrentToken(), other.getCurrentToken());
	}

	@Override
	public String toString() {
		String text = "";
		// The window shows up to ten tokens on each side, with the current one marked by angle
		// brackets; for example, at position 3 it covers indices 0 to 12.
		int start = Math.max(tokenPos - 10, 0);
		int end = Math.min(tokenPos + 10, tokens.size());
		for (int i = start; i < end; i++) {
			if (i == tokenPos) {
				text += " >>" + tokens.get(i).getText() + "<<";
			} else {
				text += " " + tokens.get(i).getText();
			}
		}
		return text;
	}

	/***
	 * Returns the {@link #tokenPos}.
	 *
	 * @return {@link #tokenPos}
	 */
	public int getTokenPos() {
		return tokenPos;
	}

	/**
	 * Increases the {@link #tokenPos} by the given offset.
	 *
	 * @param offset
	 *            - The offset to increase to {@link #tokenPos}.
	 */
	public void incTokenPos(int offset) {
		// No bounds check is done here; hasMoreTokens or getToken catch a position that runs past
		// the end.
		tokenPos += offset;
	}

	/***
	 * Sets the {@link #tokenPos}.
	 *
	 * @param pos
	 *            - The new token position.
	 */
	public void setTokenPos(int pos) {
		this.tokenPos = pos;
	}
}
