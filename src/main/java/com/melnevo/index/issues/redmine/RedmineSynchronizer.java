/*
 * Synchronizes issues from Redmine into the index's MelnevoIssue form. setAPIAccessKey must run
 * before init, because init builds the caching manager from that key and the inherited url,
 * credentials and project list. Every fetch, conversion and name lookup goes through that manager.
 * retrieveUpdatedIssues queries issues for each project, and convertIssue maps each issue to its
 * default and configured custom fields. The history path rebuilds older versions by walking an
 * issue's journal entries from newest to oldest and rolling back each change.
 */
package com.melnevo.index.issues.redmine;

import com.taskadapter.redmineapi.bean.CustomField;
import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.Journal;
import com.taskadapter.redmineapi.bean.JournalDetail;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.TrackerSynchronizerBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link org.solmerio.engine.core.core.ISolmeRioProcessor} for synchronizing an {@link com.melnevo.index.issues.IssueIndex} from Redmine.
 */
@ASolmeRioProcessor(description = "Synchronizes an IssueIndex from Redmine.")
public class RedmineSynchronizer extends TrackerSynchronizerBase<Issue> {

	/** The updated_on parameter */
	private static final String REDMINE_UPDATED_ON_PARAMETER = "updated_on";

	/** The status_id parameter */
	private static final String REDMINE_STATUS_PARAMETER = "status_id";

	/** The project_id parameter */
	private static final String REDMINE_PROJECT_PARAMETER = "project_id";

	/** The API access key */
	private String apiAccessKey;

	/** The manager for Redmine data */
	private CachingRedmineManager redmineManager;

