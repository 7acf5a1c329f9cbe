/*
 * Conjunction node of a parsed query tree: it compiles to a predicate accepting an object only if
 * both sub-predicates do.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * The and of two queries.
 */
public class AndQuery implements IQuery {

	/** The first query. */
	private final IQuery first;

	/** The second query. */
	private final IQuery second;

	/** Constructor. */
	public AndQuery(IQuery first, IQuery second) {
		this.first = first;
		this.second = second;
	}

	/** {@inheritDoc} */
	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		// Compiles first, then second, against one shared context; the resulting predicate skips
		// second when first rejects.
		return first.compile(context).and(second.compile(context));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "(" + first + " && " + second + ")";
	}
}
