package org.solmerio.engine.index.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Base class for all indices that are based on a {@link IStore} and store
 * objects associated with a commit (and therefore a branch). Offers convenience functionality,
 * especially making it easier to get entries associated with a particular
 * commit.
 */
public abstract class CommitAssociationIndexBase<T extends CommitAssociatedObjectBase>
		extends SimpleCommitAssociationIndexBase<T> implements
		ICommitAssociationIndex<T>, IRollbackableIndex {

	/** Constructor. */
	protected CommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Retrieve an entry based on the ID of the commit it is associated with. For an unbranched commit, this is the
	 * first entry stored at its timestamp on any branch.
	 */
	public T getEntry(CommitDescriptor commit) throws StorageException {
		if (commit.getBranchName() == null) {
			List<byte[]> values = new ArrayList<>();
			store.scan(createCommitKey(commit), (key, value) -> values.add(value));
			return values.isEmpty() ? null : deserializeEntry(values.get(0));
		}
		return deserializeEntry(store.get(createCommitKey(commit)));
	}

	/**
	 * Creates the key used to store an entry for the given commit. To ensure
	 * order we use the timestamp first. Then we append the branch name produce
	 * a unique key (timestamps are not unique due to the flat history (parallel
	 * branches can run until the same timestamp)).
	 */
	private static byte[] createCommitKey(CommitDescriptor commit) {
		// Keys begin with the 8-byte timestamp. This lets getEntries scan by timestamp alone and
		// lets deltaToCommits tell commit keys from shorter keys by their length.
		return commit.toTimestampBranchKey();
	}

	/**
	 * Stores an entry. Must only be used for entries that do not exist yet.
	 */
	public void setEntry(T entry) throws StorageException {
		setEntry(createCommitKey(entry.getCommit()), entry);
	}

	/**
	 * Retrieve all entries with a timestamp between the given start and end
	 * timestamp, sorted.
	 */
	@Override
	public List<T> getEntries(long startTimestamp, long endTimestamp)
			throws StorageException {
		final List<T> result = new ArrayList<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value)
					throws StorageException {
				result.add(deserializeEntry(value));
			}
		};

		// The bounds are bare 8-byte timestamps, so keys from every branch with a timestamp in
		// range fall between them.
		store.scan(ByteArrayUtils.longToByteArray(startTimestamp),
				ByteArrayUtils.longToByteArray(endTimestamp), callback);
		// Exceptions from deserialization are caught inside the callback and rethrown here, after
		// the scan has finished.
		callback.throwCaughtException();

		// Store order follows the key bytes; sorting applies the entries' own ordering.
		Collections.sort(result);

		return result;
	}

	/**
	 * Batch version of {@link #getEntry(CommitDescriptor)}.
	 */
	@Override
	public List<T> getEntries(List<? extends CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> keys = CollectionUtils.map(commits,
				CommitAssociationIndexBase::createCommitKey);
		// A single store call fetches all keys, instead of one lookup per commit.
		return CollectionUtils.mapWithException(store.get(keys),
				this::deserializeEntry);
	}

	/**
	 * Creates a list of commits given a delta that was created after some index
	 * was changed. Keys not longer than a timestamp are skipped.
	 */
	public static List<CommitDescriptor> deltaToCommits(KeyDelta delta)
			throws SolmeRioException {
		List<CommitDescriptor> result = new ArrayList<CommitDescriptor>();
		for (StorageKey key : delta.getAddedOrChangedKeys()) {
			byte[] keyBytes = key.getBytes();
			// Keys of at most 8 bytes have no branch part and cannot be parsed into a commit.
			if (keyBytes.length > 8) {
				result.add(CommitDescriptor.fromTimestampBranchKey(keyBytes));
			}
		}

		return result;
	}

	/**
	 * Deletes all keys after a given timestamp in each branch and resets the
	 * {@link #NEWEST_TIMESTAMP_KEY} and/or {@link #OLDEST_TIMESTAMP_KEY}
	 * afterwards.
	 */
	public void performRollback(Map<String, Long> timestampByBranch)
			throws StorageException {
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			String branchName = entry.getKey();
			// Starting at timestamp + 1 keeps the commit at exactly the given timestamp.
			byte[] beginKey = createCommitKey(new CommitDescriptor(branchName,
					entry.getValue() + 1));
			byte[] endKey = createCommitKey(new CommitDescriptor(branchName,
					Long.MAX_VALUE));

			// Check whether the key (commit descriptor) belongs to the branch to be deleted, and not a similarly named
			// (but with different capitalization) branch. The beginKey and endKey are only needed to exclude all keys
			// before the given timestamp, but are not needed as an exact criterion to delete.
			StorageUtils.deleteRange(store, beginKey, endKey, key -> branchName
					.equals(CommitDescriptor.fromTimestampBranchKey(key).getBranchName()));
		}

		// The rollback may delete the newest or oldest entries, so both markers are recomputed
		// from the keys that remain.
		recalculateTimestamps();
	}

	/**
	 * Recalculates the oldest and newest timestamp in this index and updates
	 * the respective storage keys.
	 */
	private void recalculateTimestamps() throws StorageException {
		// One-element arrays let the anonymous callback update these values.
		final long[] maxTimestamp = { 0 };
		final long[] minTimestamp = { Long.MAX_VALUE };

		store.scanKeys(ByteArrayUtils.longToByteArray(0), ByteArrayUtils.longToByteArray(Long.MAX_VALUE),
				new IKeyValueCallback() {
					@Override
					public void callback(byte[] key, byte[] value) {
						// Only the first 8 bytes, the timestamp, are decoded; the branch part is
						// ignored.
						long timestamp = ByteArrayUtils.byteArrayToLong(Arrays.copyOf(key, Long.BYTES));

						maxTimestamp[0] = Math.max(maxTimestamp[0], timestamp);
						minTimestamp[0] = Math.min(minTimestamp[0], timestamp);
					}
				});

		// If minTimestamp is still Long.MAX_VALUE, the scan saw no key.
		if (minTimestamp[0] < Long.MAX_VALUE) {
			store.put(NEWEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(maxTimestamp[0]));
			store.put(OLDEST_TIMESTAMP_KEY, ByteArrayUtils.longToByteArray(minTimestamp[0]));
		} else {
			// the index is empty, so neither timestamp key may remain
			store.remove(NEWEST_TIMESTAMP_KEY);
			store.remove(OLDEST_TIMESTAMP_KEY);
		}
	}
}
