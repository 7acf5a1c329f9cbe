package org.solmerio.engine.index.run.performance;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.run.progress.EAnalysisState;

/**
 * Holds aggregated performance data for a single state/trigger combination.
 */
public class PerformanceAggregateEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Min/max/sum range for a value. Used in
	 * {@link PerformanceAggregateEntry} to encapsulate aggregated data for
	 * values like duration and memory usage.
	 */
	public static class LongRange implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1;

		/** The minimum value. */
		private long min = Long.MAX_VALUE;

		/** The maximum value. */
		private long max = Long.MIN_VALUE;

		/** The sum of all values. */
		private long sum = 0;

		/** Updates this range with the given value. */
		public void update(long value) {
			// The first update replaces both sentinels, so after a single value 7 the range holds
			// min 7, max 7 and sum 7.
			min = Math.min(min, value);
			max = Math.max(max, value);
			// The sum is not protected against overflow; the average is the sum divided by
			// executionCount.
			sum += value;
		}

		/** Returns the minimum value. */
		public long getMin() {
			return min;
		}

		/** Returns the maximum value. */
		public long getMax() {
			return max;
		}

		/** Returns the sum of all values. */
		public long getSum() {
			return sum;
		}
	}

	/** The reached state this summary is for. */
	private final EAnalysisState state;

	/** The trigger this summary is for. */
	private final String trigger;

	/** Total number of executions for this state/trigger combination. */
	private long executionCount;

	/**
	 * Aggregated duration range across all executions.
	 * 
	 * @see PerformanceDetailEntry#getDurationMillis()
	 */
	private final LongRange durationMillis = new LongRange();

	/**
	 * Aggregated max memory usage range across all executions.
	 * 
	 * @see PerformanceDetailEntry#getMaxMemoryBytes()
	 */
	private final LongRange maxMemoryBytes = new LongRange();

	/**
	 * Aggregated storage call count range across all executions.
	 * 
	 * @see PerformanceDetailEntry#getStorageCalls()
	 */
	private final LongRange storageCalls = new LongRange();

	/**
	 * Aggregated storage time range across all executions.
	 * 
	 * @see PerformanceDetailEntry#getStorageTimeMillis()
	 */
	private final LongRange storageTimeMillis = new LongRange();

	/**
	 * Aggregated section time ranges across all executions.
	 * 
	 * @see PerformanceDetailEntry#getSectionTimeMillis()
	 */
	private final LinkedHashMap<String, LongRange> sectionTimeMillis = new LinkedHashMap<String, LongRange>();

	/** Creates a new aggregate entry for the given state and trigger. */
	public PerformanceAggregateEntry(EAnalysisState state, String trigger) {
		this.state = state;
		this.trigger = trigger;
	}

	/** Updates this aggregate with a new detail entry. */
	public void update(PerformanceDetailEntry entry) {
		executionCount++;
		durationMillis.update(entry.getDurationMillis());
		maxMemoryBytes.update(entry.getMaxMemoryBytes());
		storageCalls.update(entry.getStorageCalls());
		storageTimeMillis.update(entry.getStorageTimeMillis());

		for (Map.Entry<String, Long> sectionEntry : entry.getSectionTimeMillis().entrySet()) {
			// Sections are added the first time they appear, so a section's range counts only the
			// executions that reported it and may have fewer values than executionCount.
			sectionTimeMillis.computeIfAbsent(sectionEntry.getKey(), mapKey -> new LongRange())
					.update(sectionEntry.getValue());
		}
	}

	/** Returns the reached state this summary is for. */
	public EAnalysisState getState() {
		return state;
	}

	/** Returns the trigger this summary is for. */
	public String getTrigger() {
		return trigger;
	}

	/** Returns the total number of executions. */
	public long getExecutionCount() {
		return executionCount;
	}

	/**
	 * Returns the min/max/sum range of execution durations in milliseconds.
	 * 
	 * @see PerformanceDetailEntry#getDurationMillis()
	 */
	public LongRange getDurationMillis() {
		return durationMillis;
	}

	/**
	 * Returns the min/max/sum range of peak memory usage in bytes.
	 * 
	 * @see PerformanceDetailEntry#getMaxMemoryBytes()
	 */
	public LongRange getMaxMemoryBytes() {
		return maxMemoryBytes;
	}

	/**
	 * Returns the min/max/sum range of storage call counts.
	 * 
	 * @see PerformanceDetailEntry#getStorageCalls()
	 */
	public LongRange getStorageCalls() {
		return storageCalls;
	}

	/**
	 * Returns the min/max/sum range of storage time in milliseconds.
	 * 
	 * @see PerformanceDetailEntry#getStorageTimeMillis()
	 */
	public LongRange getStorageTimeMillis() {
		return storageTimeMillis;
	}

	/**
	 * Returns the min/max/sum ranges of section durations in milliseconds.
	 * 
	 * @see PerformanceDetailEntry#getSectionTimeMillis()
	 */
	public Map<String, LongRange> getSectionTimeMillis() {
		return sectionTimeMillis;
	}
}
