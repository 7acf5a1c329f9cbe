package com.melnevo.index.tracking;

import com.google.common.base.Functions;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.tracking.algorithm.ITrackingAlgorithm;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.analyses.EMetricCategory;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsIndexBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Processor that implements the finding tracking algorithm.
 * <p>
 * To track findings using this processor, the following is required:
 * <ul>
 * <li>The current findings delta, <b>containing added/changed and deleted findings</b>
 * <li>A tracking algorithm to calculate the matching tracked findings
 * </ul>
 * </p>
 *
 * <p>
 * Tracking on a merge commit uses a different tracking which considers the findings of all branches. The tracking
 * itself works like tracking on a linear part of the history, however:
 * <ul>
 * <li>As findings can only be killed (deleted) once in the history, the tracking has to be performed on each branch
 * individually.</li>
 * <li>This means that if two conflicting commits introduce the same findings on the two branches they are tracked to
 * both of them, leaving two TrackedFindings with different IDs in the final index.</li>
 * <li>Hence, this processor maintains a map from new to old findings IDs to handle these cases during tracking on
 * future commits, compare {@link #newToOldAssociationMap}, which may return the current IDs of
 * the parent findings when processing new ones introduced on another branch.</li>
 * </ul>
 */    
@ASolmeRioProcessor(description = "Tracks findings over multiple revisions.")
public class IndexBasedFindingsTracker extends SolmeRioProcessorBase {

	/** Read-write: The index that stores the finding churn lists. */
	@ASolmeRioFieldParameter(parameter = "finding-churn-list", attribute = "rw-index", description = "The index to store finding churn lists.")
	public FindingChurnListIndex findingChurnListIndex;

	/** Read-write: The index that stores the finding churn counts. */
	@ASolmeRioFieldParameter(parameter = "finding-churn-count", attribute = "rw-index", description = "The index to store the finding churn counts.")
	public FindingChurnCountIndex findingChurnCountIndex;

	/** Read: The code change index used to determine matched findings in changed code. */
	@ASolmeRioFieldParameter(parameter = "code-change", attribute = "r-index", description = "The index to read code changes from.")
	public CodeChangeIndex codeChangeIndex;

	/** Read: The code content index used to determine which deleted keys no longer exist. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The index to read code content from.")
	public TokenElementIndex contentIndex;

	/** Read: The commit information needed to determine the default branch and whether a commit is a merge commit. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The index to read commit information from.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The current commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The tracked findings index, which will be updated. */
	private TrackedFindingsIndex trackedFindingsIndex;

	/** A list of {@link #trackedFindingsIndex} indexes that are ancestors of this commit. */
	private List<TrackedFindingsIndex> previousTrackedFindingsIndexes;

	/**
	 * A {@link TrackedFindingsByIdIndex} to which all created and updated findings will be saved. This index is needed
	 * during merge tracking.
	 */
	private TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** A list of {@link #trackedFindingsByIdIndex} indexes that are ancestors of this commit. */
	private List<TrackedFindingsByIdIndex> previousTrackedFindingsByIdIndexes;

	/** The list of findings indexes that are used. */
	private final List<FindingsIndexBase> findingsIndexes = new ArrayList<>();

	/** The findings deltas corresponding to the according findings indexes in {@link #findingsIndexes}. */
	private final List<KeyDelta> findingsDeltas = new ArrayList<>();

	/** The tracking algorithm to be used. */
	@ASolmeRioFieldParameter(parameter = "tracking-algorithm", attribute = "ref", description = "The tracking algorithm used.")
	public ITrackingAlgorithm trackingAlgorithm;

	/** Write: The metric index to which the findings counts and summaries are written. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metric index to write the findings count to.")
	public MetricsIndex metricsIndex;

	/** Map from file path to tracked findings in that file. */
	private final ListMap<String, TrackedFinding> uniformPathToTrackedFindings = new ListMap<>();

	/**
	 * Map holding association from newly generated finding IDs to the tracked findings with the old ID. Needed only for
	 * merge tracking.
	 */
	private final Map<String, TrackedFinding> newToOldAssociationMap = new HashMap<>();

	/** All the findings that have been created (and processed) in this run. */
	private final List<TrackedFinding> allCreatedFindings = new ArrayList<>();

	/** IDs of all created findings. */
	private final Set<String> usedIds = new HashSet<>();

	/** Set of the keys of all added (or changed) findings. */
	private final Set<String> allAddedFindingsKeys = new HashSet<>();

	/** Set of the keys of all deleted findings. */
	private final Set<String> allDeletedFindingsKeys = new HashSet<>();

	/** Name of the default branch of the current project. Used for calculating finding IDs. */
	private String defaultBranchName;

	/** The list of findings, that will be tracked. */
	@ASolmeRioParameter(name = "findings", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the findings that are to be tracked.")
	public void setFindings(@ASolmeRioAttribute(name = "r-index", description = "The index containing the findings.") FindingsIndex findingsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the findings index.") KeyDelta findingsChanges) {
		findingsIndexes.add(findingsIndex);
		findingsDeltas.add(findingsChanges);
	}

	/** The list of derived findings, that will be tracked. */
	@ASolmeRioParameter(name = "derived-findings", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the derived findings that are to be tracked.")
	public void setDerivedFindings(@ASolmeRioAttribute(name = "r-index", description = "The index containing the findings.") DerivedFindingsIndex derivedFindingsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The changes in the findings index.") KeyDelta findingsChanges) {
		findingsIndexes.add(derivedFindingsIndex);
		findingsDeltas.add(findingsChanges);
	}

	/** The tracked findings index to be updated. */
	@ASolmeRioParameter(name = "tracked-findings", minOccurrences = 1, maxOccurrences = 1, description = "The tracked findings index.")
	public void setTrackedFindingsIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The tracked findings index.") TrackedFindingsIndex trackedFindingsIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous tracked findings indexes.") TrackedFindingsIndex[] previousTrackedFindingsIndexes) {
		this.trackedFindingsIndex = trackedFindingsIndex;
		this.previousTrackedFindingsIndexes = Arrays.asList(previousTrackedFindingsIndexes);
	}

	/** The tracked findings by ID index to be updated. Needed during merge tracking. */
	@ASolmeRioParameter(name = "tracked-findings-by-id", minOccurrences = 1, maxOccurrences = 1, description = "The tracked findings by ID index.")
	public void setTrackedFindingsByIdIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The index to store the tracked findings accessible via their ID.") TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous tracked findings by ID indexes.") TrackedFindingsByIdIndex[] previousTrackedFindingsByIdIndexes) {
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.previousTrackedFindingsByIdIndexes = Arrays.asList(previousTrackedFindingsByIdIndexes);
	}


	/**
	 * {@inheritDoc}
	 * <p>
	 * This processor works roughly as follows:
	 *
	 * <p>
	 * It reads the existing churn list of the current commit (or creates a new one) and updates it with the added or
	 * removed findings of all findings deltas.
	 *
	 * <p>
	 * It then calls the tracking algorithm and saves all the new/changed/moved/deleted/matched {@link TrackedFinding}s
	 * accordingly modified by the results.
	 */
	@Override
	public Object process() throws SolmeRioException {
		defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
		FindingChurnList churnList = prepareChurnList();
		fetchExistingFindings();
		// Each findings index is paired with the delta at the same position, since the two setters
		// append to both lists together. The churn list must already hold the prior removals
		// collected by fetchExistingFindings, so the order of these three steps matters.
		for (int i = 0; i < findingsIndexes.size(); i++) {
			updateChurnList(churnList, findingsIndexes.get(i), findingsDeltas.get(i));
		}
		PairList<TrackedFinding, TrackedFinding> tracked = trackingAlgorithm
				.performTracking(churnList.getRemovedFindings(), churnList.getAddedFindings(), churnList.getTimestamp());
		applyTrackingResults(churnList, tracked);

		PairList<TrackedFinding, TrackedFinding> trackedOverMerge = performMergeTracking(churnList);
		tracked.addAll(trackedOverMerge);

		// The newly generated IDs of all matched findings have to be removed from the by-ID index
		List<String> allAddedFindingsIds = CollectionUtils.map(tracked.extractSecondList(), TrackedFinding::getId);
		// Collisions are checked before updateFindingsLists swaps new findings for their old IDs;
		// after that swap the created findings would no longer carry the newly generated IDs being
		// looked up.
		checkForCollisions();
		updateFindingsLists();
		persistResults(churnList, allAddedFindingsIds);
		return null;
	}

	/**
	 * Performs merge tracking between the trees of this commit's parents and merges the results. {@link #updateFindingsLists()} must be
	 * called after this.
	 */
	private PairList<TrackedFinding, TrackedFinding> performMergeTracking(FindingChurnList churnList) throws StorageException, SolmeRioException {
		PairList<TrackedFinding, TrackedFinding> tracked = new PairList<>();
		// Index 0 is the first parent, whose findings were already tracked by the regular tracking
		// above; only the further parents of a merge commit need their own pass. For a non-merge
		// commit the loop body never runs.
		for (int branchIndex = 1; branchIndex < previousTrackedFindingsIndexes.size(); branchIndex++) {
			tracked.addAll(trackFindingsAddedInBranch(churnList, branchIndex));
			tracked.addAll(trackFindingsRemovedInBranch(churnList, branchIndex));
		}
		return tracked;
	}

	private PairList<TrackedFinding, TrackedFinding> trackFindingsAddedInBranch(
			FindingChurnList churnList, int branchIndex) throws StorageException, SolmeRioException {
		// Only the paths touched in this commit are looked up. Paths without an entry in the
		// branch index come back as null and are filtered out below.
		List<ArrayList<TrackedFinding>> parentFindingsLists = previousTrackedFindingsIndexes.get(branchIndex).getValues(
				new ArrayList<>(uniformPathToTrackedFindings.getKeys()));
		Set<TrackedFinding> parentFindings = parentFindingsLists.stream()
				.filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());

		// Tracking will re-use the IDs associated with the branch's findings
		PairList<TrackedFinding, TrackedFinding> findingsAddedInBranch = trackingAlgorithm
				.performMergeTracking(parentFindings,
						churnList.getAddedFindings(), commit.getTimestamp(), branchIndex);
		// Registered matches are persisted later through getFindingsAddedInBranch, so they end up
		// in the by-ID index under their existing IDs.
		churnList.registerFindingsAddedInBranch(findingsAddedInBranch);

		// All new findings that got tracked to a parent finding shall not appear under their newly generated IDs, rather they shall
		// be updated existing findings.
		Map<String, TrackedFinding> oldFindingsMap = getTrackedFindingsByIdMap(findingsAddedInBranch.extractFirstList());
		Map<String, TrackedFinding> newFindingsMap = getTrackedFindingsByIdMap(findingsAddedInBranch.extractSecondList());
		updateFindingsAndAssociationMap(findingsAddedInBranch, oldFindingsMap, newFindingsMap);
		return findingsAddedInBranch;
	}

	private PairList<TrackedFinding, TrackedFinding> trackFindingsRemovedInBranch(
			FindingChurnList churnList, int branchIndex) throws StorageException, SolmeRioException {

		// Looks up the removed findings by their IDs in the branch's by-ID index
		List<TrackedFinding> allPreviousFindings = CollectionUtils
				.filterNullEntries(previousTrackedFindingsByIdIndexes.get(branchIndex)
						.getValues(CollectionUtils.map(churnList.getRemovedFindings(), TrackedFinding::getId)));

		// Tracking will correlate the findings as they share the same ID (possibly obtained during the previous tracking step)
		PairList<TrackedFinding, TrackedFinding> findingsRemovedInBranch = correlateRemovedFindingsById(allPreviousFindings, churnList
				.getRemovedFindings());
		churnList.registerFindingsRemovedInBranch(findingsRemovedInBranch);

		// All, now updated, but already saved findings will be updated in-place
		Map<String, TrackedFinding> oldFindingsMap = getTrackedFindingsByIdMap(findingsRemovedInBranch.extractFirstList());
		Map<String, TrackedFinding> newFindingsMap = getTrackedFindingsByIdMap(findingsRemovedInBranch.extractSecondList());
		// A finding already killed on the branch keeps that branch's death commit, so it is not
		// killed a second time by the merge commit.
		findingsRemovedInBranch.forEach(
				(existingFinding, newFinding) -> newFinding.setDeathCommit(existingFinding.getDeathCommit()));
		updateFindingsAndAssociationMap(findingsRemovedInBranch, oldFindingsMap, newFindingsMap);
		return findingsRemovedInBranch;
	}

	/**
	 * Either fetch the existing {@link FindingChurnList} or instantiate a new one if none exists for the current
	 * commit.
	 */
	private FindingChurnList prepareChurnList() throws StorageException {
		// An existing churn list means this commit was partially processed before; its processed
		// keys keep the same keys from being applied twice.
		FindingChurnList churnList = findingChurnListIndex.getEntry(commit);
		if (churnList == null) {
			churnList = new FindingChurnList(commit);
		}
		findingsDeltas.forEach(delta -> {
			allAddedFindingsKeys.addAll(delta.getAddedOrChangedKeysAsStrings());
			allDeletedFindingsKeys.addAll(delta.getDeletedKeysAsStrings());
		});
		// Keys already processed for this commit are dropped here, so every later step sees only
		// keys that are new in this run. If every key was processed, both sets end up empty and
		// nothing is tracked again.
		allAddedFindingsKeys.removeAll(churnList.getProcessedKeys());
		allDeletedFindingsKeys.removeAll(churnList.getProcessedKeys());
		churnList.addProcessedKeys(allAddedFindingsKeys);
		churnList.addProcessedKeys(allDeletedFindingsKeys);
		return churnList;
	}

	/** Fetches the existing findings from the old tracked findings index. */
	private void fetchExistingFindings() throws StorageException {
		// Keys are split into partition and uniform path, and only the uniform paths are looked
		// up. They are sorted so that the index lookup returns results in a deterministic order,
		// with position i matching key i.
		List<String> allKeys = CollectionUtils.sort(CollectionUtils.unionSet(PartitionedIndexBase.splitKeys(allAddedFindingsKeys).getValues(),
				PartitionedIndexBase.splitKeys(allDeletedFindingsKeys).getValues()));

		// The returned list is positional, and an entry is null when no tracked findings exist for
		// that path.
		List<ArrayList<TrackedFinding>> trackedFindings = trackedFindingsIndex.getValues(allKeys);
		for (int i = 0; i < allKeys.size(); i++) {
			if (trackedFindings.get(i) != null) {
				uniformPathToTrackedFindings.addAll(allKeys.get(i), trackedFindings.get(i));
			}
		}
	}

	/**
	 * Determines the findings for the uniform path keys found in the findings index entry of the current finding index
	 * partition if they were added or changed in this commit. If they were, we delete all existing associated findings
	 * and add all added findings for that uniform path to the document's list of findings.
	 */
	private void updateChurnList(FindingChurnList churnList, FindingsIndexBase findingsIndex, KeyDelta findingsDelta)
			throws StorageException {
		// Old findings of the touched paths must be moved to the removed list before the new
		// findings for the same paths are added; otherwise the path list would hold both versions.
		removeExistingFindings(churnList, findingsDelta);

		// Only keys of this delta that were not processed before are read, so findings of another
		// findings index are not re-added here.
		ListMap<String, String> splitKeys = PartitionedIndexBase.splitKeys(
				CollectionUtils.intersectionSet(findingsDelta.getAddedOrChangedKeysAsStrings(), allAddedFindingsKeys));
		for (String partition : splitKeys.getKeys()) {
			List<String> uniformPaths = splitKeys.getCollection(partition);
			List<ArrayList<IndexFinding>> addedFindings = findingsIndex.getFindings(partition, uniformPaths);
			for (int i = 0; i < addedFindings.size(); i++) {
				ArrayList<IndexFinding> findings = addedFindings.get(i);
				if (findings != null) {
					// convertFindings may drop findings whose ID is already used, so the list can
					// be shorter than the input.
					ArrayList<TrackedFinding> addedTrackedFindings = convertFindings(findings, partition);
					allCreatedFindings.addAll(addedTrackedFindings);
					uniformPathToTrackedFindings.addAll(uniformPaths.get(i), addedTrackedFindings);
					churnList.addAddedFindings(addedTrackedFindings);
				}
			}
		}
	}

	/**
	 * Removes all existing findings of a file, for which the old or corresponding new findings are contained in the
	 * same {@link FindingsIndexBase} as the changed findings.
	 */
	private void removeExistingFindings(FindingChurnList churnList, KeyDelta findingsDelta) {
		List<String> allKeys = new ArrayList<>(
				CollectionUtils.intersectionSet(findingsDelta.getAddedOrChangedKeysAsStrings(), allAddedFindingsKeys));
		// Deleted keys are included so that findings of files deleted in this partition are also
		// reported as removed.
		allKeys.addAll(CollectionUtils.intersectionSet(findingsDelta.getDeletedKeysAsStrings(), allDeletedFindingsKeys));
		ListMap<String, String> partitionMap = PartitionedIndexBase.splitKeys(allKeys);

		for (String partition : partitionMap.getKeys()) {
			List<String> uniformPaths = partitionMap.getCollection(partition);
			for (String uniformPath : uniformPaths) {
				List<TrackedFinding> findings = uniformPathToTrackedFindings.getCollection(uniformPath);
				if (findings == null) {
					continue;
				}
				removeFindingsByPartition(findings, churnList, partition);
			}
		}
	}

	/** Removes all the findings with the given partition from the given collection. */
	private static void removeFindingsByPartition(List<TrackedFinding> findings, FindingChurnList churnList,
			String findingIndexPartition) {
		// The list is rebuilt in place, because it is the live collection held by
		// uniformPathToTrackedFindings. Only findings from the given partition are removed, so
		// findings of the same path from another findings index survive.
		List<TrackedFinding> findingsCopy = new ArrayList<>(findings);
		findings.clear();
		for (TrackedFinding finding : findingsCopy) {
			if (findingIndexPartition.equals(finding.getFindingIndexPartition())) {
				churnList.addRemovedFinding(finding);
			} else {
				findings.add(finding);
			}
		}
	}

	/**
	 * Converts {@link IndexFinding}s to the {@link TrackedFinding}s. Also calculates their IDs. If a finding with the
	 * same ID has already been created within the current execution, it is skipped.
	 *
	 * @param findingIndexPartition
	 *            The partition in the findings index from which these findings were taken. Each {@link TrackedFinding}
	 *            should remember this to be able to efficiently update findings when the matching {@link IndexFinding}s
	 *            in the findings index partition have changed.
	 */
	private ArrayList<TrackedFinding> convertFindings(Collection<? extends IndexFinding> findings,
			String findingIndexPartition) {
		ArrayList<TrackedFinding> trackedFindings = new ArrayList<>();
		for (IndexFinding finding : findings) {
			TrackedFinding trackedFinding = new TrackedFinding(finding, calculateId(finding, commit), commit,
					findingIndexPartition);
			// When two findings produce the same ID within one run, only the first is kept; the
			// duplicate is dropped silently.
			if (usedIds.add(trackedFinding.getId())) {
				trackedFindings.add(trackedFinding);
			}
		}
		return trackedFindings;
	}

	/**
	 * Calculates the ID of a finding from type, message, birth commit, and location.
	 * <p>
	 * If the birth commit is on the default branch, only the timestamp of the commit is used as birth marker.
	 * </p>
	 */
	private String calculateId(IndexFinding finding, CommitDescriptor birthCommit) {
		String birthMarker = birthCommit.toServiceCallFormat();
		// On the default branch the ID depends only on the timestamp and not on the branch name,
		// so renaming that branch leaves existing IDs unchanged. Findings born on other branches
		// include the full commit service call format.
		if (defaultBranchName.equals(birthCommit.getBranchName())) {
			birthMarker = Long.toString(birthCommit.getTimestamp());
		}
		String md5Content = finding.getTypeId() + ":" + FindingDeltaUtils.getNormalizedFindingMessage(finding) + ":"
				+ birthMarker;

		ElementLocation location = finding.getLocation();
		// Different location types add different detail: text regions add their raw offsets, for
		// example ":120-135", and qualified names add the name. Other locations use only the path.
		md5Content += ":" + location.getUniformPath();
		if (location instanceof TextRegionLocation) {
			md5Content += ":" + ((TextRegionLocation) location).getRawStartOffset() + "-"
					+ ((TextRegionLocation) location).getRawEndOffset();
		} else if (location instanceof QualifiedNameLocation) {
			md5Content += ":" + ((QualifiedNameLocation) location).getQualifiedName();
		}
		return Digester.createMD5Digest(md5Content);
	}

	/** Updates the tracked findings for the current commit according to the tracking result. */
	private void applyTrackingResults(FindingChurnList churnList, PairList<TrackedFinding, TrackedFinding> tracked)
			throws StorageException {
		Map<String, TrackedFinding> removedFindingsMap = getTrackedFindingsByIdMap(churnList.getRemovedFindings());
		Map<String, TrackedFinding> addedFindingsMap = getTrackedFindingsByIdMap(churnList.getAddedFindings());
		// Matched entries are removed from both maps, so afterwards the maps hold only findings
		// that were truly added or truly removed.
		updateFindingsAndAssociationMap(tracked, removedFindingsMap, addedFindingsMap);

		// Only the unmatched findings remain as added findings
		churnList.replaceAddedFindings(CollectionUtils.sort(addedFindingsMap.values()));

		// Determine matched findings in changed code for non-merge commits
		List<TrackedFinding> matchedFindings = tracked.extractFirstList();
		// Merge commits are skipped because their parents' changes would otherwise be counted as
		// changed code of the merge itself.
		if (!commitDescriptorIndex.getCommit(commit).isMergeCommit()) {
			churnList.addFindingsInChangedCode(codeChangeIndex.reduceToFindingsInChangedCode(matchedFindings, commit.getTimestamp(),
					getLogger()));
		}

		churnList.replaceRemovedFindings(CollectionUtils.sort(removedFindingsMap.values()));

		// define commit where findings are no longer there (=> are fixed) as death commit
		for (TrackedFinding removedFinding : churnList.getRemovedFindings()) {
			removedFinding.setDeathCommit(commit);
		}
	}

	/**
	 * Sets the old finding ID for the new findings and updates existing findings with new information.
	 * <p>
	 * Will remove the found corresponding findings from both input maps, which will afterwards contain only unmatched findings.
	 *
	 * @param findings		  The found corresponding findings to process.
	 * @param oldFindingsMap  Map of all already existing findings, keyed by their {@link TrackedFinding#getId()}.
	 * @param newFindingsMap  Map of all newly introduced findings which have been matched with an {@code oldFindingsMap} entry, keyed by their new tracked
	 *                        findings {@link TrackedFinding#getId()}
	 */
	private void updateFindingsAndAssociationMap(PairList<TrackedFinding, TrackedFinding> findings,
			Map<String, TrackedFinding> oldFindingsMap, Map<String, TrackedFinding> newFindingsMap) {
		Set<String> idsToRemove = new HashSet<>();
		for (int i = 0; i < findings.size(); i++) {
			// This throws if either finding of a pair is missing from its map, for example when a
			// pair repeats an already consumed new finding.
			TrackedFinding oldFinding = oldFindingsMap.get(findings.getFirst(i).getId());
			TrackedFinding newFinding = newFindingsMap.remove(findings.getSecond(i).getId());

			// Store the old ID for transforming existing findings
			newToOldAssociationMap.put(newFinding.getId(), oldFinding);
			idsToRemove.add(oldFinding.getId());

			// Update the existing findings with the location and analysis timestamp of the new ones.
			oldFinding.setLocation(newFinding.getLocation());
			oldFinding.setAnalysisTimestamp(newFinding.getAnalysisTimestamp());
		}
		// Removal is deferred because several pairs may share the same old finding, and each of
		// them must still find it in the map.
		idsToRemove.forEach(oldFindingsMap::remove);
	}

	/**
	 * Instances equal under distinct() are collapsed first; two distinct findings with the same ID
	 * would still make toMap throw IllegalStateException.
	 */
	private static Map<String, TrackedFinding> getTrackedFindingsByIdMap(Collection<TrackedFinding> trackedFindings) {
		return trackedFindings.stream()
				.distinct()
				.collect(Collectors.toMap(TrackedFinding::getId, Function.identity()));
	}

	/** Reads the index to check if two IDs of different findings collide. */
	private void checkForCollisions() throws StorageException {
		List<String> ids = new ArrayList<>();
		for (TrackedFinding addedFinding : allCreatedFindings) {
			// Findings matched to old ones will take the old ID, so only IDs that survive as new
			// are checked. A collision is only logged and does not stop processing.
			if (!newToOldAssociationMap.containsKey(addedFinding.getId())) {
				ids.add(addedFinding.getId());
			}
		}

		for (TrackedFinding finding : trackedFindingsByIdIndex.getValues(ids)) {
			if (finding != null) {
				getLogger().warn("Had collision between two finding IDs during tracking! Existing finding has ID "
						+ finding.getId() + " and resides in " + finding.getLocationString());
			}
		}
	}

	/** Replaces all new {@link TrackedFinding}s by their associated old {@link TrackedFinding}s in all finding collections. */
	private void updateFindingsLists() {
		for (String key : uniformPathToTrackedFindings.getKeys()) {
			List<TrackedFinding> findingsList = uniformPathToTrackedFindings.getCollection(key);
			for (int i = 0; i < findingsList.size(); i++) {
				TrackedFinding newFinding = findingsList.get(i);
				TrackedFinding oldFinding = newToOldAssociationMap.get(newFinding.getId());
				if (oldFinding != null) {
					// The partition must match, because removeFindingsByPartition relies on it to
					// later replace the findings of the right findings index.
					CCSMAssert.isTrue(
							newFinding.getFindingIndexPartition().equals(oldFinding.getFindingIndexPartition()),
							"May only match findings from same partition in finding index!");
					// The finding keeps its current data but takes the old ID and birth commit, so
					// history stays continuous across commits.
					TrackedFinding updatedFinding = new TrackedFinding(newFinding, oldFinding.getId(),
							oldFinding.getBirthCommit(), newFinding.getFindingIndexPartition());
					findingsList.set(i, updatedFinding);
				}
			}
		}
	}

	/** Persists all results to the indexes. */
	private void persistResults(FindingChurnList churnList, List<String> findingsToDelete) throws StorageException {
		// Computed once and shared, so findings and metrics remove exactly the same paths.
		List<String> deletedKeys = determineDeletedKeys();
		persistFindings(churnList, findingsToDelete, deletedKeys);
		persistMetrics(new HashSet<>(deletedKeys));
	}

	/** Persists the findings to the {@link TrackedFindingsIndex} and all related indexes. */
	private void persistFindings(FindingChurnList churnList, List<String> findingsToDelete,
			List<String> deletedKeys) throws StorageException {
		findingChurnListIndex.setEntry(churnList);
		findingChurnCountIndex.setEntry(new FindingChurnCount(churnList));

		// Deleted paths are removed before writing, so a path that still has entries in
		// uniformPathToTrackedFindings is written back by setValues below.
		trackedFindingsIndex.removeValues(deletedKeys);
		PairList<String, ArrayList<TrackedFinding>> newFindings = new PairList<>();
		for (String key : uniformPathToTrackedFindings.getKeys()) {
			List<TrackedFinding> findingsList = uniformPathToTrackedFindings.getCollection(key);
			newFindings.add(key, new ArrayList<>(CollectionUtils.sort(findingsList)));
		}
		trackedFindingsIndex.setValues(newFindings);

		// Clean IDs which belonged to newly created findings that were matched to existing ones
		trackedFindingsByIdIndex.removeValues(findingsToDelete);

		// Does an upsert internally, updating changed and adding all new findings
		List<TrackedFinding> updatedTrackedFindings = new ArrayList<>();
		// Removed findings are written with their death commit so that later merge tracking can
		// find them by ID.
		updatedTrackedFindings.addAll(churnList.getRemovedFindings());
		updatedTrackedFindings.addAll(churnList.getFindingsAddedInBranch());
		updatedTrackedFindings.addAll(churnList.getFindingsRemovedInBranch());
		updatedTrackedFindings.addAll(uniformPathToTrackedFindings.getValues());
		trackedFindingsByIdIndex.insertOrUpdateFindings(updatedTrackedFindings);

	}

	/**
	 * Stores the necessary metric data to a {@link MetricsIndex}. In particular it stores
	 * <ul>
	 * <li>The finding count for all files.
	 * <li>The finding count for all files with the specified assessment.
	 * <li>The finding summary (for a single finding category) for all files.
	 * </ul>
	 */
	private void persistMetrics(Set<String> deletedKeys) throws StorageException {
		// Metrics of deleted files are cleared for every ID; collectFindingsData skips those paths
		// so they are not written back.
		metricsIndex.removeEntries(deletedKeys, EMetricCategory.ALL_IDS);

		Map<EMetricCategory, PairList<String, Double>> findingsCounts = new HashMap<>();
		Map<EMetricCategory, PairList<String, CounterSet<String>>> findingsSummaries = new HashMap<>();
		Map<EMetricCategory, List<TrackedFinding>> trackedFindings = new HashMap<>();

		// Every category gets a list, even an empty one, so the setValues loop below never gets
		// null.
		for (EMetricCategory metricsCategory : EMetricCategory.values()) {
			findingsCounts.put(metricsCategory, new PairList<>());
			findingsSummaries.put(metricsCategory, new PairList<>());
		}

		collectFindingsData(deletedKeys, findingsCounts, findingsSummaries, trackedFindings);

		for (EMetricCategory metricsCategory : EMetricCategory.values()) {
			metricsIndex.setValues(findingsCounts.get(metricsCategory),
					metricsCategory.getFindingsCountId());
			metricsIndex.setValues(findingsSummaries.get(metricsCategory),
					metricsCategory.getFindingsSummaryId());
		}
	}

	/** Collects all necessary finding data from {@link #uniformPathToTrackedFindings}. */
	private void collectFindingsData(Set<String> deletedKeys,
			Map<EMetricCategory, PairList<String, Double>> findingsCounts,
			Map<EMetricCategory, PairList<String, CounterSet<String>>> findingsSummaries,
			Map<EMetricCategory, List<TrackedFinding>> trackedFindings) {
		for (String uniformPath : uniformPathToTrackedFindings.getKeys()) {
			if (deletedKeys.contains(uniformPath)) {
				continue;
			}
			List<TrackedFinding> allFindings = uniformPathToTrackedFindings.getCollection(uniformPath);
			// The per-category lists are overwritten for each path, so the map only holds data for
			// the path currently handled.
			for (EMetricCategory metricsCategory : EMetricCategory.values()) {
				trackedFindings.put(metricsCategory,
						getFindingsForMetricsCategory(metricsCategory, allFindings));
			}
			for (EMetricCategory metricsCategory : EMetricCategory.values()) {
				List<TrackedFinding> findings = trackedFindings.get(metricsCategory);
				findingsCounts.get(metricsCategory).add(uniformPath, (double) findings.size());
				findingsSummaries.get(metricsCategory).add(uniformPath, createFindingsSummary(findings));
			}
		}
	}

	/**
	 * Returns either all findings or findings of a given traffic light color depending on the given metrics category.
	 */
	private static List<TrackedFinding> getFindingsForMetricsCategory(EMetricCategory metricsCategory,
			List<TrackedFinding> allFindings) {
		// The ALL category returns the live list, not a filtered copy.
		if (metricsCategory.equals(EMetricCategory.ALL)) {
			return allFindings;
		}
		return getFindingsOfColor(allFindings, metricsCategory.getTrafficLightColor());
	}

	/** Returns all findings with a specific traffic light color. */
	private static List<TrackedFinding> getFindingsOfColor(List<TrackedFinding> findings,
			ETrafficLightColor trafficLightColor) {
		return CollectionUtils.filter(findings,
				finding -> finding.getAssessment() == trafficLightColor);
	}

	/**
	 * Transforms a list of findings into a counter set mapping the category name to the number of findings
	 * in this category.
	 */
	private static CounterSet<String> createFindingsSummary(List<TrackedFinding> findings) {
		CounterSet<String> summary = new CounterSet<>();
		findings.forEach(finding -> summary.inc(finding.getCategoryName()));
		return summary;
	}

	/**
	 * Returns only keys from the findings delta that have been deleted in this commit and do not exist anymore in the
	 * current (Contents) analysis
	 */
	private List<String> determineDeletedKeys() throws StorageException {
		/*
		 * If a file is deleted it will be included in the findings delta (which is based on the contents index partition).
		 * However, if just the analysis configuration changed and a file stays the same, findings which differed from the
		 * last analysis in this partition are marked as deletions. This is not the behavior we want, as the old findings
		 * might be overwritten by the current analysis rather than being invalidated.
		 */
		Set<String> deletedKeys = new HashSet<>();
		ListMap<String, String> partitionMap = PartitionedIndexBase.splitKeys(allDeletedFindingsKeys);
		for (String partition : partitionMap.getKeys()) {
			deletedKeys.addAll(partitionMap.getCollection(partition));
		}

		List<String> deletedKeysAsList = CollectionUtils.sort(deletedKeys);
		// A key whose path still has content is a findings change from a changed analysis
		// configuration, not a deleted file, so its findings are kept.
		List<TokenElementInfo> content = contentIndex.getValues(deletedKeysAsList);

		List<String> toBeDeleted = new ArrayList<>();
		for (int i = 0; i < deletedKeysAsList.size(); i++) {
			// The content lookup is positional; null means the file no longer exists in this
			// commit.
			if (content.get(i) == null) {
				toBeDeleted.add(deletedKeysAsList.get(i));
			}
		}
		return toBeDeleted;
	}

	/**
	 * This function compares all IDs, and correlates those from the branch with those having been removed in the merge,
	 * that is, the intersection of both ID sets. The result may be used to correlate them as corresponding findings
	 * tracked over a merge commit
	 */
	private static PairList<TrackedFinding, TrackedFinding> correlateRemovedFindingsById(
			Collection<TrackedFinding> removedInBranch, Collection<TrackedFinding> removedInMerge) {
		// This throws if the branch yields two findings with the same ID.
		Map<String, TrackedFinding> removedInBranchById = removedInBranch.stream()
				.collect(Collectors.toMap(TrackedFinding::getId, Functions.identity()));

		PairList<TrackedFinding, TrackedFinding> result = new PairList<>();
		for (TrackedFinding removedInMergeFinding : removedInMerge) {
			TrackedFinding removedInBranchFinding = removedInBranchById.get(removedInMergeFinding.getId());
			if (removedInBranchFinding != null) {
				// The removed finding in the merge adopts the death commit from the branch, so the
				// kill stays attributed to the commit that fixed it there.
				removedInMergeFinding.setDeathCommit(removedInBranchFinding.getDeathCommit());
				result.add(removedInBranchFinding, removedInMergeFinding);
			}
		}
		return result;
	}
}
