package com.melnevo.index.code_change.refactoring_detection;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.typetracker.TypedVariable;

/** Iterates the tokens of the old and the new version of a method in parallel. */
public class ParallelTokenListIterator {

	/** Iterator over the old tokens. */
	private final TypeAwareTokenListIterator oldTokens;

	/** Iterator over the new tokens. */
	private final TypeAwareTokenListIterator newTokens;

	/** Constructor. */
	public ParallelTokenListIterator(TypeAwareTokenListIterator oldTokens, TypeAwareTokenListIterator newTokens) {
		this.oldTokens = oldTokens;
		this.newTokens = newTokens;
	}

	/** Returns whether both iterators have more tokens. */
	public boolean hasMoreTokens() {
		// Iteration stops as soon as either list is exhausted.
		return oldTokens.hasMoreTokens() && newTokens.hasMoreTokens();
	}

	/** Advances both iterators by one token. */
	public void next() {
		// Both positions move in lockstep, so the current index always refers to the same position
		// in both versions.
		oldTokens.incTokenPos(1);
		newTokens.incTokenPos(1);
	}

	/** Returns whether the current tokens are equal in text and type. */
	public boolean currentTokensEqual() {
		return oldTokens.currentTokenNameAndTypesEqual(newTokens);
	}

	/** Returns whether the current tokens have the same type, which is one of the given ones. */
	public boolean bothOfSameTypeIn(java.util.EnumSet<ETokenType> types) {
		// Only the old token is checked against the set; that suffices because both types must be
		// equal.
		return oldTokens.getCurrentToken().getType() == newTokens.getCurrentToken().getType()
				&& oldTokens.isOfAnyType(0, types);
	}

	/**
	 * Returns whether, in both versions, the tokens starting at the given offset
	 * (relative to the current token) have the given types.
	 */
	public boolean bothMatchTypeSequence(int offset, ETokenType... types) {
		// Offset 0 is the current token; the types must match one after another starting there.
		return oldTokens.isOfType(offset, types) && newTokens.isOfType(offset, types);
	}

	/** Returns the text of the current old token. */
	public String getOldTokenText() {
		return oldTokens.getCurrentToken().getText();
	}

	/** Returns the text of the current new token. */
	public String getNewTokenText() {
		return newTokens.getCurrentToken().getText();
	}

	/** Returns the type information of the current old token (or null). */
	public TypedVariable getOldTypeInfo() {
		// Looked up by the token text in the old version's scope; null if the text is no known
		// variable.
		return oldTokens.getTypeInfo(getOldTokenText());
	}

	/** Returns the type information of the current new token (or null). */
	public TypedVariable getNewTypeInfo() {
		return newTokens.getTypeInfo(getNewTokenText());
	}
}
