package org.solmerio.engine.index.run.performance;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for analysis performance data.
 */
public abstract class PerformanceIndexBase extends IndexBase {

	/**
	 * Locks used to synchronize updates of the aggregated performance data. Map
	 * is synchronized on itself to retrieve a lock for a specific project +
	 * trigger combination. Locks are shared across all instances.
	 */
	private static final Map<String, Object> AGGREGATE_UPDATE_LOCK = new HashMap<String, Object>();

	/**
	 * Prefix for keys for storage entries holding aggregated data of all
	 * executions of the same reached state and trigger.
	 */
	private static final byte[] AGGREGATE_KEY_PREFIX = { '2' };

	/**
	 * Prefix for keys for storage entries holding entries with details about a
	 * single execution of a reached state and trigger, including execution
	 * time/memory usage, worker and project.
	 */
	private static final byte[] DETAIL_KEY_PREFIX = { '3' };

	/** Constructor for subclasses. */
	protected PerformanceIndexBase(IStore store) {
		super(store);
	}

	/** Stores the first timestamp a state has been reached. */
	public void setStateChange(EAnalysisState reachedState) throws StorageException {
		// The key is a single byte holding the state's ordinal, so reordering EAnalysisState
		// changes which stored timestamp belongs to which state.
		byte[] key = makeStateChangeKey(reachedState);
		byte[] existingValue = store.get(key);
		// Only the first time a state is reached is kept; later calls leave that timestamp
		// unchanged.
		if (existingValue != null) {
			// already set, do nothing
			return;
		}
		store.put(key, ByteArrayUtils.longToByteArray(System.currentTimeMillis()));
	}

	/** Makes the key for the first timestamp a state has been reached. */
	private static byte[] makeStateChangeKey(EAnalysisState reachedState) {
		// This single-byte key cannot begin with '2' or '3' when the state's ordinal is below 50,
		// so it does not collide with the aggregate or detail prefixes.
		return new byte[] { (byte) reachedState.ordinal() };
	}

	/** Updates the aggregated performance data with a new detail entry. */
	public void updateAggregate(PerformanceDetailEntry entry) throws StorageException {
		byte[] key = makeAggregateKey(entry);

		// synchronize over project and trigger
		Object lock;
		// The shared map is locked only long enough to fetch or create the lock for this key, so
		// updates for different project and trigger pairs can run in parallel.
		synchronized (AGGREGATE_UPDATE_LOCK) {
			// The lock name joins the project and trigger with no separator, so for example
			// "ab"+"c" and "a"+"bc" share one lock; the only effect is extra waiting, not lost
			// updates.
			lock = AGGREGATE_UPDATE_LOCK.computeIfAbsent(entry.getProject() + entry.getTrigger(),
					x -> new Object());
		}
		// Reading, updating and writing the aggregate must happen under one lock, or two
		// concurrent updates would each read the old value and one execution would be lost.
		synchronized (lock) {
			// retrieve existing aggregates
			PerformanceAggregateEntry aggregate = StorageUtils.deserialize(store.get(key));

			// if none, create new
			if (aggregate == null) {
				aggregate = new PerformanceAggregateEntry(entry.getState(), entry.getTrigger());
			}

			// update aggregate with new entry
			aggregate.update(entry);

			// store updated aggregate
			store.put(key, StorageUtils.serialize(aggregate));
		}
	}

	/**
	 * Makes the key for the aggregated data of all executions of the same
	 * reached state and trigger.
	 */
	private static byte[] makeAggregateKey(PerformanceDetailEntry entry) {
		// The aggregate key is built from the state and trigger only, not the project, so
		// executions from every project with the same state and trigger are added into one
		// aggregate.
		return ByteArrayUtils.concat(AGGREGATE_KEY_PREFIX,
				PerformanceIndexBase.makeStateChangeKey(entry.getState()),
				StringUtils.stringToBytes(entry.getTrigger()));
	}

	/** Adds a new performance data entry. */
	public void addDetailEntry(PerformanceDetailEntry entry) throws StorageException {
		byte[] key = makeDetailKey(entry);
		store.put(key, StorageUtils.serialize(entry));
	}

	/**
	 * Makes the key for details about a single execution. Includes start
	 * time and worker to make key unique for every analysis.
	 */
	private static byte[] makeDetailKey(PerformanceDetailEntry entry) {
		// The key is made of the start time and the worker, so two executions on the same worker
		// that start in the same millisecond overwrite each other.
		return ByteArrayUtils.concat(DETAIL_KEY_PREFIX, ByteArrayUtils.longToByteArray(entry.getStartTime()),
				StringUtils.stringToBytes(entry.getWorker()));
	}

	/**
	 * Returns all the aggregate entries in the storage.
	 */
	public List<PerformanceAggregateEntry> getAllAggregates() throws StorageException {
		final List<PerformanceAggregateEntry> result = new ArrayList<PerformanceAggregateEntry>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				PerformanceAggregateEntry entry = StorageUtils.<PerformanceAggregateEntry> deserialize(value);
				result.add(entry);
			}
		};
		// The scan runs over the prefix byte '2', which would also match a state-change key whose
		// ordinal is 50.
		store.scan(AGGREGATE_KEY_PREFIX, callback);
		callback.throwCaughtException();
		return result;
	}

	/**
	 * Returns all the detail entries in the storage.
	 */
	public List<PerformanceDetailEntry> getAllDetails() throws StorageException {
		final List<PerformanceDetailEntry> result = new ArrayList<PerformanceDetailEntry>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				PerformanceDetailEntry entry = StorageUtils.<PerformanceDetailEntry> deserialize(value);
				result.add(entry);
			}
		};
		store.scan(DETAIL_KEY_PREFIX, callback);
		callback.throwCaughtException();
		return result;
	}

	/**
	 * Returns all state changes with their timestamp. Note that entries contain
	 * the information when the state has been entered for the first time.
	 * States that have not yet been entered are not returned.
	 */
	public Map<EAnalysisState, Long> getStateChangeTimestamps() throws StorageException {
		Map<EAnalysisState, Long> result = new EnumMap<EAnalysisState, Long>(EAnalysisState.class);
		// Every state is looked up one at a time; states that were never reached are left out of
		// the map.
		for (EAnalysisState state : EAnalysisState.values()) {
			byte[] bytes = store.get(makeStateChangeKey(state));
			if (bytes != null) {
				result.put(state, ByteArrayUtils.byteArrayToLong(bytes));
			}
		}
		return result;
	}
}
