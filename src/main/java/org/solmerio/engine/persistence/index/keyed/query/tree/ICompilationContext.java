package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * A context used during the compilation of the query. Can be used, e.g. to
 * determine the data type of an attributed.
 */
public interface ICompilationContext<T> {

	/**
	 * Returns the type of the given attribute. Call during compilation, which is
	 * done once per query.
	 */
	EKeyedObjectType getAttributeType(String attribute) throws QueryCompilationException;

	/**
	 * Returns an accessor function to the given attribute. This will be used at
	 * runtime, to check if a given object satisfies a particular query. The
	 * relatedValue is the operand which is compared with the value of the
	 * attribute at runtime. It can be used to tune the performance of the accessor
	 * to the query (e.g. using a cached value). It might also be <code>null</code>
	 * (in which case no caching can be done).
	 */
	Function<T, String> getAttributeAccessor(String attribute, String relatedValue) throws QueryCompilationException;

	/** Adds an additional offset that this query might change over time. */
	void addPostChangeEvaluationOffset(long offset);

	/** Adds a sub query that must be computed. */
	void addSubQueryComputer(ISubQueryComputer<T> subQueryComputer);
}
