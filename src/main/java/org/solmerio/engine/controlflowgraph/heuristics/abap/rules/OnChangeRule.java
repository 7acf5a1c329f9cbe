package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import org.solmerio.engine.controlflowgraph.heuristics.rules.IfWithoutParenthesesRule;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;

/**
 * Rule for the obsolete ABAP {@code ON CHANGE OF f. ... [ELSE. ...] ENDON.}: the body runs if the field changed, the
 * optional else part otherwise.
 */
public class OnChangeRule extends IfWithoutParenthesesRule {

	/** Constructor. */
	public OnChangeRule(IShallowEntityMatcher elseMatcher) {
		// ON CHANGE OF has no else-if form, so only the given else matcher can consume a following
		// part.
		super(IShallowEntityMatcher.NULL_MATCHER, elseMatcher);
	}
}
