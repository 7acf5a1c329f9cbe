package com.melnevo.service.findings;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A service that provides a findings delta (i.e. the list of newly added and deleted findings) for a given uniform path
 * and time range.
 */
@ASolmeRioService(id = "finding-delta/", type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides a findings delta (i.e. the list of newly added and deleted findings) for a given uniform path and time range.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingDelta", description = "Returns the findings delta for the uniform path and time range.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "filter", description = "The finding category and group filter. Notation: <category>/<group>."
				+ "The group part is optional. If a category or group is given, all matching findings will be filtered out "
				+ "and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "assessment-filters", description = "The assessment filters. "
				+ "All matching findings will be filtered out and not included in the result."),
		@ASolmeRioServiceParameterDoc(name = "regex", description = "The regexfilter. "
				+ "All matching findings will be included in the result."),
		@ASolmeRioServiceParameterDoc(name = "numeric-delta-only", description = "When this is set to true, the result will not contain the actual delta findings "
				+ "and the number will exclude any filtered findings."),
		@ASolmeRioServiceParameterDoc(name = "exclude-findings-introduced-before-start", description = "When this is set to true, findings created before the start date will be excluded.") })
public class FindingDeltaService extends TimeRangeResourceServiceBase {

	/** Defines if only the numeric delta is returned. */
	protected static final String NUMERIC_DELTA_ONLY_PARAMETER = "numeric-delta-only";

