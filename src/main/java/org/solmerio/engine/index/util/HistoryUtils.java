package org.solmerio.engine.index.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.HistoryEntry;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizationUtils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

public class HistoryUtils {

	/**
	 * Get all entries for an entry name inside the time frame is more
	 * efficient, if one wants to fetch more then one entry for the name.
	 * WARNING: only works for the linear history! No use of lowest common
	 * ancestry detection is used for the branched history.
	 * 
	 * TODO: is this method still needed?
	 */
	public static <T extends Serializable> List<HistoryEntry<T>> getEntryHistory(
			String entryName, Class<T> entryClass, long start, long end,
			IStore rawStore, SchemaEntry schemaEntry) throws StorageException {
		// The assertion runs before the name is converted, so a non-historized schema fails here
		// instead of producing a meaningless query.
		CCSMAssert.isTrue(schemaEntry.usesOption(EStorageOption.HISTORIZED),
				"This method does only work for historized stores!");
		return getEntryHistory(StringUtils.stringToBytes(entryName),
				entryClass, start, end, rawStore, schemaEntry);
	}

	/**
	 * Internal variant working on the binary entry name. A deleted entry
	 * (null value) discards all entries collected before it.
	 * 
	 * NOTE: only works for linear history! No use of lowest common ancestry
	 * detection is used for the branched history.
	 */
	private static <T extends Serializable> List<HistoryEntry<T>> getEntryHistory(
			byte[] entryName, Class<T> entryClass, long start, long end,
			IStore rawStore, SchemaEntry schemaEntry)
			throws StorageException {

		PairList<Long, byte[]> rawResult = HistorizationUtils.queryHistory(
				entryName, start, end, rawStore, schemaEntry);
		// Sorting by timestamp puts entries in chronological order, so the null check below can
		// treat a deletion as discarding everything older than it.
		CollectionUtils.sortByFirst(rawResult);

		List<HistoryEntry<T>> result = new ArrayList<>();
		for (int i = 0; i < rawResult.size(); i++) {
			// A null value marks a deletion: only entries written after the last deletion in the
			// time frame survive. If the newest entry is a deletion, the result is empty.
			if (rawResult.getSecond(i) == null) {
				result.clear();
			} else {
				try {
					T entry = entryClass.cast(StorageUtils
							.deserialize(rawResult.getSecond(i)));
					result.add(new HistoryEntry<>(rawResult.getFirst(i), entry));
				} catch (ClassCastException e) {
					throw new StorageException(e);
				}
			}
		}

		return result;
	}

	/** Extracts all commits listed out of a branching store. */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(
			IStore store) throws StorageException {
		List<byte[]> commitKeys = BranchedStoreUtils.getCommitKeys(store);
		List<BranchCommitInfo> commitValues = CollectionUtils.mapWithException(
				store.get(commitKeys), value -> (BranchCommitInfo) StorageUtils
						.deserialize(value));
		// Commits come back sorted, independent of the order in which the store returns the commit
		// keys.
		return CollectionUtils.sort(CollectionUtils.map(commitValues,
				HistoryUtils::convertToCommitDescriptor));
	}

	/**
	 * Resolves a given {@link CommitDescriptor} to a
	 * {@link ParentedCommitDescriptor} by looking up the commit in the branched
	 * store.
	 * 
	 * @return parented commit descriptor for the given commit or null if no
	 *         information about the commit was found in the store.
	 */
	public static ParentedCommitDescriptor resolveParentedCommit(IStore store,
			CommitDescriptor commit) throws StorageException {
		byte[] commitKey = BranchedStoreUtils
				.commitKey(commitDescriptorToCommitName(commit));
		byte[] value = store.get(commitKey);
		// An unknown commit yields null rather than an exception; callers must check for it.
		if (value == null) {
			return null;
		}
		return convertToCommitDescriptor((BranchCommitInfo) StorageUtils
				.deserialize(value));
	}

