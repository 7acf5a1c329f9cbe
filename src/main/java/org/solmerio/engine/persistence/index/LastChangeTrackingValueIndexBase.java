package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Serializing value index that also records the time of its last change (under a hidden key).
 */
public abstract class LastChangeTrackingValueIndexBase<T extends Serializable> extends SerializationBasedValueIndexBase<T> {

	/** Hidden key of the time of the last change. */
	private static final String LAST_CHANGE_KEY = HIDDEN_KEY_PREFIX + "last-change";

	/** Constructor. */
	protected LastChangeTrackingValueIndexBase(IStore store) {
		super(store);
	}

	/** Returns the time (milliseconds) of the last change, empty if the index was never changed. */
	public Optional<Long> getLastChangeTimestamp() throws StorageException {
		// A missing key means no change was recorded yet.
		byte[] bytes = store.getWithString(LAST_CHANGE_KEY);
		if (bytes == null) {
			return Optional.empty();
		}
		// Reads the 8-byte big-endian value written by recordChange.
		return Optional.of(ByteBuffer.wrap(bytes).getLong());
	}

	/** Records the current time as time of the last change. */
	private void recordChange() throws StorageException {
		// The key carries HIDDEN_KEY_PREFIX, so getAllKeys and the entry scans never report it.
		store.putWithString(LAST_CHANGE_KEY,
				ByteBuffer.allocate(Long.BYTES).putLong(System.currentTimeMillis()).array());
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, T value) throws StorageException {
		super.setValue(key, value);
		// Recorded only after the write succeeded; setOrMergeValue is covered too, as it writes
		// through setValue.
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void setValues(PairList<String, T> keysValues) throws StorageException {
		super.setValues(keysValues);
		// The time is updated even for an empty list.
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void removeValue(String key) throws StorageException {
		super.removeValue(key);
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void removeValues(List<String> keys) throws StorageException {
		super.removeValues(keys);
		recordChange();
	}
}
