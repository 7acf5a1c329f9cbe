package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * A query that checks whether a subquery has evaluated to true for at least the
 * given time threshold.
 */
public class InStateQuery implements IQuery {

	/** The wrapped inner query. */
	private final IQuery query;

	/** The time threshold in milliseconds. */
	private final long inStateMillis;

	/** Creates a new instance. */
	public InStateQuery(IQuery query, long inStateMillis) {
		this.query = query;
		this.inStateMillis = inStateMillis;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "inState(" + query + ") >= " + inStateMillis + "ms";
	}

	/** {@inheritDoc} */
	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		Predicate<T> subPredicate = query.compile(context);
		InStateSubQueryComputer<T> subQueryComputer = new InStateSubQueryComputer<>(subPredicate, inStateMillis);
		// Tells the context results can still change inStateMillis after the last change to an
		// object.
		context.addPostChangeEvaluationOffset(inStateMillis);
		context.addSubQueryComputer(subQueryComputer);

		// Only reads the last state; objects never passed to updateState evaluate to false.
		return x -> subQueryComputer.evaluate(x);
	}

	private static class InStateSubQueryComputer<T> implements ISubQueryComputer<T> {

		private final Predicate<T> subQuery;

		/**
		 * Keyed by identity, so equal but distinct objects keep separate histories, and entries
		 * are never removed.
		 */
		private final Map<T, InStateData> data = new IdentityHashMap<>();

		private final long timestampThreshold;

		public InStateSubQueryComputer(Predicate<T> subQuery, long timestampThreshold) {
			this.subQuery = subQuery;
			this.timestampThreshold = timestampThreshold;
		}

		@Override
		public void updateState(T object, long timestamp) {
			data.computeIfAbsent(object, x -> new InStateData()).updateState(subQuery.test(object), timestamp,
					timestampThreshold);
		}

		public boolean evaluate(T object) {
			// Creates an entry even for objects never updated, so evaluation grows the map.
			return data.computeIfAbsent(object, x -> new InStateData()).getEvaluationResult();
		}

	}

	private static class InStateData {

		/** The last value of the subquery. */
		private boolean lastValue;

		/**
		 * The time stamp at which the last state change (activation or de-activation of
		 * sub query) occurred.
		 */
		private long lastTimestamp = -1;

		/** The most recent evaluation result. */
		private boolean evaluationResult = false;

		/** The evaluation result. */
		public boolean getEvaluationResult() {
			return evaluationResult;
		}

		/** Updates the evaluation internal state. */
		public void updateState(boolean currentValue, long timestamp, long timestampThreshold) {
			// The timer restarts only on the first update or when the sub query flips; repeated
			// equal values keep the original start.
			if (lastTimestamp < 0 || lastValue != currentValue) {
				lastTimestamp = timestamp;
				lastValue = currentValue;
			}

			// Example: true since 1000 with threshold 500 gives false at 1400 and true at 1500; a
			// false sub query is always false.
			evaluationResult = lastValue && ((timestamp - lastTimestamp) >= timestampThreshold);
		}
	}

}
