package com.melnevo.index.issues.tfs;

import com.ctc.wstx.exc.WstxLazyException;
import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.workitem.WorkItem;
import com.microsoft.tfs.core.clients.workitem.query.WorkItemCollection;
import com.microsoft.tfs.core.clients.workitem.revision.Revision;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.TrackerSynchronizerBase;
import com.melnevo.index.repository.tfs.TFSUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Processor that retrieves and synchronizes work items from TFS */
@ASolmeRioProcessor(description = "Synchronizes TFS Work Items")
public class TFSWorkItemSynchronizer extends TrackerSynchronizerBase<WorkItem> {

	/** The date format for timestamp strings used in queries to TFS. */
	private static final String WIQL_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SS";

	private static final String WORK_ITEM_URL_PART = "/_workitems/edit/";

	/** Fields included in query results. */
	private static final String[] QUERY_FIELDS = { "System.Id",
			"System.Title", "System.AssignedTo",
			"System.CreatedBy",
			"System.Description", "Microsoft.VSTS.TCM.ReproSteps",
			"System.CreatedDate",
			"System.ChangedDate", "System.State",
			"System.AreaPath" };

	/** Maximum number of work items whose history is queried at once. */
	private final int HISTORY_QUERY_BATCH_SIZE = 100;

	/** The area paths to load issues for */
	private final Set<String> areaPaths = new HashSet<>();

	/** The types of work items to retrieve */
	private final Set<String> itemTypes = new HashSet<>();

	/** The state which will be mapped to the closed flag. */
	private final Set<String> closedStates = new HashSet<>();

	/** If selected subareas, as well as issues in the current area are loaded */
	@ASolmeRioFieldParameter(parameter = "sub-areas", attribute = "include", optional = true, description = "Indicates whether sub-areas should be included.")
	public boolean includeSubAreas = false;

	/** The connection to the team collection */
	private TFSTeamProjectCollection projectCollection;

	/**
	 * Each call adds one path; duplicates collapse because the paths are kept in a set.
	 */
	@ASolmeRioParameter(name = "area", description = "Adds an area path to load the issues from. If no area is given, issues from all areas are read.")
	public void addAreaPath(
			@ASolmeRioAttribute(name = "path", description = "The area path") String areaPath) {
		areaPaths.add(areaPath);
	}

	@ASolmeRioParameter(name = "item-type", description = "Adds an item type to retrieve. If no type is given, all work items are read.")
	public void addItemType(
			@ASolmeRioAttribute(name = "value", description = "The item type") String itemType) {
		itemTypes.add(itemType);
	}

	@ASolmeRioParameter(name = "closedStates", description = "If the work item has one of these states it is considered as closed.")
	public void addClosedState(
			@ASolmeRioAttribute(name = "state", description = "A closed state.") String state) {
		closedStates.add(state);
	}

	@Override
	protected void init() throws BugTrackerException {
		URI serverAddress;
		try {
			// A malformed server URL is rethrown as a tracker error before any connection is
			// opened.
			serverAddress = new URI(url);
		} catch (URISyntaxException e) {
			throw new BugTrackerException(e.getMessage(), e);
		}
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(userName,
				password);
		projectCollection = TFSUtils.openTeamProjectCollection(serverAddress,
				credentials);
	}

	@Override
	public CommitDescriptor process() throws SolmeRioException {
		try {
			// The collection opened in init is closed even when synchronization throws, so a
			// failed run does not leak the connection; if init failed before opening it, there is
			// nothing to close.
			return super.process();
		} finally {
			if (projectCollection != null) {
				TFSUtils.closeTeamProjectCollection(projectCollection);
			}
		}
	}

	@Override
	protected Long getUpdatedOnTimestamp(WorkItem issue) {
		return getDateField(new WorkItemFields(issue), "System.ChangedDate");
	}

	/** Retrieves the value of a date field from an item */
	private static long getDateField(IFields fields, String fieldName) {
		// Fails if the field holds anything other than a Date, including null, so every item must
		// carry this field with a date value.
		Date date = CCSMAssert.checkedCast(
				fields.getValue(fieldName),
				Date.class);
		return date.getTime();
	}

