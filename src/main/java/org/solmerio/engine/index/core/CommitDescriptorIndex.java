package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index to track the commit history.
 */
@AIndex(name = CommitDescriptorIndex.NAME, options = { EStorageOption.COMMIT_ISOLATED })
public class CommitDescriptorIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** In case no default branch name is stored, return this string. */
	public static final String DEFAULT_BRANCH_NAME_FALLBACK = "default";

	/** The name of the index. */
	public static final String NAME = "commit-descriptors";

	/** Key used to store the name of the default branch as byte array. */
	private static final String DEFAULT_BRANCH_NAME_KEY = "##default-branch##";

	/** Constructor. */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}

	/** Insert the given commit data into the index. */
	public void insertCommit(ParentedCommitDescriptor commit) throws StorageException {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			// A commit listed as its own parent would make the first-parent walk in
			// getCommitHistoryWithFirstParentCommits loop forever, so it is rejected before
			// storing.
			CCSMAssert.isFalse(parent.equals(commit), "May not be parent of itself!");
			// Parents must be inserted before their children; this keeps every stored parent
			// reference resolvable, which performRollback relies on.
			CCSMAssert.isNotNull(getCommit(parent),
					"Encountered non-existing parent " + parent + " of commit " + commit);
		}
		// Commits are keyed by branch name followed by the timestamp, so all commits of one branch
		// are adjacent in the store and range scans over a branch work.
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(commit));
	}

	/** Returns all data for the given commit. Returns null if unknown. */
	public ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		return (ParentedCommitDescriptor) StorageUtils.deserialize(store.get(commit.toBranchTimestampKey()));
	}

	/** Returns all data for the given commits. Entries may be null if unknown. */
	public List<ParentedCommitDescriptor> getCommits(List<CommitDescriptor> commits) throws StorageException {
		return getCommitsForKeys(CollectionUtils.map(commits, commit -> commit.toBranchTimestampKey()));
	}

	/** Returns all data for the given commits by key. Entries may be null if unknown. */
	private List<ParentedCommitDescriptor> getCommitsForKeys(List<byte[]> keys) throws StorageException {
		return CollectionUtils.mapWithException(store.get(keys),
				value -> (ParentedCommitDescriptor) StorageUtils.deserialize(value));
	}

	/** Returns data on all commits in the repository. */
	public List<ParentedCommitDescriptor> getAllCommits() throws StorageException {
		// The default branch name shares this store with the commits, so its key has to be dropped
		// before every remaining value is deserialized as a commit.
		byte[] ignoredKey = StringUtils.stringToBytes(DEFAULT_BRANCH_NAME_KEY);
		List<byte[]> filteredKeys = CollectionUtils.filter(StorageUtils.listKeys(store),
				key -> !Arrays.equals(ignoredKey, key));
		return getCommitsForKeys(filteredKeys);
	}

	/** Returns the commits of the given branch, sorted. */
	public List<ParentedCommitDescriptor> getCommitsForBranch(String branchName) throws StorageException {
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		byte[] prefix = StringUtils.stringToBytes(branchName);
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				// ensure that only the exact branch is covered (not a prefix only) to avoid overlap with a branch that starts with the same name
				if (key.length == prefix.length + Long.BYTES) {
					commits.add((ParentedCommitDescriptor) StorageUtils.deserialize(value));
				}
			}
		};
		store.scan(prefix, callback);
		// The callback cannot throw a checked exception out of the scan, so it keeps the first
		// failure and it is rethrown here.
		callback.throwCaughtException();
		Collections.sort(commits);

		return commits;
	}

	/**
	 * Returns a list of all parents recursively following the first parent.
	 */
	public List<CommitDescriptor> getCommitHistoryWithFirstParentCommits(CommitDescriptor child,
			long lowerTimestampBoundary)
			throws StorageException {
		ArrayList<CommitDescriptor> parents = new ArrayList<>();
		parents.add(child);
		ParentedCommitDescriptor current = getCommit(child);
		// perform lazy loading of commits
		HashMap<CommitDescriptor, byte[]> commitCache = new HashMap<>();
		while (current != null) {
			// add next parent recursively
			CommitDescriptor parentCommit = current.getFirstParentCommit();
			if (parentCommit == null) {
				//In case we reached the creation commit.
				break;
			}
			if (!commitCache.containsKey(parentCommit)) {
				// One range scan loads the parent's branch from the lower boundary up to the
				// parent itself, so later first parents on the same branch are found without
				// further store reads.
				loadAllCommitsOnBranchIntoCache(parentCommit, lowerTimestampBoundary, commitCache);
			}
			if (!commitCache.containsKey(parentCommit)) {
				//The next commit we have to travel to is missing in the store therefore we stop here
				break;
			} else {
				current = (ParentedCommitDescriptor) StorageUtils.deserialize(commitCache.get(parentCommit));
			}
			// Uses <= so a commit exactly at the boundary is not returned, while
			// getAllParentCommits below keeps such a commit.
			if (current.getTimestamp() <= lowerTimestampBoundary) {
				// This commit is already visited in the previous update. We can stop here!
				break;
			}
			parents.add(current);
		}
		return parents;
	}

	/**
	 * Loads all commits from Store with timestamps between lowerTimestampBoundary and the child to the given cache.
	 */
	private void loadAllCommitsOnBranchIntoCache(CommitDescriptor child, long lowerTimestampBoundary,
			HashMap<CommitDescriptor, byte[]> cache)
			throws StorageException {
		// The end key is one past the child's timestamp, so the child itself falls inside the
		// range.
		store.scan(
				new CommitDescriptor(child.getBranchName(), lowerTimestampBoundary).toBranchTimestampKey(),
				child.cloneWithIncrementedTimestamp().toBranchTimestampKey(),
				(key, value) -> cache.put(CommitDescriptor.fromBranchTimestampKey(key), value));
	}

	/**
	 * Returns a list of all parents recursively following all parent lines recursively.
	 */
	public List<CommitDescriptor> getAllParentCommits(CommitDescriptor child, long lowerTimestampBoundary)
			throws StorageException {
		ArrayList<CommitDescriptor> parents = new ArrayList<>();

		List<ParentedCommitDescriptor> parentToAnalyze = new ArrayList<>();
		// Parents reached through several paths are queued and added again for each path, so the
		// result can contain duplicates.
		parentToAnalyze.add(getCommit(child));
		while (!parentToAnalyze.isEmpty()) {
			ParentedCommitDescriptor current = parentToAnalyze.remove(0);
			// The walk is breadth-first in queue order, so break stops the whole walk at the first
			// old commit, not only that line.
			if (current.getTimestamp() < lowerTimestampBoundary) {
				// This commit is already visited in the previous update. We can stop here!
				break;
			}

			parents.add(current);
			UnmodifiableList<CommitDescriptor> parentCommits = current.getParentCommits();

			// add all parents recursively
			parentToAnalyze.addAll(getCommits(parentCommits));
		}

		return parents;
	}

	/**
	 * Gets the latest commit on the branch of {@code commit} with a timestamp between
	 * {@code lowerTimestampBoundary} and the timestamp of {@code commit} (inclusive). Returns empty
	 * {@link Optional} if no such commit could be found. The branch name of the given commit is
	 * also used, to avoid including branches with the same prefix.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBefore(CommitDescriptor commit, long lowerTimestampBoundary)
			throws StorageException {
		List<CommitDescriptor> keys = new ArrayList<>();

		// we determine a sort-of fictitious timestamp that is still part of the branch
		// this part fails if the commit is called with a special timestamp such as Long.max, which is
		// handled by the following overflow check:
		Long upperTimestampBoundary = commit.getTimestamp() + 1;
		// overflow check: if we end up at a smaller number, the following scan would yield an empty stream.
		if (upperTimestampBoundary < commit.getTimestamp()) {
			upperTimestampBoundary = Long.MAX_VALUE;
		}
		store.scan(new CommitDescriptor(commit.getBranchName(), lowerTimestampBoundary).toBranchTimestampKey(),
				new CommitDescriptor(commit.getBranchName(), upperTimestampBoundary).toBranchTimestampKey(),
				(key, value) -> keys.add(CommitDescriptor.fromBranchTimestampKey(key)));
		if (keys.isEmpty()) {
			return Optional.empty();
		}
		// Commit descriptors compare by timestamp within one branch, so the maximum is the latest
		// commit in the range.
		return Optional.of(Collections.max(keys));
	}

	/**
	 * Returns an ordered list of all commits between startCommit and endCommit excluding startCommit but including
	 * endCommit
	 *
	 * @param startCommit descriptor of the commit marking the beginning of the returned commits
	 * @param endCommit   descriptor of the commit marking the ending of the returned commits, must be located AFTER
	 *                    startCommit
	 */
	public List<CommitDescriptor> getAllCommitsBetween(CommitDescriptor startCommit, CommitDescriptor endCommit)
			throws StorageException {
		CCSMAssert.isTrue(startCommit.getTimestamp() < endCommit.getTimestamp(),
				"Start commit must be before end commit");
		List<CommitDescriptor> commitDescriptors = new ArrayList<>();
		// Starting one past startCommit excludes it; the end key is passed as given, so whether
		// endCommit is included depends on the store's scan bound.
		store.scan(startCommit.cloneWithIncrementedTimestamp().toBranchTimestampKey(), endCommit.toBranchTimestampKey(),
				(key, value) -> commitDescriptors.add(CommitDescriptor.fromBranchTimestampKey(key)));
		return commitDescriptors;
	}

	/** Sets the name of the default branch. */
	public void setDefaultBranchName(String defaultBranchName) throws StorageException {
		store.putWithString(DEFAULT_BRANCH_NAME_KEY, StringUtils.stringToBytes(defaultBranchName));
	}

	/** Returns the name of the default branch if available. */
	public String getDefaultBranchName() throws StorageException {
		return StringUtils.defaultIfNull(
				StringUtils.bytesToString(store.getWithString(DEFAULT_BRANCH_NAME_KEY)), DEFAULT_BRANCH_NAME_FALLBACK);
	}

	/**
	 * Returns true if a default branch name is set.
	 */
	public boolean hasDefaultBranchName() throws StorageException {
		return store.getWithString(DEFAULT_BRANCH_NAME_KEY) != null;
	}

	/**
	 * Rollback the index to the commits specified by the timestamps in {@code timestampByBranch}. Will fail if the rollback
	 * would remove commits that are parents of commits remaining after the rollback.
	 * 
	 * @param timestampByBranch mapping of branch names to their target timestamps of commits
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		Set<CommitDescriptor> deleted = new HashSet<>();
		Set<CommitDescriptor> requiredParents = new HashSet<>();

		for (ParentedCommitDescriptor commit : getAllCommits()) {
			Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
			// Branches without a cut-off are kept whole. A commit at exactly the cut-off timestamp
			// stays.
			if (cutOffTimestamp == null || commit.getTimestamp() <= cutOffTimestamp) {
				requiredParents.addAll(commit.getParentCommits());
			} else {
				deleted.add(commit);
			}
		}

		// Refuses the whole rollback rather than deleting part of it, so no kept commit ever
		// points to a removed parent.
		if (!CollectionUtils.intersectionSet(deleted, requiredParents).isEmpty()) {
			throw new StorageException("Did not perform rollback as this would lead to missing parent commits.");
		}

		List<byte[]> deleteKeys = CollectionUtils.map(deleted, CommitDescriptor::toBranchTimestampKey);
		store.remove(deleteKeys);
	}
}
