package org.solmerio.engine.index.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Utility methods for {@link ICommitAssociationIndex}. */
public class CommitAssociationIndexUtils {

	/** Initial time to go back look at for older entries. */
	private static final long DEFAULT_START_INTERVAL = 1000 * 60 * 60;

	/** Different modes for following branches when traversing a commit-history. */
	public enum EBranchFollowMode {
		/**
		 * Branches don't really exist for this index, so we just look at all
		 * entries.
		 */
		FLAT,

		/**
		 * We implement an actual, reasonable handling of branching history by
		 * looking specifically at entries on the given branch and its parent
		 * branch.
		 */
		BRANCH;
	}

	/**
	 * Obtains up to the given number of entries before the given entry in the
	 * given {@link ICommitAssociationIndex}.
	 *
	 * @param numResults
	 *            number of results to retrieve.
	 * @param startCommit
	 *            The commit from where to start. There are no requirements on
	 *            which branch that commit belongs to.
	 * @param commitFilter
	 *            filter to apply to the entries.
	 * @return ordered list of {@link CommitAssociatedObjectBase} objects.
	 *         Contains exactly the given number of objects if available.
	 */
	public static <T extends CommitAssociatedObjectBase> List<T> obtainEntriesOlder(int numResults,
			CommitDescriptor startCommit, ICommitAssociationIndex<? extends T> index,
			ICommitFilter<T> commitFilter) throws StorageException {

		// The window starts at 3,600,000 (one hour in milliseconds) and doubles each round. For
		// upper = 10h the scans are [9h,10h], [7h,9h], [3h,7h], then [0,3h].
		long interval = DEFAULT_START_INTERVAL;
		long upper = startCommit.getTimestamp();
		long lower = Math.max(0, upper - interval);

		List<T> result = new ArrayList<>();
		result.addAll(commitFilter.filter(index.getEntries(lower, upper)));
		// The loop stops at 0, so no negative bound is ever scanned, even if fewer than numResults
		// entries exist.
		while (result.size() < numResults && lower > 0) {
			upper = lower;
			interval *= 2;
			lower = Math.max(0, lower - interval);
			result.addAll(commitFilter.filter(index.getEntries(lower, upper)));
		}

		// The older search keeps the newest numResults entries, which are the ones nearest the
		// start commit.
		return sortAndTruncateResult(result, numResults, true);
	}

	/**
	 * Sorts the given result according to the timestamp of the commit and
	 * removes entries until the result contains at most the given number of
	 * objects. Objects with older timestamps are removed first if
	 * preserveNewer, newer in the other case.
	 */
	private static <T extends CommitAssociatedObjectBase> List<T> sortAndTruncateResult(List<T> result, int numResults,
			boolean preserveNewer) {
		Collections.sort(result);

		if (result.size() > numResults) {
			if (preserveNewer) {
				result = result.subList(result.size() - numResults, result.size());
			} else {
				result = result.subList(0, numResults);
			}
		}

		// subList is only a view, so it is copied into a new list that is independent of the
		// larger one.
		return new ArrayList<>(result);
	}

	/**
	 * Obtains up to the given number of entries after the given entry in the
	 * given {@link ICommitAssociationIndex}.
	 *
	 * @param numResults
	 *            number of results to retrieve.
	 * @param startCommit
	 *            The commit from where to start. There are no requirements on
	 *            which branch that commit belongs to.
	 * @param commitFilter
	 *            filter to apply to the entries.
	 * @return ordered list of {@link CommitAssociatedObjectBase} objects.
	 *         Contains exactly the given number of objects if available.
	 */
	public static <T extends CommitAssociatedObjectBase> List<T> obtainEntriesNewer(
			int numResults, CommitDescriptor startCommit, ICommitAssociationIndex<? extends T> index,
			ICommitFilter<T> commitFilter) throws StorageException {

		long newest = index.getNewestTimestamp();
		long interval = DEFAULT_START_INTERVAL;
		// Adding 1 excludes entries at the start commit's own timestamp.
		long lower = startCommit.getTimestamp() + 1;
		long upper = lower + interval;

		List<T> result = new ArrayList<>();

		result.addAll(commitFilter.filter(index.getEntries(lower, upper)));
		// The loop ends once the window passes the newest timestamp in the index, since nothing
		// newer exists.
		while (result.size() < numResults && upper <= newest) {
			lower = upper;
			interval *= 2;
			upper = upper + interval;
			// Doubling can overflow past Long.MAX_VALUE into negative values. Clamping upper to
			// newest + 1 scans up to the newest entry and makes this the last round.
			if (upper < 0) {
				// avoid overflow issues.
				upper = newest + 1;
			}
			result.addAll(commitFilter.filter(index.getEntries(lower, upper)));
		}

		// The newer search keeps the oldest numResults entries, which are the ones closest to the
		// start commit.
		return sortAndTruncateResult(result, numResults, false);
	}
}
