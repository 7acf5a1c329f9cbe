package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.TestGapInfo;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A cache for needed test-gap information for trends.
 */
public class TestGapTrendDataCache {

	/**
	 * The states that are considered unchanged or tested.
	 */
	private static final EnumSet<ETestGapState> UNCHANGED_AND_TESTED_STATES = EnumSet.of(ETestGapState.UNCHANGED,
			ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED);

	/**
	 * Cached test-gap state of each method, by uniform path and method region.
	 */
	private final TwoDimHashMap<String, OffsetBasedRegion, ETestGapState> cachedMethodStates = new TwoDimHashMap<>();

	/**
	 * Whether we filter for execution only. Yes == true == only execution, no == false == unit and execution.
	 */
	private final boolean executionOnly;

	/**
	 * Timestamp of the baseline commit. (start of the analysis interval)
	 */
	private final long baselineTimestamp;

	/**
	 * Stores the number of methods in each category. Used to correctly subtract methods that have been modified / changed.
	 */
	private final CounterSet<ETestGapState> stateCounter = new CounterSet<>();

	/**
	 * List of all cross-annotation indices used to determine the state of a method.
	 */
	private final List<ExecutedMethodIndex> crossAnnotationIndexes;

	/**
	 * Create new cache for counting methods per test-gap category.
	 * @param baselineTimestamp the timestamp of the start of the analysis interval
	 * @param executionOnly     whether to include only execution coverage, or also unit test coverage
	 * @param crossAnnotationIndexes the cross-annotation indices used to determine the method states
     */
	public TestGapTrendDataCache(long baselineTimestamp, boolean executionOnly, List<ExecutedMethodIndex> crossAnnotationIndexes) {
		this.baselineTimestamp = baselineTimestamp;
		this.executionOnly = executionOnly;
		this.crossAnnotationIndexes = crossAnnotationIndexes;
	}

	/**
	 * Invalidates the given uniform paths, so their current state is removed from our stateCounter. Should be called
	 * before updating this cache with {@link #addInfos(List)}.
	 */
	public void invalidate(Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			// This returns null for paths that have never been added.
			Collection<ETestGapState> states = cachedMethodStates.getValuesByFirstKey(uniformPath);
			if (states != null) {
				// The states are null for paths that have not been added to the cache yet.

				// Remove one for each enum value found.
				stateCounter.incAll(states, -1);
			}
		}

		// Clear cache.
		uniformPaths.forEach(cachedMethodStates::remove);
	}

	/**
	 * Update our cache with the new information. Should be called after {@link #invalidate(Collection)} .
	 */
	public void addInfos(List<TestGapInfo> infos) throws StorageException {
		for (TestGapInfo info : infos) {

			// Get current and new state.
			ETestGapState oldState = cachedMethodStates.getValue(info.getUniformPath(), info.getAssociatedRegion());
			// States are computed relative to the baseline, so this must be the same interval for
			// the whole lifetime of the cache.
			ETestGapState newState = info.getNodeState(baselineTimestamp, executionOnly, crossAnnotationIndexes);

			// Replace the old state for this method in our counter, if any.
			if (oldState != null) {
				// Without this decrement, a method seen twice without invalidation would be
				// counted twice.
				stateCounter.inc(oldState, -1);
			}
			stateCounter.inc(newState);
			cachedMethodStates.putValue(info.getUniformPath(), info.getAssociatedRegion(), newState);
		}
	}

	/**
	 * Returns the number of methods per test-gap state.
	 */
	public CounterSet<ETestGapState> countStates() {
		// This returns the live counter rather than a copy, so later updates change what callers
		// see.
		return stateCounter;
	}

	/**
	 * Returns a view of the paths we know.
	 */
	public Set<String> getKnownPaths() {
		return cachedMethodStates.getFirstKeys();
	}

	/**
	 * Returns whether all states are unchanged or tested and thus can be ignored.
	 */
	public boolean isUnchangedOrTested(String path, ILogger logger) {
		Collection<ETestGapState> statesForPath = cachedMethodStates.getValuesByFirstKey(path);
		if (statesForPath == null) {
			logger.warn("Requested information for path " + path + " which has no state information cached!");
			// An unknown path is treated as ignorable, so the caller skips it instead of failing.
			return true;
		}

		for (ETestGapState state : statesForPath) {
			if (!UNCHANGED_AND_TESTED_STATES.contains(state)) {
				return false;
			}
		}

		// All are unchanged / tested
		return true;
	}
}
