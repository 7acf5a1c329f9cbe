package org.solmerio.engine.index.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.persistence.store.StorageException;

/** Utility methods for {@link ITimestampedIndex}. */
public class TimestampedIndexUtils {

	/** The first interval searched (one hour in ms); doubled in each further round. */
	private static final long START_INTERVAL = 3600 * 1000L;

	/**
	 * Returns up to the given number of filtered entries older than the given
	 * timestamp, the newest ones of those, sorted by increasing timestamp.
	 */
	public static <T extends TimestampedObjectBase> List<T> obtainEntriesOlder(int numResults, long timestamp,
			ITimestampedIndex<? extends T> index, ITimestampFilter<T> filter) throws StorageException {
		long oldest = index.getOldestTimestamp();
		long interval = START_INTERVAL;
		long upper = timestamp;
		// Windows are half-open [lower, upper), so entries at the given timestamp are excluded.
		// With intervals of 1h, 2h and 4h the windows are [T-1h,T), [T-3h,T-1h) and [T-7h,T-3h).
		long lower = Math.max(oldest, upper - interval);

		List<T> result = new ArrayList<>(filter.filter(index.getEntries(lower, upper)));
		// Stops once the window reaches the oldest timestamp; that timestamp lies inside the last
		// window because lower is inclusive.
		while (result.size() < numResults && lower > oldest) {
			upper = lower;
			interval *= 2;
			lower = Math.max(oldest, lower - interval);
			result.addAll(filter.filter(index.getEntries(lower, upper)));
		}
		return sortAndTruncate(result, numResults, true);
	}

	/**
	 * Returns up to the given number of filtered entries newer than the given
	 * timestamp, the oldest ones of those, sorted by increasing timestamp.
	 */
	public static <T extends TimestampedObjectBase> List<T> obtainEntriesNewer(int numResults, long timestamp,
			ITimestampedIndex<? extends T> index, ITimestampFilter<T> filter) throws StorageException {
		long newest = index.getNewestTimestamp();
		long interval = START_INTERVAL;
		// +1 skips entries at the given timestamp, because the lower bound is inclusive.
		long lower = timestamp + 1;
		long upper = lower + interval;

		List<T> result = new ArrayList<>(filter.filter(index.getEntries(lower, upper)));
		// Upper is exclusive, so the loop runs again while an entry at newest could still lie at
		// or beyond it.
		while (result.size() < numResults && upper <= newest) {
			lower = upper;
			interval *= 2;
			upper += interval;
			if (upper < 0) {
				// overflow
				upper = newest + 1;
			}
			result.addAll(filter.filter(index.getEntries(lower, upper)));
		}
		return sortAndTruncate(result, numResults, false);
	}

	/** Sorts and keeps the newest (or oldest) numResults entries. */
	private static <T extends TimestampedObjectBase> List<T> sortAndTruncate(List<T> result, int numResults,
			boolean keepNewer) {
		Collections.sort(result);
		if (result.size() <= numResults) {
			return result;
		}
		if (keepNewer) {
			// After the ascending sort the newest entries are at the end.
			return new ArrayList<>(result.subList(result.size() - numResults, result.size()));
		}
		return new ArrayList<>(result.subList(0, numResults));
	}
}