	/** Convert the branch commit info into a parented commit descriptor */
	private static ParentedCommitDescriptor convertToCommitDescriptor(
			BranchCommitInfo commitInfo) {
		Pair<String, Long> commitName = BranchedStoreUtils
				.parseCommitName(commitInfo.getCommitName());
		CommitDescriptor commitDescriptor = new CommitDescriptor(
				commitName.getFirst(), commitName.getSecond());

		// A commit without a parent name is a root commit and gets an empty parent list. Otherwise
		// there is exactly one parent, since the commit info carries only a single parent name.
		if (commitInfo.getParentCommitName() == null) {
			return new ParentedCommitDescriptor(commitDescriptor,
					Collections.emptyList());
		}

		Pair<String, Long> parentCommitName = BranchedStoreUtils
				.parseCommitName(commitInfo.getParentCommitName());
		CommitDescriptor parentCommitDescriptor = new CommitDescriptor(
				parentCommitName.getFirst(), parentCommitName.getSecond());

		return new ParentedCommitDescriptor(commitDescriptor,
				Collections.singletonList(parentCommitDescriptor));
	}

	/**
	 * Retrieves all entries for a specific key from a branched storage by going
	 * back in the history from the given commit as start point for the search.
	 * The search will go down the first-parent-commit-line if more than one
	 * parent exist in order to prevent an ambiguity. If no actual commit is
	 * found before the start commit, an empty list will be returned.
	 * 
	 * @param key
	 *            the key to look for
	 * @param startCommit
	 *            the commit to start the search from. Its timestamp needs to be
	 *            bigger than the lowestTimestampBoundary.
	 * @param lowestTimestampBoundary
	 *            the lowest timestamp boundary where the search can stop.
	 * @param rawStore
	 *            the storage where the data and the commits list are stored in
	 *            the format of a branching storage
	 * @param schemaEntry
	 *            the schema entry of the branched store
	 */
	public static <ValueType extends Serializable> List<ValueType> getEntryHistory(
			String key, CommitDescriptor startCommit,
			long lowestTimestampBoundary,
			CommitDescriptorIndex commitDescriptorIndex, IStore rawStore,
			SchemaEntry schemaEntry) throws StorageException {
		return HistoryUtils.getEntryHistory(key, startCommit,
				lowestTimestampBoundary, commitDescriptorIndex, rawStore,
				startCommit.getBranchName(), schemaEntry);
	}

	/**
	 * Retrieves all entries for a specific key from a branched storage by going
	 * back in the history from the given commit as start point for the search.
	 * The search will go down the first-parent-commit-line if more than one
	 * parent exist in order to prevent an ambiguity. If no actual commit is
	 * found before the start commit, an empty list will be returned.
	 * 
	 * @param key
	 *            the key to look for
	 * @param historySourceStartCommit
	 *            the commit to start the search from. Its timestamp needs to be
	 *            bigger than the lowestTimestampBoundary.
	 * @param lowestTimestampBoundary
	 *            the lowest timestamp boundary where the search can stop.
	 * @param rawStore
	 *            the storage where the data and the commits list are stored in
	 *            the format of a branching storage
	 * @param rawStoreBranch
	 *            the branch to be assumed as the searching branch
	 * @param schemaEntry
	 *            the schema entry of the branched store
	 */
	public static <ValueType extends Serializable> List<ValueType> getEntryHistory(
			String key, CommitDescriptor historySourceStartCommit,
			long lowestTimestampBoundary,
			CommitDescriptorIndex commitDescriptorIndex, IStore rawStore,
			String rawStoreBranch, SchemaEntry schemaEntry)
			throws StorageException {
		// The message mentions historized stores, but the check requires the BRANCHED option.
		CCSMAssert.isTrue(schemaEntry.usesOption(EStorageOption.BRANCHED),
				"This method does only work for historized stores!");
		// The start must be strictly newer than the boundary, because the search walks from new to
		// old and stops at the boundary. Equal timestamps fail the assertion.
		CCSMAssert.isTrue(historySourceStartCommit
				.getTimestamp() > lowestTimestampBoundary, "The startCommits timestamp "
				+ "must be bigger than the lowestTimestampBoundary (in order to search from "
				+ "new to old).");

		List<ValueType> entries = new ArrayList<>();

		Optional<CommitDescriptor> actualStartCommit = commitDescriptorIndex
				.getFirstActualCommitBefore(historySourceStartCommit,
						lowestTimestampBoundary);

		// With no actual commit between the boundary and the start, there is nothing to read and
		// the empty list is returned.
		if (!actualStartCommit.isPresent()) {
			return entries;
		}

		List<CommitDescriptor> historicalCommits = commitDescriptorIndex
				.getCommitHistoryWithFirstParentCommits(actualStartCommit.get(),
						lowestTimestampBoundary);
		entries.addAll(extractValueTypesFromHistoricalCommits(
				historicalCommits, key, rawStore, rawStoreBranch));

		return entries;
	}

