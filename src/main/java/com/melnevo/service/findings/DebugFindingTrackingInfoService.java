/*
 * Runs consistency checks on finding churn and tracked findings and returns a plain-text report.
 * It checks the latest commit in the repository log or, with the full-history parameter, every
 * logged commit. For each commit, performChecks writes a header line and compares the churn count
 * entry with the sizes of the churn list entry. It then compares, path by path, tracked findings
 * against origin findings from the findings index, each rendered as a short string. Every problem
 * goes through error, which sets the shared hadErrors flag, and performChecks writes 'consistent'
 * only while that flag is still false.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that performs some consistency checks on tracked findings and reports them in textual form.
 */
@ASolmeRioService(id = "debug-finding-tracking-consistency.txt", type = ESolmeRioServiceType.DEBUG, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "This is a debugging service that runs a couple of consistency checks on the "
		+ "findings and tracked findings of a life instance and reports the results in textual form. "
		+ "Calling this service can potentially be very slow on large instances.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "plain text", description = "Returns the results of the consistency check.")
@ASolmeRioServiceParameterDoc(name = DebugFindingTrackingInfoService.FULL_HISTORY_PARAMETER, description = "If this is set to true, no only the head revision, but all revisions will be checked (very slow!).")
public class DebugFindingTrackingInfoService extends SolmeRioServiceBase {

	/** Parameter determining whether to do the check on the full history or the head revision only. */
	public static final String FULL_HISTORY_PARAMETER = "full-history";

	/** Whether errors have been encountered in the current repository version. */
	private boolean hadErrors = false;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Requires the debug permission, not just read access.
		getPermissions().checkDebug();

		StringBuilder responseText = new StringBuilder();
		// Opened without a history option; it only supplies the commits to check.
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// With the flag set, every logged commit is checked; otherwise only the last one returned.
		if (query.getBooleanParameter(FULL_HISTORY_PARAMETER)) {
			checkFullHistory(logIndex, responseText);
		} else {
			// Fetches log entries over the range 0 to Long.MAX_VALUE - 1, and the last entry of
			// the returned list is taken as the latest commit.
			List<RepositoryLogEntry> allEntries = logIndex.getEntries(0, Long.MAX_VALUE - 1);
			// An empty log produces a not-found error instead of an empty report.
			if (allEntries.isEmpty()) {
				throw new ServiceNotFoundException("No commits found!");
			}
			RepositoryLogEntry latest = CollectionUtils.getLast(allEntries);

			// The label is the revision followed by the commit in parentheses, e.g. revision 42
			// gives a label starting with '42 ('. Findings are read at the unbranched head rather
			// than at a timestamp.
			performChecks(latest.getRevision() + " (" + latest.getCommit() + ")", latest.getCommit(),
					HistoryAccessOption.readHeadUnbranched(), responseText);
		}

		return new HttpResult(EMimeType.PLAIN, responseText.toString());
	}

	/**
	 * Checks the full history. Since this is by definition on the main branch, we can use unbranched read access.
	 */
	public void checkFullHistory(RepositoryLogIndex logIndex, StringBuilder responseText) throws StorageException {
		// Each entry is checked against the unbranched history at that entry's timestamp, so the
		// findings indexes are read as they stood at that commit.
		for (RepositoryLogEntry logEntry : logIndex.getEntries(0, Long.MAX_VALUE - 1)) {
			// Reset per commit so errors found for an earlier commit do not suppress 'consistent'
			// for this one.
			hadErrors = false;
			performChecks("rev. " + logEntry.getRevision(), logEntry.getCommit(),
					HistoryAccessOption.readTimestampUnbranched(logEntry.getTimestamp()), responseText);
		}
	}

	/**
	 * Performs all checks.
	 */
	private void performChecks(String revisionName, CommitDescriptor commit,
			HistoryAccessOption historyAccessOption, StringBuilder responseText)
			throws StorageException {
		// The line is left open: error adds indented lines below it, and 'consistent' is appended
		// to it only when there were no errors.
		responseText.append("Checking consistency in " + revisionName + " @ " + commit + ": ");
		checkChurnConsistency(commit, responseText);
		checkFindingsConsistency(historyAccessOption, responseText);
		// Both checks always run, even if the churn check already reported errors; hadErrors
		// reflects either of them.
		if (!hadErrors) {
			responseText.append("consistent");
		}

		responseText.append("\n");
	}

	/** Checks the churn for consistency. */
	private void checkChurnConsistency(CommitDescriptor commit, StringBuilder responseText) throws StorageException {
		// Both churn indexes are opened without history options and looked up directly by commit.
		FindingChurnCountIndex churnCountIndex = openProjectIndex(FindingChurnCountIndex.class, null);
		FindingChurnListIndex churnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
		FindingChurnList churnList = churnListIndex.getEntry(commit);
		FindingChurnCount churnCount = churnCountIndex.getEntry(commit);

		// A commit with neither entry counts as consistent; only a single missing entry is
		// reported.
		if (churnList == null && churnCount == null) {
			return;
		}

		if (churnList == null) {
			error("Churn list not available", responseText);
			return;
		}

		if (churnCount == null) {
			error("Churn count not available", responseText);
			return;
		}

		// Both sides use the same format so one string comparison covers added and removed counts.
		// For example, a count of 3 added and 1 removed against a list with 3 added and 2 removed
		// gives 'added: 3, removed: 1' versus 'added: 3, removed: 2'.
		String countString = formatChurn(churnCount.getAddedFindings(), churnCount.getRemovedFindings());
		String listString = formatChurn(churnList.getAddedFindings().size(),
				churnList.getRemovedFindings().size());

		if (!countString.equals(listString)) {
			error("Churn inconsistent: count is '" + countString + "' while list is '" + listString + "'",
					responseText);
		}
	}

	/** Formats the churn for human-readable display. */
	private static String formatChurn(int addedFindings, int removedFindings) {
		return "added: " + addedFindings + ", removed: " + removedFindings;
	}

	/** Checks the tracked findings for consistency. */
	private void checkFindingsConsistency(HistoryAccessOption historyAccessOption, StringBuilder responseText)
			throws StorageException {

		// first, extract the two lists
		ListMap<String, String> trackedFindings = new ListMap<>();
		// Read with the same history option as the origin findings so both sides describe the same
		// commit.
		TrackedFindingsIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsIndex.class,
				historyAccessOption);
		appendFindings(trackedFindingsIndex.getAllEntries(), trackedFindings);

		ListMap<String, String> originFindings = extractOriginFindings(historyAccessOption);

		// now check that the path sets are consistent
		Set<String> trackedOnlyKeys = new HashSet<>(trackedFindings.getKeys());
		// Keeps paths with tracked findings but no origin findings; the opposite case shows up in
		// checkConsistencyOnListMaps, which walks origin keys and treats a missing tracked list as
		// empty.
		trackedOnlyKeys.removeAll(originFindings.getKeys());
		if (!trackedOnlyKeys.isEmpty()) {
			error("The following paths have tracked findings but no origin findings: "
					+ StringUtils.concat(trackedOnlyKeys, ", "), responseText);
		}

		// finally, check that found findings are the same
		checkConsistencyOnListMaps(trackedFindings, originFindings, responseText);
	}

	/**
	 * Extracts origin findings.
	 */
	private ListMap<String, String> extractOriginFindings(HistoryAccessOption historyAccessOption)
			throws StorageException {
		ListMap<String, String> originFindings = new ListMap<>();
		// Uses the caller's history option so origin findings come from the same point in history
		// as the tracked findings.
		FindingsIndex findingsIndex = openProjectIndex(FindingsIndex.class, historyAccessOption);
		appendFindings(findingsIndex.getAllFindings(), originFindings);
		return originFindings;
	}

	/** Make sure the two maps have the same contents. Returns true if everything was consistent. */
	private boolean checkConsistencyOnListMaps(ListMap<String, String> trackedFindings,
			ListMap<String, String> originFindings, StringBuilder responseText) {

		// Stays true only if every origin path has an equal sorted tracked list.
		boolean isConsistent = true;

		for (String key : originFindings.getKeys()) {
			// Sorting makes order irrelevant, but duplicates still count, e.g. two identical
			// origin strings against one tracked string is inconsistent.
			List<String> originList = sortAndCheckNull(originFindings.getCollection(key));
			List<String> trackedList = sortAndCheckNull(trackedFindings.getCollection(key));

			// On mismatch all entries of both sides are printed, not only the differing ones.
			if (!originList.equals(trackedList)) {
				isConsistent = false;
				error("Inconsistent entries for " + key + ":", responseText);
				for (String origin : originList) {
					error("   origin: " + origin, responseText);
				}
				for (String tracked : trackedList) {
					error("   tracked: " + tracked, responseText);
				}
			}
		}

		return isConsistent;
	}

	/** Sorts the entries of a collection inside a list. Returns an empty list for null. */
	private static List<String> sortAndCheckNull(List<String> list) {
		// A null collection compares as an empty list.
		if (list == null) {
			return CollectionUtils.emptyList();
		}
		return CollectionUtils.sort(list);
	}

	/** Generic extraction method for entries. */
	private static <T extends DetachedFinding> void appendFindings(
			PairList<String, ArrayList<T>> entries, ListMap<String, String> findings) {
		// Index-based walk over path/list pairs; a null list is skipped, so that path adds no key
		// to the map.
		for (int i = 0; i < entries.size(); i++) {
			String path = entries.getFirst(i);
			ArrayList<T> list = entries.getSecond(i);
			if (list != null) {
				for (T finding : list) {
					findings.add(path, convertFinding(finding));
				}
			}
		}
	}

	/** Convert a finding to short readable string. */
	private static String convertFinding(DetachedFinding finding) {
		// Produces 'location: category/group: message'; two findings equal in all four fields
		// become the same string and cannot be told apart.
		return finding.getLocationString() + ": " + finding.getCategoryName() + "/"
				+ finding.getGroupName() + ": " + finding.getMessage();
	}

	/** Helper method to pass on an error with formatting. */
	private void error(String message, StringBuilder responseText) {
		// Marks the current commit as inconsistent; performChecks reads this flag after both
		// checks.
		hadErrors = true;
		// Each message goes on a new line indented by three spaces, under the commit's header
		// line.
		responseText.append("\n   ");
		responseText.append(message);
	}

}
