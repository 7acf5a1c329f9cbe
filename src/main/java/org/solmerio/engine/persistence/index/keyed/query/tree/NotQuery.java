package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** A negated query. */
public class NotQuery implements IQuery {

	/** The negated sub query. */
	private final IQuery query;

	/** Creates a new instance. */
	public NotQuery(IQuery query) {
		this.query = query;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "!(" + query + ")";
	}

	/** {@inheritDoc} */
	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		// simplify double negation
		if (query instanceof NotQuery) {
			// Strips both negations, so the inner query gets the unmasked context and may use
			// caching.
			return ((NotQuery) query).query.compile(context);
		}
		// Important: compile sub query with context providing masking of the
		// comparison value. Otherwise, caching could negate the effects of
		// the negation, if the comparison value is used as cache candidate.
		return query.compile(new ComparisonValueMaskingCompilationContext<>(context)).negate();
	}

	/**
	 * A compilation context decorating the given context, which masks out the
	 * comparison value (making it null to avoid caching).
	 */
	private final class ComparisonValueMaskingCompilationContext<T> implements ICompilationContext<T> {

		private final ICompilationContext<T> delegateContext;

		public ComparisonValueMaskingCompilationContext(ICompilationContext<T> delegateContext) {
			this.delegateContext = delegateContext;
		}

		@Override
		public EKeyedObjectType getAttributeType(String attribute) throws QueryCompilationException {
			return delegateContext.getAttributeType(attribute);
		}

		@Override
		public Function<T, String> getAttributeAccessor(String attribute, String comparisonValue)
				throws QueryCompilationException {
			// The comparison value is always dropped so no accessor in the negated subtree can
			// cache on it.
			return delegateContext.getAttributeAccessor(attribute, null);
		}

		@Override
		public void addPostChangeEvaluationOffset(long offset) {
			// Offsets and sub query computers still reach the outer context so in-state queries
			// inside a negation keep working.
			delegateContext.addPostChangeEvaluationOffset(offset);
		}

		@Override
		public void addSubQueryComputer(ISubQueryComputer<T> subQueryComputer) {
			delegateContext.addSubQueryComputer(subQueryComputer);
		}
	}

}
