package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.filters.ConditionTokenPairFilterBase;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Filters null pointer findings on variables that are set as {@code out} argument in a condition, e.g. {@code if (map.TryGetValue(key, out value))}.
 */
public class OutParameterInConditionFalsePositiveFilter extends ConditionTokenPairFilterBase {

	/** {@inheritDoc} */
	@Override
	protected boolean isMatchingPair(IToken token, IToken next, String variable) {
		// The variable must be the token right after out, as in "out value", which is the reverse
		// order of the is filter.
		return token.getText().equals("out") && next.getText().equals(variable);
	}
}
