package com.melnevo.index.external.input;

import java.util.Arrays;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Base class for indices that maintain data for (external input) sessions.
 */
public abstract class SessionBasedIndexBase extends IndexBase {

	/** Value prefix for all keys that refer to commits. */
	protected static final byte[] COMMIT_KEY_PREFIX = { 1 };

	/** Constructor. */
	public SessionBasedIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key for the given commit. */
	protected static byte[] commitKey(CommitDescriptor commit) {
		// The one-byte prefix separates commit keys from other keys in the same store.
		// commitFromKey strips exactly that many bytes again.
		return ByteArrayUtils.concat(COMMIT_KEY_PREFIX, commit.toBranchTimestampKey());
	}

	/** Extracts the commit from the given key. */
	protected static CommitDescriptor commitFromKey(byte[] key) {
		return CommitDescriptor.fromBranchTimestampKey(Arrays.copyOfRange(key, COMMIT_KEY_PREFIX.length, key.length));
	}

	/** Returns a valid session commit. */
	protected CommitDescriptor adjustCommitIfNeeded(CommitDescriptor commit, boolean adjustTimestampIfNeeded)
			throws StorageException {
		if (adjustTimestampIfNeeded) {
			return adjustCommit(commit);
		}
		ensureSessionIsUnique(commit);

		return commit;
	}

	/** Returns whether the given commit exists. */
	private boolean hasCommitData(CommitDescriptor commit) throws StorageException {
		return store.get(commitKey(commit)) != null;
	}

	/** Returns a valid session commit. */
	private CommitDescriptor adjustCommit(CommitDescriptor commit) throws StorageException {
		// Bumps the timestamp until a free commit key is found, so concurrent sessions on the same
		// commit get distinct timestamps instead of colliding.
		while (hasCommitData(commit)) {
			commit = commit.cloneWithIncrementedTimestamp();
		}
		return commit;
	}

	/** Ensures that the session is not occupied yet. */
	private void ensureSessionIsUnique(CommitDescriptor commit) throws StorageException {
		// Without adjustment, an occupied commit is rejected with an exception rather than reused.
		if (hasCommitData(commit)) {
			throw new StorageException("Session for timestamp " + commit + " already exists!");
		}
	}
}