	/**
	 * Extracts all found entries under the key from the given list of commits
	 * (need to represent a proper commit history!). All commits but the last
	 * are read directly; the search stops at a tomb stone and skips values
	 * equal to the previously extracted one. For the last commit, the value
	 * visible in that commit is appended if it differs from the previously
	 * extracted value.
	 *
	 * @param historicalCommits
	 *            the historical commits starting from the actual end.
	 * @param key
	 *            the key to look for
	 * @param rawStore
	 *            the storage where the data and the commits list are stored in
	 *            the format of a branching store
	 * @param rawStoreBranch
	 *            the branch to be assumed as the searching branch
	 */
	private static <ValueType extends Serializable> List<ValueType> extractValueTypesFromHistoricalCommits(
			List<CommitDescriptor> historicalCommits, String key,
			IStore rawStore, String rawStoreBranch)
			throws StorageException {
		List<ValueType> extractedTypes = new ArrayList<>();

		// An empty history returns immediately. This also avoids calling getLast and subList on an
		// empty list.
		if (historicalCommits.isEmpty()) {
			return extractedTypes;
		}

		CommitDescriptor lastCommit = CollectionUtils
				.getLast(historicalCommits);

		byte[] binaryKey = StringUtils.stringToBytes(key);
		// Only the entries written directly in each commit, all but the last, are queried in one
		// batch. The last commit is resolved separately below so that inherited values are seen.
		List<byte[]> queryKeys = CollectionUtils.map(
				historicalCommits.subList(0, historicalCommits.size() - 1),
				commitDescriptor -> BranchCommitReadingStore
						.commitEntryKey(
								commitDescriptorToCommitName(commitDescriptor),
								binaryKey));
		List<byte[]> rawValues = rawStore.get(queryKeys);

		// iterate over the values without a branch constraint
		byte[] oldRawValue = null;
		for (byte[] rawValue : rawValues) {
			// A null raw value means this commit did not write the key, so it is skipped without
			// ending the search.
			if (rawValue == null) {
				continue;
			} else if (BranchCommitReadingStore.isTombStone(rawValue)) {
				// A tomb stone ends the search entirely. The last-commit lookup is skipped as
				// well, so values after a deletion are not reported.
				return extractedTypes;
			} else if (oldRawValue != null
					&& Arrays.equals(oldRawValue, rawValue)) {
				continue;
			}

			// The raw bytes are remembered before the data reference is resolved, so duplicates
			// are detected on the stored form rather than on the resolved data.
			oldRawValue = rawValue;
			convertAndAppend(BranchCommitReadingStore.resolveDataReference(
					rawValue, rawStore), extractedTypes);
		}

		// look up the value visible in the last commit, which may be
		// inherited from earlier commits
		byte[] lastCommitName = commitDescriptorToCommitName(lastCommit);
		// If the last commit is not in the store, its inherited value is silently omitted.
		if (BranchedStoreUtils.commitExists(lastCommitName, rawStore)) {
			BranchCommitReadingStore store = new BranchCommitReadingStore(
					rawStore, lastCommitName);
			byte[] lastValue = store.get(binaryKey);
			// The value is appended only when it differs from the last directly read value. This
			// avoids reporting an unchanged inherited value twice.
			if (lastValue != null && (oldRawValue == null || !Arrays
					.equals(oldRawValue, lastValue))) {
				convertAndAppend(lastValue, extractedTypes);
			}
		}

		return extractedTypes;
	}

	private static byte[] commitDescriptorToCommitName(
			CommitDescriptor lastCommit) {
		return BranchedStoreUtils.createCommitName(lastCommit.getBranchName(),
				lastCommit.getTimestamp());
	}

	@SuppressWarnings("unchecked")
	private static <ValueType extends Serializable> void convertAndAppend(
			byte[] binaryValue, List<ValueType> extractedTypes)
			throws StorageException {
		ValueType value = (ValueType) StorageUtils
				.deserialize(binaryValue);
		// A value that deserializes to null is dropped instead of being added to the result list.
		if (value != null) {
			extractedTypes.add(value);
		}
	}
}