	/**
	 * The api-Access-code to the configured server.
	 */
	@ASolmeRioParameter(name = "redmine", minOccurrences = 1, maxOccurrences = 1, description = "The configuration for redmine")
	public void setAPIAccessKey(@ASolmeRioAttribute(name = "api-access-key", description = "The API access key") String apiAccessKey) {
		// Rejects an empty key when the processor is configured, rather than failing later when
		// the manager connects.
		CCSMAssert.isFalse(StringUtils.isEmpty(apiAccessKey), "API access key can not be empty.");
		this.apiAccessKey = apiAccessKey;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void init() {
		// Every later query and id-to-name lookup goes through this one manager, so init must
		// precede retrieveUpdatedIssues and convertIssue.
		redmineManager = new CachingRedmineManager(url, apiAccessKey, userName, password, projects);
	}

	/**
	 * Retrieves in created and updated issues since the {@code lastScanTimestamp},
	 * @param lastScanTimestamp The timestamp of the last scan. All updates are fetched, only if the timestamp is set to -1.
	 * @return All created and updated issues since the scan timestamp.
	 */
	@Override
	protected List<Issue> retrieveUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {
		List<Issue> issueList = new ArrayList<>();

		Map<String, String> parameters = new HashMap<>();
		// A status filter of "*" requests issues in every status, so closed issues are
		// synchronized too.
		parameters.put(REDMINE_STATUS_PARAMETER, "*");


		// A value of -1 means a full scan with no date filter. Any other timestamp adds updated_on
		// ">=" plus the formatted date, so only issues changed at or after the last scan are
		// returned.
		if (lastScanTimestamp != -1){
			String formattedDate = dateFormat.format(new Date(lastScanTimestamp));
			parameters.put(REDMINE_UPDATED_ON_PARAMETER, ">=" + formattedDate);
		}

		if (!projects.isEmpty()) {
			for (String project : projects) {
				// The same map is reused, and project_id is overwritten on each pass. Each query
				// therefore carries only the current project, while the status and date filters
				// stay in place.
				parameters.put(REDMINE_PROJECT_PARAMETER, project);
				issueList.addAll(redmineManager.getIssues(parameters));
			}
		} else {
			// With no projects configured, a single query without a project filter is sent.
			issueList.addAll(redmineManager.getIssues(parameters));
		}

		return issueList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MelnevoIssue convertIssue(Issue issue) {

		String id = String.valueOf(issue.getId());
		String assignee = redmineManager.getUserNameFromUser(issue.getAssignee());
		String author = redmineManager.getUserNameFromUser(issue.getAuthor());
		String issueUrl = StringUtils.stripSuffix(url, "/") + "/issues/" + id;

		ArrayList<String> fieldNames = new ArrayList<>();
		ArrayList<String> fieldValues = new ArrayList<>();

		// Default fields come first and custom fields follow. Names and values are appended in
		// pairs, so each index matches across the two lists.
		for (ERedmineDefaultField defaultField : ERedmineDefaultField.values()) {
			fieldNames.add(defaultField.getName());
			fieldValues.add(defaultField.accessValue(issue));
		}

		for (int i = 0; i < customFields.size(); i++) {
			String fieldName = customFields.getFirst(i);
			String fieldValue = issue.getCustomField(fieldName);

			// A custom field absent from the issue is logged and skipped; it does not add a null,
			// which keeps both lists the same length.
			if (fieldValue == null) {
				getLogger().warn("No such custom field: " + fieldName);
				continue;
			}

			// The second element flags a username field. Its stored value is a numeric user id,
			// which is replaced by the user's name; a non-numeric value becomes null.
			if (customFields.getSecond(i)) {
				fieldValue = resolveNullableId(fieldValue, redmineManager::getUserName);
			}
			fieldNames.add(fieldName);
			fieldValues.add(fieldValue);

		}
		return new MelnevoIssue(id, issue.getSubject(), assignee, author, issue.getDescription(),
				issue.getCreatedOn().getTime(), issue.getUpdatedOn().getTime(),
				issue.getStatusName(), redmineManager.isStatusClosed(issue.getStatusId()), issueUrl, fieldNames, fieldValues);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getIdForIssue(Issue issue) {
		// Produces the same string id that convertIssue uses, so the two refer to an issue in the
		// same way.
		return Integer.toString(issue.getId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Long getUpdatedOnTimestamp(Issue issue) {
		return issue.getUpdatedOn().getTime();
	}

	/**
	 * Fetches the history of all given item ids. Extracts the issue history and converts the issue updates to
	 * {@link MelnevoIssue} objects and updates the timestamp of the oldest update.
	 */
	@Override
	protected List<MelnevoIssue> retrieveConvertedIssueHistory(List<String> ids, long notBeforeTimestamp) throws BugTrackerException {
		List<MelnevoIssue> result = new ArrayList<>();
		for (String id : ids) {
			retrieveConvertedIssueHistory(id, notBeforeTimestamp, result);
		}
		return result;
	}

	/**
	 * Appends the issue's versions to result, newest first, keeping only those stamped at or after
	 * notBeforeTimestamp.
	 */
	private void retrieveConvertedIssueHistory(String id, long notBeforeTimestamp, List<MelnevoIssue> result) throws BugTrackerException {
		Issue issue = redmineManager.getIssueWithJournal(Integer.parseInt(id));
		MelnevoIssue convertedIssue = convertIssue(issue);

		Map<Integer, String> customFieldsById =
				issue.getCustomFields().stream().collect(Collectors.toMap(CustomField::getId, CustomField::getName));

		// Sorts journal entries newest first, so each rollback moves the snapshot one step further
		// back in time.
		List<Journal> journalEntries = CollectionUtils.sort(issue.getJournals(), Comparator.comparingLong((Journal journal) -> journal
				.getCreatedOn().getTime()).reversed());

		for (Journal journalEntry : journalEntries) {
			// The current snapshot is the state just after this entry. It is stamped with the
			// entry time, added, and then rolled back. For example, with entries at 30 and 10,
			// creation at 5 and a cutoff of 8, the versions at 30 and 10 are added, and the
			// creation version is skipped.
			if (journalEntry.getCreatedOn().getTime() >= notBeforeTimestamp) {
				convertedIssue.setUpdated(journalEntry.getCreatedOn().getTime());

				result.add(convertedIssue);
				// applyJournalEntry returns a copy, so the snapshot just added to result is not
				// changed by later rollbacks.
				convertedIssue = applyJournalEntry(convertedIssue, journalEntry, customFieldsById);
			} else {
				// Entries are sorted newest first, so every remaining entry is older than the
				// cutoff as well.
				break;
			}
		}
		// add initial version
		if (issue.getCreatedOn().getTime() >= notBeforeTimestamp) {
			// After all rollbacks, the snapshot holds the issue's state at creation, stamped with
			// the creation time.
			convertedIssue.setUpdated(issue.getCreatedOn().getTime());
			result.add(convertedIssue);
		}
	}

	private MelnevoIssue applyJournalEntry(MelnevoIssue issue, Journal journalEntry,
			Map<Integer, String> customFieldsById) throws BugTrackerException {
		// Works on a deep copy, so snapshots already stored in the result are not touched.
		MelnevoIssue result = SerializationUtils.cloneBySerialization(issue, Thread.currentThread()
				.getContextClassLoader());

		for (JournalDetail detail : journalEntry.getDetails()) {
			// Each detail's old value is applied because the walk moves backward in time, undoing
			// the change.
			String value = detail.getOldValue();
			switch (detail.getName()) {
			case "assigned_to_id":
				result.setAssignee(resolveNullableId(value, redmineManager::getUserName));
				break;
			case "subject":
				result.setSubject(value);
				break;
			case "status_id":
				int statusId = Integer.parseInt(value);
				result.setStatus(redmineManager.getStatusName(statusId));
				result.setClosed(redmineManager.isStatusClosed(statusId));
				break;
			default:
				applyCustomFieldEntry(result, detail, value, customFieldsById);
				break;
			}
		}
		return result;
	}

	private void applyCustomFieldEntry(MelnevoIssue result, JournalDetail detail, String value,
			Map<Integer, String> customFieldsById) throws BugTrackerException {
		// Journal names that match a default field are resolved by that field. Otherwise only
		// details whose property is "cf" are handled, and any other detail is ignored.
		ERedmineDefaultField field = ERedmineDefaultField.getByJournalName(detail.getName());
		if (field != null) {
			result.setCustomField(field.getName(),
					resolveNullableId(value, (id) -> field.resolveJournalValue(id, redmineManager)));
		} else if (detail.getProperty().equals("cf")) {
			// For custom-field details, the name is the numeric field id, which is mapped to a
			// name through the issue's current custom fields. Unknown ids and fields that are not
			// configured are dropped.
			String fieldName = resolveNullableId(detail.getName(), customFieldsById::get);

			if (fieldName != null && isCustomFieldConfigured(fieldName)) {
				if (isUsernameField(fieldName)) {
					value = resolveNullableId(value, redmineManager::getUserName);
				}
				result.setCustomField(fieldName, value);
			}
		}
	}

	private static <T, X extends Exception> T resolveNullableId(String id,
			CollectionUtils.FunctionWithException<Integer, T, X> function) throws X {
		// A null id gives null, and a non-numeric id such as "abc" also gives null, while "17"
		// calls the function with 17. Exceptions thrown by the function itself propagate as X.
		if (id == null) {
			return null;
		}
		try {
			return function.apply(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			// values that are not numeric ids cannot be resolved
			return null;
		}
	}
}
