package org.solmerio.engine.service.handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * This index keeps track of the number of service calls per minute to enable an
 * evaluation of when the service is used intensively.
 * 
 */
@AIndex(name = ServiceLoadIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class ServiceLoadIndex extends IndexBase implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "service-load";

	/** Constructor to which all IGlobalIndex needs to adhere. */
	public ServiceLoadIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the load for one hour of service calls
	 */
	public static class ServiceLoadEntry implements Serializable {

		/** Version */
		private static final long serialVersionUID = 1;

		/** The timestamp of the entry (start of one hour). */
		private final long timestamp;

		/** The number of minutes (max 60) in which the service calls happened. */
		private int minutesRecorded = 0;

		/** The number of service calls that happened in these minutes. */
		private int sumServiceCalls = 0;

		/**
		 * The maximum number service calls in one minute in this hour.
		 */
		private int maxServiceCalls = 0;

		/** Constructor */
		public ServiceLoadEntry(long timestamp) {
			// rounds down to the full hour (3600000 ms)
			this.timestamp = (timestamp / 3600000L) * 3600000L;
		}

		/** Add the number of service calls for one minute */
		public void addServiceCallsForMinute(int serviceCalls) {
			// An hour holds at most 60 minutes. Further calls for the same hour are ignored and
			// leave sum and max unchanged.
			if (minutesRecorded >= 60) {
				return;
			}
			minutesRecorded++;
			sumServiceCalls += serviceCalls;
			maxServiceCalls = Math.max(maxServiceCalls, serviceCalls);
		}

		/** Get the timestamp */
		public long getTimestamp() {
			return timestamp;
		}

		/** Get the number of minutes recorded */
		public int getMinutesRecorded() {
			return minutesRecorded;
		}

		/** Get sum of all service calls in the recorded minutes */
		public int getSumServiceCalls() {
			return sumServiceCalls;
		}

		/** Get the maximum in all recorded minutes */
		public int getMaxServiceCalls() {
			return maxServiceCalls;
		}
	}

	/** Get all entries since the given timestamp */
	public List<ServiceLoadEntry> getLoadEntriesSince(long timestamp)
			throws StorageException {
		final List<ServiceLoadEntry> result = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value)
					throws StorageException {
				result.add(StorageUtils
						.<ServiceLoadEntry> deserialize(value));
			}
		};
		// The start key is the hour bucket of the timestamp, so the entry of the hour containing
		// it is included. A null end key scans with no upper bound.
		store.scan(makeHourKey(timestamp), null, callback);
		// The callback cannot throw from the scan, so a deserialization error is kept and rethrown
		// here.
		callback.throwCaughtException();
		return result;
	}

	/**
	 * Updates the number of service calls. One minute is recorded in the entry
	 * of the hour of the given time.
	 * 
	 * @param serviceCallCount
	 *            number of service calls in the recorded minute.
	 */
	public void updateServiceCalls(long currentTimeMillis, int serviceCallCount)
			throws StorageException {
		// Each call counts as one minute of the hour bucket, no matter how often it is called
		// within that minute.
		byte[] key = makeHourKey(currentTimeMillis);
		byte[] value = store.get(key);
		ServiceLoadEntry entry = null;
		// The first call in an hour starts a new entry; later calls add to the stored one.
		if (value == null) {
			entry = new ServiceLoadEntry(currentTimeMillis);
		} else {
			entry = StorageUtils.deserialize(value);
		}
		entry.addServiceCallsForMinute(serviceCallCount);
		store.put(key, StorageUtils.serialize(entry));
	}

	/** Makes the hour key (bucket number) for a timestamp. */
	private static byte[] makeHourKey(long timestamp) {
		// Integer division gives the hour number, e.g. 7,200,000 ms gives 2. This matches the
		// rounding in ServiceLoadEntry.
		long hours = timestamp / 3600000L;
		return ByteArrayUtils.longToByteArray(hours);
	}

}
