package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.core.core.SolmeRioException;

/** Extracts the condition of a conditional statement. */
public interface IConditionExtractor {

	/**
	 * Returns the condition of the entity or null if it has no explicit condition
	 * (e.g. a for-each loop or a for loop without condition).
	 */
	Condition extractCondition(ShallowEntity entity) throws SolmeRioException;
}
