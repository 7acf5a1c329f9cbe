package org.solmerio.engine.index.base;

import org.solmerio.engine.index.base.SimpleTimestampedIndexBase.TimestampBookkeeping;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class for indices storing serialized {@link CommitAssociatedObjectBase}s
 * under keys chosen by the subclass. Keeps track of the oldest and newest
 * timestamp stored.
 */
public abstract class SimpleCommitAssociationIndexBase<T extends CommitAssociatedObjectBase> extends IndexBase
		implements ICommitAssociationIndex<T> {

	/** Key of the newest timestamp. */
	protected static final byte[] NEWEST_TIMESTAMP_KEY = SimpleTimestampedIndexBase.NEWEST_TIMESTAMP_KEY;

	/** Key of the oldest timestamp. */
	protected static final byte[] OLDEST_TIMESTAMP_KEY = SimpleTimestampedIndexBase.OLDEST_TIMESTAMP_KEY;

	/** Constructor. */
	protected SimpleCommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/** Stores the entry under the given key and updates the oldest/newest timestamp. */
	protected void setEntry(byte[] key, T entry) throws StorageException {
		store.put(key, StorageUtils.serialize(entry));
		// The markers are only widened here; removing entries never narrows them, so after
		// deletions they must be recomputed, as performRollback does.
		TimestampBookkeeping.update(store, entry.getTimestamp());
	}

	/** Deserializes an entry (null for null). */
	protected T deserializeEntry(byte[] value) throws StorageException {
		return StorageUtils.deserialize(value);
	}

	/** Returns the oldest timestamp stored (0 for an empty index). */
	@Override
	public long getOldestTimestamp() throws StorageException {
		// A missing marker reads as 0, so an empty index and one whose oldest entry has timestamp
		// 0 look the same.
		return TimestampBookkeeping.read(store, OLDEST_TIMESTAMP_KEY);
	}

	/** Returns the newest timestamp stored (0 for an empty index). */
	@Override
	public long getNewestTimestamp() throws StorageException {
		return TimestampBookkeeping.read(store, NEWEST_TIMESTAMP_KEY);
	}
}
