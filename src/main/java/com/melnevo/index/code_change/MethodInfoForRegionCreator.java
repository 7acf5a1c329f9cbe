package com.melnevo.index.code_change;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Applies the truth value determination process and returns the method info for
 * the new region.
 */
public class MethodInfoForRegionCreator {

	/**
	 * The commit version from the new commit (to which the index belongs to) as a
	 * file is only changed with this version.
	 */
	private final CommitDescriptor commit;

	/**
	 * Its timestamp seeds both timestamp sets, and its branch names dummy predecessors.
	 */
	public MethodInfoForRegionCreator(CommitDescriptor currentCommit) {
		this.commit = currentCommit;
	}

	/**
	 * Creates the method info for the new region from the method infos of its
	 * matched old regions.
	 */
	public MethodInfo createMethodInfoForParents(MatchRegion newRegion, List<MatchedRegionWrapper> wrappedOldRegions) {
		// Each old region adds exactly one predecessor, real or dummy, so the list stays in step
		// with the wrapper list.
		PairList<CommitDescriptor, String> predecessors = new PairList<>();
		Set<String> crossAnnotationKeys = new HashSet<>();
		// Seeding with the commit timestamp keeps first() defined with no old regions and caps the
		// result at the commit time.
		SortedSet<Long> lastChangedTimestamps = createSetWithCommitTimestamp();
		SortedSet<Long> creationTimestamps = createSetWithCommitTimestamp();

		// Fill pairlist and sets
		for (MatchedRegionWrapper wrappedOldRegion : wrappedOldRegions) {
			MatchRegion matchedOldRegion = wrappedOldRegion.getRegion();
			MethodInfo oldMethodInfo = wrappedOldRegion.getMethodInfo();

			if (matchedOldRegion == null || oldMethodInfo == null) {
				addDummyPredecessor(predecessors);
			} else {
				predecessors.add(oldMethodInfo.getLastInfoUpdateCommit(), createPredecessorId(matchedOldRegion));
				creationTimestamps.add(oldMethodInfo.getCreationTimestamp());

				if (wrappedOldRegion.wasRefactored()) {
					saveCrossAnnotationKeys(crossAnnotationKeys, matchedOldRegion.getUniformPath(),
							oldMethodInfo);
					// Only refactored regions keep an earlier change time; for other regions the
					// change time stays the current commit.
					lastChangedTimestamps.add(oldMethodInfo.getLastChangedTimestamp());
				}
			}
		}

		// first() picks the earliest timestamp seen, for example old creation 100 and commit 500
		// gives 100.
		return new MethodInfo(newRegion.getSimpleName(), creationTimestamps.first(),
				lastChangedTimestamps.first(), newRegion.getContentHash(), commit,
				ensureAtLeastOnePredecessor(predecessors), crossAnnotationKeys);
	}

	private static void saveCrossAnnotationKeys(Set<String> allCrossAnnotationKeys, String uniformFilePath,
			MethodInfo oldMethodInfo) {
		allCrossAnnotationKeys.addAll(oldMethodInfo.getCrossAnnotationKeys());
		// Also adds the key of the old method itself, so annotations follow the method across the
		// refactoring.
		allCrossAnnotationKeys.add(ExecutedMethodIndex.makeKey(uniformFilePath, oldMethodInfo));
	}

	/**
	 * Returns the id used for making key in the {@link MethodInfoIndex} from the
	 * corresponding {@link MatchRegion}.
	 */
	private static String createPredecessorId(MatchRegion region) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(region.getUniformPath(), region);
	}

	/** Add a dummy predecessor if list is empty */
	private PairList<CommitDescriptor, String> ensureAtLeastOnePredecessor(
			PairList<CommitDescriptor, String> predecessors) {
		if (predecessors.isEmpty()) {
			addDummyPredecessor(predecessors);
		}
		return predecessors;
	}

	/**
	 * Add a dummy predecessor with key null, to indicate that no predecessor exists
	 */
	private void addDummyPredecessor(PairList<CommitDescriptor, String> predecessors) {
		// Timestamp 0 with a null key marks a missing predecessor.
		predecessors.add(new CommitDescriptor(commit.getBranchName(), 0), null);
	}

	private SortedSet<Long> createSetWithCommitTimestamp() {
		TreeSet<Long> timestamps = new TreeSet<>();
		timestamps.add(commit.getTimestamp());
		return timestamps;
	}

	/** Whether the region was last changed before the given commit, i.e. it was only refactored in that commit. */
	public static boolean regionWasOnlyRefactored(MatchRegion region, CommitDescriptor currentCommit) {
		// Strictly earlier: a region last changed at the commit's own timestamp counts as changed.
		return region.getLastChangeTimestamp() < currentCommit.getTimestamp();
	}
}
