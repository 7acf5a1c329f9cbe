package org.solmerio.engine.index.base;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** An index whose entries are identified by timestamps. */
public interface ITimestampedIndex<T> {

	/** Returns the oldest timestamp of the index. */
	long getOldestTimestamp() throws StorageException;

	/** Returns the newest timestamp of the index. */
	long getNewestTimestamp() throws StorageException;

	/** Returns the sorted entries with timestamps in [startTimestamp, endTimestamp). */
	List<T> getEntries(long startTimestamp, long endTimestamp) throws StorageException;

	/** Returns the sorted entries for the given timestamps (unknown ones are skipped). */
	List<T> getEntries(List<Long> timestamps) throws StorageException;
}