	/** Retrieves the value of a string field from an item */
	private static String getStringField(IFields fields, String fieldName) {
		// A non-string field value makes this cast throw; a missing value yields null, which
		// callers pass through ensureNonNull.
		return (String) fields.getValue(fieldName);
	}

	/** {@inheritDoc} */
	@Override
	protected List<WorkItem> retrieveUpdatedIssues(long lastScanTimestamp)
			throws BugTrackerException {
		// An empty id list adds no id filter, so all items changed since the timestamp are
		// returned.
		return retrieveUpdatedIssuesFilteredByIds(lastScanTimestamp,
				CollectionUtils.<String> emptyList());
	}

	/**
	 * Retrieves all work items that have changed since the given timestamp and
	 * the work item id is in the ids list.
	 */
	private List<WorkItem> retrieveUpdatedIssuesFilteredByIds(
			long lastScanTimestamp, List<String> ids)
			throws BugTrackerException {

		List<WorkItem> result = new ArrayList<>();

		String wiql = createWiqlQueryString(lastScanTimestamp, projects,
				areaPaths, includeSubAreas, itemTypes, ids);
		try {
			WorkItemCollection workItems;
			// Queries against the shared work item client are serialized on a global lock, so
			// concurrent synchronizers never call it at once.
			synchronized (TFSUtils.TFS_WORK_ITEM_CLIENT_LOCK) {
				workItems = projectCollection.getWorkItemClient().query(wiql,
						null, false);
			}
			for (int i = 0; i < workItems.size(); i++) {
				result.add(workItems.getWorkItem(i));
			}
		} catch (Exception e) {
			// Any failure while querying or reading results, including runtime errors, is reported
			// as a tracker error.
			throw new BugTrackerException(e.getMessage(), e);
		}
		return result;
	}

	/** Creates the WIQL Query */
	/* package */static String createWiqlQueryString(long timestamp,
			Collection<String> projects, Collection<String> areaPaths,
			boolean includeSubAreas, Collection<String> itemTypes, List<String> ids) {

		StringBuilder wiql = new StringBuilder();

		wiql.append("Select [");
		wiql.append(StringUtils.concat(QUERY_FIELDS, "], ["));
		wiql.append("] from WorkItems");

		boolean hasWhere = false;

		// A timestamp of -1 means no lower bound on the change date, so all matching items are
		// returned.
		if (timestamp != -1L) {
			hasWhere = true;
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					WIQL_DATE_FORMAT_STRING);
			// The date is formatted in the JVM default time zone with two fractional digits, e.g.
			// "2020-01-02T03:04:05.06", and compared with >=.
			appendWhereClause(wiql, "System.ChangedDate",
					dateFormat.format(new Date(timestamp)));
		}

		// Each helper returns whether a Where already exists, so the next condition is joined with
		// AND rather than starting a second Where.
		hasWhere = appendWhereInClause(wiql, hasWhere,
				"System.TeamProject", projects);
		if (includeSubAreas) {
			// "under" matches the area and all its descendants, while "in" matches exact paths
			// only.
			hasWhere = appendWhereUnderClause(wiql, hasWhere,
					"System.AreaPath", areaPaths);
		} else {
			hasWhere = appendWhereInClause(wiql, hasWhere,
					"System.AreaPath", areaPaths);
		}
		hasWhere = appendWhereInClause(wiql, hasWhere,
				"System.WorkItemType", itemTypes);
		// The result is ignored because this is the last condition added.
		appendWhereInClause(wiql, hasWhere,
				"System.Id", ids);
		
