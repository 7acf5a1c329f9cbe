/*
 * Synchronizes the issue index from IBM RTC/Jazz work items. init builds the work item API client
 * from the inherited URL and credentials, and every fetch after that uses this client.
 * retrieveUpdatedIssues asks for work items changed since the last scan in the configured
 * projects, along with the configured custom field names and the optional filter. convertIssue
 * maps each work item to a MelnevoIssue. The history method returns every version of each
 * requested item that falls at or after a cutoff.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.TrackerSynchronizerBase;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link ISolmeRioProcessor} for synchronizing an {@link org.solmerio.engine.index.issues.IssueIndex} from IBM RTC/Jazz.
 */
@ASolmeRioProcessor(description = "Synchronizes an IssueIndex from IBM RTC/Jazz.")
public class RtcIssueSynchronizer extends TrackerSynchronizerBase<WorkItem> {

	/** Field filter. */
	@ASolmeRioFieldParameter(parameter = "field-filter", attribute = "expression", description = "An additional Reportable REST API field filter to apply to the fetched work items. May be empty.")
	public String additionalFieldFilter;

	/**
	 * State group internal name for closed states.
	 */
	private static final String CLOSED_STATE_GROUP = "closed";

	/** The API object to use */
	private RtcWorkItemApi api;

	/** {@inheritDoc} */
	@Override
	protected void init() throws BugTrackerException {
		try {
			api = new RtcWorkItemApi(url, userName, password, getLogger());
		} catch (URISyntaxException e) {
			// A malformed URL is reported as a BugTrackerException whose message includes the URL.
			throw new BugTrackerException("Invalid URL provided: " + url, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<WorkItem> retrieveUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {
		// Passes a copy of the projects as a list and only the first element of each custom-field
		// pair, which holds the field names.
		return api.fetchModifiedWorkItems(new ArrayList<>(projects), lastScanTimestamp,
				customFields.extractFirstList(), additionalFieldFilter);
	}

	/** {@inheritDoc} */
	@Override
	protected MelnevoIssue convertIssue(WorkItem workItem) {
		// Names and values are mapped from the same attribute list in the same order, so their
		// indexes stay aligned.
		List<String> customFieldNames = CollectionUtils.map(workItem.getAllCustomAttributes(), extension -> extension.displayName);
		List<String> customFieldValues = CollectionUtils.map(workItem.getAllCustomAttributes(), extension -> extension.displayValue);

		String assignee = workItem.owner.name;
		// An unassigned owner is stored as null instead of the owner's placeholder name.
		if (workItem.owner.isUnassigned()) {
			assignee = null;
		}

		// An item counts as closed when its state group equals "closed", whatever the state's
		// display name is.
		return new MelnevoIssue(getIdForIssue(workItem), workItem.summary, assignee, workItem.creator.name,
				workItem.description, workItem.getCreationTimestamp(), workItem.getModificationTimestamp(),
				workItem.state.name, workItem.state.group.equals(CLOSED_STATE_GROUP), workItem.href, customFieldNames,
				customFieldValues);
	}

	/** {@inheritDoc} */
	@Override
	protected String getIdForIssue(WorkItem workItem) {
		return Long.toString(workItem.id);
	}

	/** {@inheritDoc} */
	@Override
	protected Long getUpdatedOnTimestamp(WorkItem workItem) {
		return workItem.getModificationTimestamp();
	}

	/**
	 * Fetches the history of all given work item ids. If fetching the history for a work items fails, it will be
	 * skipped.
	 */
	@Override
	protected List<WorkItem> retrieveIssueHistory(List<String> ids, long notBeforeTimestamp) {
		List<WorkItem> workItems = new ArrayList<>();
		for (String stringId : ids) {
			// Parsing happens outside the try, so a non-numeric id aborts the whole call instead
			// of being skipped.
			long id = Long.parseLong(stringId);
			try {
				List<WorkItem> itemHistory = api.fetchWorkItemHistory(id, customFields.extractFirstList()).itemHistory;
				// Keeps only the versions modified at or after the cutoff; for example, versions
				// at 10, 20 and 30 with a cutoff of 20 leave 20 and 30.
				List<WorkItem> filteredHistory = CollectionUtils.filter(itemHistory,
						workItem -> workItem.getModificationTimestamp() >= notBeforeTimestamp);
				workItems.addAll(filteredHistory);
			} catch (BugTrackerException e) {
				// A failed history fetch is logged and skipped, so the result can lack some items
				// without the call failing.
				getLogger().error("Failed to fetch history of work item " + stringId + ". Continuing with other items.",
						e);
			}
		}
		return workItems;
	}

}
