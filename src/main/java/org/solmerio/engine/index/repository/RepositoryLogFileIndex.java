package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that stores for each commit all resources from the repository that
 * were affected by it. The index is {@link EStorageOption#COMMIT_ISOLATED}.
 */
@AIndex(name = RepositoryLogFileIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED)
public class RepositoryLogFileIndex extends IndexBase implements
		IRollbackableIndex, IProjectIndex {

	/** Standard Constructor */
	public RepositoryLogFileIndex(IStore store) {
		super(store);
	}

	/** The name of the index as used in the Check configuration. */
	public static final String INDEX_NAME = "repository-log-file";

	/** Separator that cannot appear in a path that might be used as key. */
	private static final byte[] PATH_SEPARATOR = new byte[] { 0x00, -1, 0x00 };

	/**
	 * Stores the given entries in the index.
	 */
	public void insertEntries(Collection<RepositoryLogFileEntry> entries)
			throws StorageException {
		PairList<byte[], byte[]> insertions = new PairList<byte[], byte[]>();

		for (RepositoryLogFileEntry entry : entries) {
			insertions
					.add(makeCommitKey(entry), StorageUtils.serialize(entry));
		}

		// All entries go to the store in a single put call.
		store.put(insertions);
	}

	/** Compute the key for an entry. */
	private static byte[] makeCommitKey(RepositoryLogFileEntry entry) {
		return makeKey(entry.getCommit(), entry.getUniformPath());
	}

	/** Compute the key for a commit and path. */
	private static byte[] makeKey(CommitDescriptor commit, String path) {
		// Key layout is timestamp-branch key, separator, path bytes; extractCommit relies on the
		// first 8 bytes being the timestamp and on the separator following the branch.
		return ByteArrayUtils.concat(new byte[][] {
				commit.toTimestampBranchKey(), PATH_SEPARATOR,
				StringUtils.stringToBytes(path) });
	}

	/**
	 * Returns the entries of the given commits whose keys start with the
	 * given path.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommitsAndPath(
			List<? extends CommitDescriptor> commits, String path)
			throws StorageException {
		ResultCallback callback = new ResultCallback();

		// Each key is a prefix for the scan, so path acts as a path prefix: "src/a" also returns
		// entries for "src/ab".
		store.scan(CollectionUtils.map(commits, commit -> makeKey(commit, path)), callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Uses the given list of paths and commits to determine which commits are contained in
	 * {@link RepositoryLogFileIndex}
	 */
	public Set<CommitDescriptor> getCommitsWithEntriesAtPaths(List<CommitDescriptor> commits, List<String> paths)
			throws StorageException {
		
		// One key per commit and path pair, e.g. 3 commits and 4 paths give 12 scan keys.
		List<byte[]> keys = new ArrayList<>(commits.size() * paths.size());
		for (String path : paths) {
			keys.addAll(
					CollectionUtils.map(commits, commit -> makeKey(commit, path)));
		}

		Set<CommitDescriptor> keysFromStore = new HashSet<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value)
					throws StorageException {
				// keys without a stored value are skipped
				if (key != null && value != null) {
					// The scan may invoke the callback from several threads, so the shared set is
					// guarded.
					synchronized (keysFromStore) {
						keysFromStore.add(extractCommit(key));
					}
				}
			}
		};

		// A commit is reported once even when several of its paths match, because results go into
		// a set.
		store.scan(keys, callback);
		// Exceptions thrown inside the callback are only recorded there; this rethrows the first
		// one before returning.
		callback.throwCaughtException();
		return keysFromStore;
	}

	/**
	 * Returns a list of all resources involved for the given commit.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommit(
			CommitDescriptor commit) throws StorageException {
		ResultCallback callback = new ResultCallback();
		// Scanning with only the timestamp-branch prefix returns all paths of that commit.
		store.scan(commit.toTimestampBranchKey(), callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Returns all affected resources for the given commit and a affected
	 * resource matching the given prefix.
	 * 
	 * @param pathPrefix
	 *            the path prefix to use.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommitAndPath(
			CommitDescriptor commit, String pathPrefix) throws StorageException {
		ResultCallback callback = new ResultCallback();
		store.scan(makeKey(commit, pathPrefix), callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Callback object collecting scan results and keeping track of rethrowing
	 * exceptions.
	 */
	private static class ResultCallback extends
			ExceptionHandlingKeyValueCallbackBase {

		/** The result. */
		private final List<RepositoryLogFileEntry> result = new ArrayList<RepositoryLogFileEntry>();

		/** {@inheritDoc} */
		@Override
		public void callbackWithException(byte[] key, byte[] value)
				throws StorageException {
			if (value == null) {
				return;
			}

			// Guarded for the same concurrent callback reason as in getCommitsWithEntriesAtPaths.
			synchronized (result) {
				result.add((RepositoryLogFileEntry) StorageUtils
						.deserialize(value));
			}
		}

		/** Returns the result or re-throws an exception if one occurred. */
		public List<RepositoryLogFileEntry> getResultOrThrowException()
				throws StorageException {
			throwCaughtException();
			return result;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch)
			throws StorageException {
		List<byte[]> deleteKeys = new ArrayList<>();

		// All keys of the store are listed, so rollback cost grows with the size of the whole
		// index.
		for (byte[] key : StorageUtils.listKeys(store)) {
			CommitDescriptor commit = extractCommit(key);
			if (RollbackTrigger
					.shouldBeDeleted(commit, timestampByBranch)) {
				// The full key is added, so each path entry of that commit is removed.
				deleteKeys.add(key);
			}
		}
		store.remove(deleteKeys);
	}

	/**
	 * Extract commit timestamp and branch from a byte array with
	 * commit timestamp and branch prefix.
	 */
	private static CommitDescriptor extractCommit(byte[] key)
			throws StorageException {
		// The first 8 bytes hold the timestamp; a key shorter than that fails here.
		long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOfRange(key,
				0, 8));

		// The search starts after the timestamp so bytes of the timestamp itself are not taken for
		// the separator.
		int index = ByteArrayUtils.indexOf(PATH_SEPARATOR, key, 8);
		if (index < 0) {
			throw new StorageException("Missing path separator in key!");
		}

		String branchName = StringUtils.bytesToString(Arrays.copyOfRange(key,
				8, index));

		return new CommitDescriptor(branchName, timestamp);
	}

}
