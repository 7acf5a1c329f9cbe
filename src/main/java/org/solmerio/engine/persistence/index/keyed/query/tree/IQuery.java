package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * Node of the tree of a parsed query.
 */
public interface IQuery {

	/** Compiles the query into a predicate on objects, whose attributes are accessed through the context. */
	<T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException;
}
