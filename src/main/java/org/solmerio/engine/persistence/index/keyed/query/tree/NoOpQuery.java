package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Predicate;

/**
 * The empty query, accepting every object.
 */
public class NoOpQuery implements IQuery {

	/** {@inheritDoc} */
	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) {
		// Accepts everything, so and-ing with this query leaves the other query's result
		// unchanged.
		return object -> true;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "true";
	}
}
