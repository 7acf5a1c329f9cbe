package com.melnevo.index.issues;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of the issues of the issue trackers of a project, keyed by issue id. Also stores (under a hidden key) the
 * update time of the newest synchronized issue, from which the next synchronization continues.
 */
@AIndex(name = IssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class IssueIndex extends SerializationBasedValueIndexBase<MelnevoIssue> implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "issues";

	/** Hidden key of the last change timestamp. */
	private static final String LAST_CHANGE_KEY = HIDDEN_KEY_PREFIX + "last-change";

	/** Constructor. */
	public IssueIndex(IStore store) {
		super(store);
	}

	/** Returns the update time of the newest synchronized issue, empty if nothing was synchronized yet. */
	public Optional<Long> getLastChangeTimestamp() throws StorageException {
		// The hidden key shares the store with the issue values. removeHidden filters it out of
		// key lists.
		byte[] bytes = store.getWithString(LAST_CHANGE_KEY);
		if (bytes == null) {
			return Optional.empty();
		}
		// Reads the eight big-endian bytes written by setLastChangeTimestamp.
		return Optional.of(ByteBuffer.wrap(bytes).getLong());
	}

	/** Stores the update time of the newest synchronized issue. */
	public void setLastChangeTimestamp(long timestamp) throws StorageException {
		// Stored as eight bytes in ByteBuffer's default big-endian order, which
		// getLastChangeTimestamp reads back.
		store.putWithString(LAST_CHANGE_KEY, ByteBuffer.allocate(Long.BYTES).putLong(timestamp).array());
	}

	/** Returns the given keys without the hidden (internal) ones. */
	public List<String> removeHidden(List<String> keys) {
		// The remaining keys keep their input order.
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			if (!isHiddenKey(key)) {
				result.add(key);
			}
		}
		return result;
	}
}
