package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for a double index storing for a given info (like a CR id) the
 * commits that deal with it and for a commit what info is associated with it.
 * 
 */
public abstract class RepositoryCommitMappingIndexBase extends IndexBase {

	/**
	 * Prefix for keys in the map containing associated ids: For a given commit
	 * we store the list of associated info (like CR ids).
	 */
	private static final byte[] COMMIT_KEY_PREFIX = { 'c' };

	/**
	 * Prefix for the other map: For a given id we store the sorted list of
	 * associated commits.
	 */
	private static final byte[] ID_KEY_PREFIX = { 'i' };

	/** Constructor. */
	public RepositoryCommitMappingIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Adds the given ids being associated with the given commits. This will
	 * make sure that they are queryable using {@link #getCommitsForId} and
	 * {@link #getIdsForCommit}.
	 */
	public void addValues(SetMap<CommitDescriptor, String> commitsToIds)
			throws StorageException {
		PairList<byte[], byte[]> values = new PairList<byte[], byte[]>();
		SetMap<String, CommitDescriptor> idsToCommits = new SetMap<String, CommitDescriptor>();

		for (CommitDescriptor commit : commitsToIds.getKeys()) {
			ArrayList<String> ids = new ArrayList<String>(
					commitsToIds.getCollection(commit));
			for (String id : ids) {
				idsToCommits.add(id, commit);
			}
			// The commit entry is overwritten with this batch's ids only, while id entries below
			// are merged with stored commits.
			values.add(makeCommitKey(commit), StorageUtils.serialize(ids));
		}

		UnmodifiableSet<String> allIds = idsToCommits.getKeys();

		// Existing commits are fetched for all ids in one batch read so that the new commits
		// extend rather than replace the stored list.
		SetMap<String, CommitDescriptor> existingMappings = getCommitsForIds(allIds);

		for (String id : allIds) {
			ArrayList<CommitDescriptor> commits = new ArrayList<CommitDescriptor>(
					idsToCommits.getCollection(id));
			if (existingMappings.containsCollection(id)) {
				commits.addAll(existingMappings.getCollection(id));
			}
			// Sorting keeps the stored list ordered as getCommitsForId promises; a commit already
			// stored and seen again appears twice, since the list is not deduplicated.
			Collections.sort(commits);
			values.add(makeIdKey(id), StorageUtils.serialize(commits));
		}

		// All commit and id entries are written in a single put.
		store.put(values);
	}

	/** Utility method to make a key for a commit. */
	private static byte[] makeCommitKey(CommitDescriptor commit) {
		// The distinct one-byte prefixes keep commit keys and id keys apart within the same store.
		return ByteArrayUtils.concat(COMMIT_KEY_PREFIX,
				commit.toBranchTimestampKey());
	}

	/** Utility method to make a key for a change request id. */
	private static byte[] makeIdKey(String id) {
		return ByteArrayUtils.concat(ID_KEY_PREFIX,
				StringUtils.stringToBytes(id));
	}

	/**
	 * Returns the commit descriptors of commits associated with this CR id. The
	 * list is sorted.
	 */
	protected List<CommitDescriptor> getCommitsForId(String id)
			throws StorageException {
		byte[] value = store.get(makeIdKey(id));
		if (value == null) {
			return Collections.emptyList();
		}
		return StorageUtils.deserialize(value);
	}

	/**
	 * Returns commit descriptors for the collection of ids.
	 */
	protected SetMap<String, CommitDescriptor> getCommitsForIds(
			Collection<String> ids) throws StorageException {
		// Copying into a list fixes an order, so values returned by store.get can be paired with
		// their id by position.
		List<String> orderedIds = new ArrayList<String>(ids);
		List<byte[]> keys = CollectionUtils.map(orderedIds,
				RepositoryCommitMappingIndexBase::makeIdKey);
		List<byte[]> values = store.get(keys);

		SetMap<String, CommitDescriptor> result = new SetMap<String, CommitDescriptor>();
		for (int i = 0; i < values.size(); ++i) {
			List<CommitDescriptor> commits = StorageUtils
					.deserialize(values.get(i));
			// Ids with no stored entry deserialize to null and are left out of the result.
			if (commits != null) {
				result.addAll(orderedIds.get(i), commits);
			}
		}

		return result;
	}

	/**
	 * Returns the ids of change requests associated with this commit.
	 */
	protected List<String> getIdsForCommit(CommitDescriptor commit)
			throws StorageException {
		// For a commit without an entry the returned element is whatever deserializing the missing
		// value yields.
		return getIdsForCommits(Collections.singletonList(commit)).get(0);
	}

	/** Method to get multiple ids at once. */
	protected List<List<String>> getIdsForCommits(List<CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> keys = CollectionUtils.map(commits,
				RepositoryCommitMappingIndexBase::makeCommitKey);
		List<List<String>> result = new ArrayList<List<String>>();
		for (byte[] value : store.get(keys)) {
			result.add(StorageUtils.deserialize(value));
		}
		return result;
	}
}