		return wiql.toString();
	}

	/** {@inheritDoc} */
	@Override
	protected List<MelnevoIssue> retrieveConvertedIssueHistory(List<String> ids,
			long notBeforeTimestamp) throws BugTrackerException {

		List<MelnevoIssue> result = new ArrayList<>();

		// Ids are queried in slices of at most 100 so the generated "in" list stays bounded; 250
		// ids give slices 0-99, 100-199 and 200-249.
		for (int i = 0; i < ids.size(); i += HISTORY_QUERY_BATCH_SIZE) {
			retrieveConvertedIssueHistoryBatch(notBeforeTimestamp,
					ids.subList(i,
							Math.min(i + HISTORY_QUERY_BATCH_SIZE, ids.size())),
					result);
		}
		return result;
	}

	/**
	 * Retrieves the converted issue history for a given batch of issue IDs.
	 */
	private void retrieveConvertedIssueHistoryBatch(long notBeforeTimestamp,
			List<String> ids, List<MelnevoIssue> result)
			throws BugTrackerException {

		List<WorkItem> workItems = retrieveUpdatedIssuesFilteredByIds(
				notBeforeTimestamp, ids);
		for (WorkItem item : workItems) {
			try {
				synchronized (TFSUtils.TFS_WORK_ITEM_CLIENT_LOCK) {
					// Loads the full revision history; the shared client lock is held because the
					// sync talks to the same client.
					item.syncToLatest();
				}
			} catch (WstxLazyException e) {
				getLogger().warn(
						"The Woodstox XML processor used by Team Explorer Everywhere had an exception.",
						e);
				// We are abandoning the current work item if syncing fails.
				continue;
			}
			for (Revision revision : item.getRevisions()) {
				// Comparing with timestamp + 1 skips revisions at or before notBeforeTimestamp,
				// keeping only strictly newer ones.
				if (revision.getRevisionDate()
						.before(new Date(notBeforeTimestamp + 1))) {
					// Skip revisions that are not newer than the given
					// timestamp.
					continue;
				}
				// Each remaining revision becomes its own issue entry, so one work item can add
				// several results.
				result.add(convertFieldsToIssue(new RevisionFields(revision, item)));
			}
		}
	}

	/**
	 * Appends a WHERE clause requiring the given field to be greater than or
	 * equal to the given value.
	 */
	private static void appendWhereClause(StringBuilder wiql, String field,
			String value) {
		// Always starts a new Where, so this must be the first condition appended.
		startWhereClause(wiql, false);

		wiql.append(" [");
		wiql.append(field);
		wiql.append("] >= '");
		wiql.append(value);
		wiql.append("'");
	}

	/**
	 * Appends an "in" part to the where clause if the collection of values is
	 * not empty.
	 * 
	 * @return Whether the query has a where clause afterwards.
	 */
	private static boolean appendWhereInClause(StringBuilder wiql,
			boolean hasWhere, String field, Collection<String> values) {
		// An empty filter adds nothing, which leaves the field unrestricted.
		if (values.isEmpty()) {
			return hasWhere;
		}
		startWhereClause(wiql, hasWhere);

		List<String> escapedValues = new ArrayList<>();
		for (String value : values) {
			escapedValues.add(escapeWiqlString(value));
		}

		wiql.append(" [");
		wiql.append(field);
		wiql.append("] in ('");
		// Values are quoted and escaped, e.g. [A, B'C] becomes in ('A','B''C').
		wiql.append(StringUtils.concat(escapedValues, "','"));
		wiql.append("')");

		return true;
	}

	/**
	 * Appends a "where under" part to the where clause if the collection of
	 * values is not empty.
	 * 
	 * @return Whether the query has a where clause afterwards.
	 */
	private static boolean appendWhereUnderClause(StringBuilder wiql,
			boolean hasWhere, String field, Collection<String> values) {
		if (values.isEmpty()) {
			return hasWhere;
		}
		startWhereClause(wiql, hasWhere);

		// The under conditions are parenthesized so the ORs do not bind with surrounding AND
		// conditions.
		wiql.append(" (");
		boolean isFirst = true;
		for (String value : values) {
			if (!isFirst) {
				// The conditions are joined by OR
				wiql.append(" OR");
			}
			isFirst = false;
			wiql.append(" [");
			wiql.append(field);
			wiql.append("] under '");
			wiql.append(escapeWiqlString(value));
			wiql.append("'");
		}
		wiql.append(")");

		return true;
	}

	/** Escapes single quotes for use inside a quoted WIQL string literal. */
	private static String escapeWiqlString(String value) {
		if (value == null) {
			return null;
		}
		// Doubling each quote keeps the value inside the literal, e.g. O'Neil becomes O''Neil.
		return value.replace("'", "''");
	}

	/** Append a "and" if a previous WHERE clause is present and a "where", otherwise */
	private static void startWhereClause(StringBuilder wiql, boolean hasWhere) {
		if (hasWhere) {
			wiql.append(" AND");
		} else {
			wiql.append(" Where");
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getIdForIssue(WorkItem issue) {
		return String
				.valueOf(issue.getID());
	}

	/** {@inheritDoc} */
	@Override
	protected MelnevoIssue convertIssue(WorkItem issue)
			throws BugTrackerException {

		return convertFieldsToIssue(new WorkItemFields(issue));
	}

	/** Converts the fields of a work item or revision to an issue. */
	private MelnevoIssue convertFieldsToIssue(IFields fields)
			throws BugTrackerException {
		// The id field must be present; a null value here throws.
		String id = fields.getValue("System.Id").toString();
		String subject = ensureNonNull(getStringField(fields, "System.Title"));
		String description = getStringField(fields, "System.Description");
		// Falls back to the repro steps only when there is no description and the item type has
		// that field.
		if (description == null && fields.hasField("Microsoft.VSTS.TCM.ReproSteps")) {
			description = getStringField(fields, "Microsoft.VSTS.TCM.ReproSteps");
		}
		description = ensureNonNull(description);

		String status = ensureNonNull(getStringField(fields, "System.State"));

		String assignee = ensureNonNull(getStringField(fields, "System.AssignedTo"));
		String author = ensureNonNull(getStringField(fields, "System.CreatedBy"));
		long created = getDateField(fields, "System.CreatedDate");
		long updated = getDateField(fields, "System.ChangedDate");
		// Closed is an exact, case-sensitive match of the state against the configured closed
		// states.
		boolean closed = closedStates.contains(status);

		String issueUrl = createWorkItemLink(fields);

		// Names and values are built in the same order so the two lists line up by index.
		List<String> customFieldNames = customFields.extractFirstList();
		ArrayList<String> customFieldValues = getCustomFieldValues(fields,
				customFieldNames);

		return new MelnevoIssue(id, subject, assignee, author, description,
				created, updated, status, closed, issueUrl,
				new ArrayList<String>(customFieldNames), customFieldValues);
	}

	/**
	 * Returns a non-null string, given a possibly null string. If the input is
	 * null, a empty string is returned. We do not permit null values in the
	 * serialization of issues.
	 */
	private static String ensureNonNull(String input) {
		if (input == null) {
			return "";
		}
		return input;
	}

	/** Returns the custom field values for an issue. */
	private static ArrayList<String> getCustomFieldValues(IFields fields,
			List<String> customFieldNames) throws BugTrackerException {
		ArrayList<String> result = new ArrayList<>();

		for (String fieldName : customFieldNames) {
			if (fields.hasField(fieldName)) {
				Object value = fields.getValue(fieldName);
				if (value == null) {
					// A present field with no value is kept as null so positions still match the
					// names.
					result.add(null);
				} else {
					result.add(value.toString());
				}
			} else {
				// A configured custom field missing on any item fails the whole conversion.
				throw new BugTrackerException("No such custom field: "
						+ fieldName);
			}
		}

		return result;
	}

	/** Creates the value for the URL field of an issue. */
	private String createWorkItemLink(IFields fields) {
		// A trailing slash is added to the base URL only if missing, so no double slash appears
		// before the project name.
		return StringUtils.ensureEndsWith(url, "/") + fields.getProject().getName() + WORK_ITEM_URL_PART
				+ fields.getValue("System.Id").toString();
	}
}
