package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import org.solmerio.engine.controlflowgraph.heuristics.rules.IfWithoutParenthesesRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;

/**
 * Rule for ABAP control level blocks in loops ({@code AT FIRST}, {@code AT NEW f}, {@code AT END OF f}, ...
 * {@code ENDAT}): the body runs only if the control level changes, like an if without else.
 */
public class AbapAtRule extends IfWithoutParenthesesRule {

	/** Constructor. */
	public AbapAtRule() {
		// No else-if or else matcher is given, so the body is the only branch and no following
		// sibling is consumed as an alternative.
		super(IShallowEntityMatcher.NULL_MATCHER, IShallowEntityMatcher.NULL_MATCHER);
	}
}
