package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.filters.ConditionTokenPairFilterBase;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Filters null pointer findings on variables that are checked with {@code instanceof} in a condition of the method, as such a check implies non-null.
 */
public class InstanceofNullPointerFilter extends ConditionTokenPairFilterBase {

	/** {@inheritDoc} */
	@Override
	protected boolean isMatchingPair(IToken token, IToken next, String variable) {
		// Only directly adjacent tokens match, as in "x instanceof Foo", and the variable must
		// come first.
		return token.getText().equals(variable) && next.getText().equals("instanceof");
	}
}
