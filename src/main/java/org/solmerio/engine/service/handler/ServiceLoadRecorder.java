package org.solmerio.engine.service.handler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserLastActivityIndex;

/**
 * Records the service calls of this server: the calls per minute (stored in
 * the {@link ServiceLoadIndex} once a minute is complete), the users active
 * recently and the time of the last call of each user (stored in the
 * {@link UserLastActivityIndex} at most once a minute per user).
 */
public class ServiceLoadRecorder {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ServiceLoadRecorder.class);

	/** Milliseconds per minute. */
	private static final long MINUTE_MILLIS = 60 * 1000L;

	/** Users with a call within this time count as active. */
	private static final long ACTIVE_USER_MILLIS = 15 * MINUTE_MILLIS;

	/** The singleton instance. */
	private static final ServiceLoadRecorder INSTANCE = new ServiceLoadRecorder();

	/** The minute (time / minute) of the calls counted in {@link #currentMinuteCalls}. */
	private long currentMinute = -1;

	/** Number of calls in the current minute. */
	private int currentMinuteCalls = 0;

	/** Number of calls in the last complete minute. */
	private int lastMinuteCalls = 0;

	/** Time of the last call per user. */
	private final Map<String, Long> lastCallByUser = new HashMap<>();

	/** Time of the last write to the activity index per user. */
	private final Map<String, Long> lastPersistedByUser = new HashMap<>();

	/** Returns the singleton instance. */
	public static ServiceLoadRecorder getInstance() {
		return INSTANCE;
	}

	/**
	 * Records a service call of the given user (null for anonymous calls) and
	 * persists the load and activity data if due.
	 */
	public void recordServiceCall(String username, SchemaAwareStorageSystem globalStorageSystem) {
		long now = System.currentTimeMillis();
		int completedMinuteCalls = -1;
		// A value of -1 in completedMinuteCalls means no minute was completed by this call.
		long completedMinute = 0;
		boolean persistActivity = false;
		synchronized (this) {
			long minute = now / MINUTE_MILLIS;
			if (minute != currentMinute) {
				// currentMinute is -1 until the first call, so that first call completes no
				// minute.
				if (currentMinute >= 0) {
					completedMinute = currentMinute;
					completedMinuteCalls = currentMinuteCalls;
					// The stored count is used only if the new minute directly follows. Calls in
					// minute 100 followed by the next call in 102 leave 0, since minute 101 had
					// none.
					lastMinuteCalls = minute == currentMinute + 1 ? currentMinuteCalls : 0;
				}
				currentMinute = minute;
				currentMinuteCalls = 0;
			}
			currentMinuteCalls++;
			if (username != null) {
				lastCallByUser.put(username, now);
				Long lastPersisted = lastPersistedByUser.get(username);
				// The activity index is written at most once a minute per user. Calls in between
				// only update lastCallByUser.
				if (lastPersisted == null || now - lastPersisted >= MINUTE_MILLIS) {
					lastPersistedByUser.put(username, now);
					persistActivity = true;
				}
			}
		}

		// Storage is written outside the lock using the values captured inside it, so slow writes
		// never block other callers.
		try {
			if (completedMinuteCalls >= 0) {
				// The completed minute is stored by its start time in milliseconds, e.g. minute
				// 100 gives 6,000,000.
				globalStorageSystem.openGlobalIndex(ServiceLoadIndex.class, null)
						.updateServiceCalls(completedMinute * MINUTE_MILLIS, completedMinuteCalls);
			}
			if (persistActivity) {
				globalStorageSystem.openGlobalIndex(UserLastActivityIndex.class, null).setValue(username, now);
			}
		} catch (StorageException e) {
			LOGGER.error("Could not store service load: " + e.getMessage(), e);
		}
	}

	/** Returns the number of users with calls in the last 15 minutes. */
	public synchronized int getActiveUsers() {
		long threshold = System.currentTimeMillis() - ACTIVE_USER_MILLIS;
		Iterator<Long> iterator = lastCallByUser.values().iterator();
		int count = 0;
		while (iterator.hasNext()) {
			// Entries older than 15 minutes are removed while counting, which keeps the map
			// bounded by recent users.
			if (iterator.next() < threshold) {
				iterator.remove();
			} else {
				count++;
			}
		}
		return count;
	}

	/** Returns the number of service calls in the last complete minute. */
	public synchronized int getServiceCallsPerMinute() {
		long minute = System.currentTimeMillis() / MINUTE_MILLIS;
		// One minute after the last recorded call, the current counter already holds the last
		// complete minute. At 100, lastMinuteCalls is returned, and at 102 or later the result is
		// 0.
		if (minute == currentMinute + 1) {
			return currentMinuteCalls;
		}
		if (minute == currentMinute) {
			return lastMinuteCalls;
		}
		return 0;
	}
}
