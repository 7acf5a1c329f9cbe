package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Filters findings on variables that are assigned within a condition, e.g.
 * {@code while ((line = reader.readLine()) != null)}, as the heuristic cannot
 * relate the assignment to the check.
 */
public class AssignmentInConditionFalsePositiveFilter extends ConditionTokenPairFilterBase {

	/** {@inheritDoc} */
	@Override
	protected boolean isMatchingPair(IToken token, IToken next, String variable) {
		// Only the variable token directly followed by an assignment token matches, anywhere in a
		// condition of the method, not only in the reported statement.
		return token.getText().equals(variable) && next.getType() == ETokenType.EQ;
	}
}
