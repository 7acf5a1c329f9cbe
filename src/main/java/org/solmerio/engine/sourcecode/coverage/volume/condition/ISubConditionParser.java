package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.List;

/** Splits a condition into its atomic, non-constant sub-conditions. */
public interface ISubConditionParser {

	/**
	 * Returns the atomic sub-conditions joined by logical operators, without
	 * constant ones (so the result is empty for a constant condition).
	 */
	List<Condition> getSubConditions(Condition condition);
}
