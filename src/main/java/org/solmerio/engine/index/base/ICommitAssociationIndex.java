package org.solmerio.engine.index.base;

import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** An index whose entries are associated with commits. */
public interface ICommitAssociationIndex<T extends CommitAssociatedObjectBase> {

	/** Returns the oldest timestamp of the index. */
	long getOldestTimestamp() throws StorageException;

	/** Returns the newest timestamp of the index. */
	long getNewestTimestamp() throws StorageException;

	/** Returns the sorted entries with timestamps in [startTimestamp, endTimestamp). */
	List<T> getEntries(long startTimestamp, long endTimestamp) throws StorageException;

	/** Returns the entries for the given commits (null for unknown ones). */
	List<T> getEntries(List<? extends CommitDescriptor> commits) throws StorageException;
}
