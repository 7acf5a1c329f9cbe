/*
 * Disjunction node of a parsed query tree: it compiles to a predicate accepting an object if
 * either sub-predicate does.
 */
package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * The or of two queries.
 */
public class OrQuery implements IQuery {

	/** The first query. */
	private final IQuery first;

	/** The second query. */
	private final IQuery second;

	/** Constructor. */
	public OrQuery(IQuery first, IQuery second) {
		this.first = first;
		this.second = second;
	}

	/** {@inheritDoc} */
	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		// Compiles first, then second, against one shared context; the resulting predicate skips
		// second when first accepts.
		return first.compile(context).or(second.compile(context));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "(" + first + " || " + second + ")";
	}
}