	/** Defines if only findings that were introduced after the start date should be counted. */
	protected static final String EXCLUDE_FINDINGS_CREATED_BEFORE_START = "exclude-findings-introduced-before-start";

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption)
			throws StorageException, ServiceException {

		// Findings present at the start commit seed the deleted set; whatever also exists at the
		// end commit is removed again below, so only ids gone by the end remain.
		Map<String, TrackedFinding> deletedFindings = getFindings(uniformPath, start);
		// Findings present at the end commit seed the added set; ids already present at the start
		// are removed below, leaving only ids new in the range.
		Map<String, TrackedFinding> addedFindings = getFindings(uniformPath, end);

		// Ids present at both start and end are neither added nor deleted; they are the only
		// candidates for findings in changed code.
		Set<String> commonFindings = CollectionUtils.intersectionSet(deletedFindings.keySet(),
				addedFindings.keySet());
		// This must run before the common ids are removed from addedFindings, because it looks the
		// shared findings up by id in that map and takes the end-commit version of each.
		List<TrackedFinding> changedCodeFindings = getFindingsInChangedCode(start, end, addedFindings, commonFindings);
		deletedFindings.keySet().removeAll(commonFindings);
		addedFindings.keySet().removeAll(commonFindings);

		// if this boolean is true, added findings with birth commit before the start of the time range
		// will be removed
		if (query.getBooleanParameter(EXCLUDE_FINDINGS_CREATED_BEFORE_START)) {
			// This runs after the common ids are removed, so it only drops newly added findings
			// whose birth commit is older than the start timestamp. Deleted and changed-code
			// findings are never affected.
			filterFindingsCreatedBeforeStart(addedFindings, start);
		}

		// The order here matters: the summary is built from all unfiltered findings (deleted, then
		// changed code, then added) before any request filter is applied, so the filters never
		// change the summary.
		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(deletedFindings.values());
		allFindings.addAll(changedCodeFindings);
		allFindings.addAll(addedFindings.values());

		List<FindingsSummaryCategoryInfo> findingSummary = FindingsSummaryService.createFindingsSummary(allFindings,
				false, getServiceInfo(), getLogger());

		// Filtered copies are used for the returned lists. The unfiltered maps and list keep their
		// sizes for the counts in the full response.
		List<TrackedFinding> filteredAddedFindings = filterFindings(addedFindings.values(), query);
		List<TrackedFinding> filteredChangedCodeFindings = filterFindings(changedCodeFindings, query);
		List<TrackedFinding> filteredDeletedFindings = filterFindings(deletedFindings.values(), query);

		// In numeric-only mode the counts come from the filtered lists, so they exclude filtered
		// findings. Lists are empty, the summary is null, and death timestamps are not refreshed.
		if (query.getBooleanParameter(NUMERIC_DELTA_ONLY_PARAMETER)) {
			return new FindingDelta(CollectionUtils.<TrackedFinding> emptyList(),
					CollectionUtils.<TrackedFinding> emptyList(),
					CollectionUtils.<TrackedFinding> emptyList(), filteredAddedFindings.size(),
					filteredChangedCodeFindings.size(), filteredDeletedFindings.size(), null);
		}

		// This mutates the filtered finding objects in place. It runs only when full lists are
		// returned, because only then are the findings sent to the client.
		updateDeathTimestamps(uniformPath, end, filteredAddedFindings, filteredChangedCodeFindings);

		// the separate collections make sure that the summary and the numbers are based on the unfiltered
		// findings, while the returned lists contain only the filtered findings
		return new FindingDelta(filteredAddedFindings, filteredChangedCodeFindings,
				filteredDeletedFindings, addedFindings.size(), changedCodeFindings.size(),
				deletedFindings.size(), findingSummary);
	}

	// Drops entries whose birth commit timestamp is strictly less than the start timestamp; a
	// finding born exactly at start is kept. Ids are collected first so the key set is not changed
	// while it is being iterated.
	private static void filterFindingsCreatedBeforeStart(Map<String, TrackedFinding> findings,
			CommitDescriptor start) {
		Set<String> findingsToRemove = new HashSet<>();
		for (String finding : findings.keySet()) {
			if (findings.get(finding).getBirthCommit().getTimestamp() < start.getTimestamp()) {
				findingsToRemove.add(finding);
			}
		}

		findings.keySet().removeAll(findingsToRemove);
	}

	private void updateDeathTimestamps(String uniformPath, CommitDescriptor end,
			List<TrackedFinding> filteredAddedFindings, List<TrackedFinding> filteredChangedCodeFindings)
			throws StorageException {
		// Reads findings on the end branch at the current wall-clock time. Any finding missing
		// there has died after the end commit, and its death commit must come from the head index.
		Set<String> currentFindingsIds = getFindings(uniformPath,
				new CommitDescriptor(end.getBranchName(), System.currentTimeMillis())).keySet();

		// CollectionUtils.filter yields the list that addAll extends below, collecting the
		// no-longer-alive findings from both the added and the changed-code lists.
		List<TrackedFinding> removedFindingsToUpdate = CollectionUtils.filter(filteredAddedFindings,
				finding -> !currentFindingsIds.contains(finding.getId()));
		removedFindingsToUpdate.addAll(CollectionUtils.filter(filteredChangedCodeFindings,
				finding -> !currentFindingsIds.contains(finding.getId())));

		Map<String, TrackedFinding> updatedRemovedFindings = getFindingsWithUpdatedDeathTimestamp(
				removedFindingsToUpdate, end);

		// A finding not in the updated map falls back to itself, which re-sets its own death
		// commit and leaves it unchanged.
		filteredAddedFindings.forEach(
				finding -> finding
						.setDeathCommit(updatedRemovedFindings.getOrDefault(finding.getId(), finding).getDeathCommit()));
		filteredChangedCodeFindings.forEach(
				finding -> finding
						.setDeathCommit(updatedRemovedFindings.getOrDefault(finding.getId(), finding).getDeathCommit()));
	}

	// The filters are applied in sequence: category and group, then assessment, then regex, then
	// task-related. Each filter narrows the result of the previous one.
	private List<TrackedFinding> filterFindings(Collection<TrackedFinding> findings, HttpQuery query)
			throws ServiceException, StorageException {
		List<TrackedFinding> result = ElementFindingsServiceBase.filterByCategoryAndGroups(findings, query);
		result = FilteredFindingsServiceBase.filterByAssessment(result, query);
		result = FilteredFindingsServiceBase.filterByRegex(result, query);
		result = ElementFindingsServiceBase.filterTaskRelatedFindings(result, query,
				openProjectIndex(TaskIndex.class, null));
		return result;
	}

	// findingsKeys must all be keys of findings; otherwise a null entry is added to the list.
	private List<TrackedFinding> getFindingsInChangedCode(CommitDescriptor start, CommitDescriptor end,
			Map<String, TrackedFinding> findings, Set<String> findingsKeys) throws StorageException {
		List<TrackedFinding> findingsInChangedCode = new ArrayList<>();

		for (String key : findingsKeys) {
			findingsInChangedCode.add(findings.get(key));
		}

		// The code change index is read at the end commit's timestamp. It then keeps only findings
		// lying in code changed after (not at) the start timestamp.
		CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class,
				HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));

		findingsInChangedCode = codeChangeIndex.reduceToFindingsInChangedCode(findingsInChangedCode,
				start.getTimestamp() + 1, getLogger());

		return findingsInChangedCode;
	}

	/**
	 * Returns a map from finding id to finding for the given commit and uniform path (level of aggregation) as provided
	 * in the query.
	 */
	Map<String, TrackedFinding> getFindings(String uniformPath, CommitDescriptor commit)
			throws StorageException {
		// If the same finding id appears in several lists, the last one seen overwrites the
		// earlier ones in the map.
		PairList<String, List<TrackedFinding>> findings = FindingsServiceUtils.getFindingsArchitectureAware(
				getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()), uniformPath,
				getLogger());

		Map<String, TrackedFinding> result = new HashMap<>();
		for (List<TrackedFinding> findingList : findings.extractSecondList()) {
			for (TrackedFinding finding : findingList) {
				result.put(finding.getId(), finding);
			}
		}

		return result;
	}

	private Map<String, TrackedFinding> getFindingsWithUpdatedDeathTimestamp(
			List<TrackedFinding> filteredFindings, CommitDescriptor end) throws StorageException {
		// The head of the end branch holds the latest death commit for each finding, including
		// deaths that happened after the end commit.
		TrackedFindingsByIdIndex headIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				HistoryAccessOption.readHead(end.getBranchName()));

		List<String> allIds = CollectionUtils.map(filteredFindings, TrackedFinding::getId);
		Map<String, TrackedFinding> updatedFindingsMap = new HashMap<>();

		// This relies on getValues returning values in the same order as allIds, so that index i
		// pairs each head value with the finding it belongs to. The input findings are mutated and
		// returned keyed by id.
		List<TrackedFinding> updatedFindings = headIndex.getValues(allIds);
		for (int i = 0; i < updatedFindings.size(); i++) {
			TrackedFinding trackedFinding = filteredFindings.get(i);
			trackedFinding.setDeathCommit(updatedFindings.get(i).getDeathCommit());
			updatedFindingsMap.put(trackedFinding.getId(), trackedFinding);
		}
		return updatedFindingsMap;
	}

	/** Wraps the added, changed code and removed findings into a single object. */
	public static class FindingDelta implements Serializable {

		/** Default serial version UID. */
		private static final long serialVersionUID = 1L;

		private final List<TrackedFinding> addedFindings;

		private final List<TrackedFinding> findingsInChangedCode;

		private final List<TrackedFinding> removedFindings;

		/**
		 * List that contains one {@link FindingsSummaryCategoryInfo} per finding category. Might be null, for example
		 * if only the counts have been requested by the client.
		 */
		private final List<FindingsSummaryCategoryInfo> findingSummary;

		/** The number of added findings. */
		private final int numberOfAddedFindings;

		/** The number of findings in changed code. */
		private final int numberOfFindingsInChangedCode;

		/** The number of removed findings. */
		private final int numberOfRemovedFindings;

		/** Constructor. */
		public FindingDelta(Collection<TrackedFinding> addedFindings,
				Collection<TrackedFinding> findingsInChangedCode, Collection<TrackedFinding> removedFindings,
				int numberOfAddedFindings, int numberOfFindingsInChangedCode, int numberOfRemovedFindings,
				List<FindingsSummaryCategoryInfo> findingSummary) {
			// The lists are copied into new ArrayLists, so later changes to the caller's
			// collections do not reach this object. The findingSummary list is stored as given and
			// may be null.
			this.numberOfAddedFindings = numberOfAddedFindings;
			this.numberOfFindingsInChangedCode = numberOfFindingsInChangedCode;
			this.numberOfRemovedFindings = numberOfRemovedFindings;
			this.addedFindings = new ArrayList<>(addedFindings);
			this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
			this.removedFindings = new ArrayList<>(removedFindings);
			this.findingSummary = findingSummary;
		}

		/** Returns the list of all added findings delta findings. */
		public List<TrackedFinding> getAddedFindings() {
			return addedFindings;
		}

		/** Returns the list of findings in changed code. */
		public List<TrackedFinding> getFindingsInChangedCode() {
			return findingsInChangedCode;
		}

		/** Returns the list of all removed findings delta findings. */
		public List<TrackedFinding> getRemovedFindings() {
			return removedFindings;
		}

		/** Returns the list of findings categories with info. */
		public List<FindingsSummaryCategoryInfo> getFindingSummary() {
			return findingSummary;
		}

		/** Returns the total number of added findings in the delta. */
		public int getNumberOfAddedFindings() {
			return numberOfAddedFindings;
		}

		/** Returns the total number of findings in changed code in the delta. */
		public int getNumberOfFindingsInChangedCode() {
			return numberOfFindingsInChangedCode;
		}

		/** Returns the total number of removed findings in the delta. */
		public int getNumberOfRemovedFindings() {
			return numberOfRemovedFindings;
		}
	}

}
