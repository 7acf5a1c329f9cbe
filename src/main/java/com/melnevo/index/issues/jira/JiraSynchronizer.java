package com.melnevo.index.issues.jira;

import com.google.gson.JsonSyntaxException;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.TrackerSynchronizerBase;
import com.melnevo.index.issues.jira.JiraJsonIssue.ChangeLog;
import com.melnevo.index.issues.jira.JiraJsonIssue.HistoryChangeItem;
import com.melnevo.index.issues.jira.JiraJsonIssue.HistoryEntry;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This SolmeRio engine processor connects to a JIRA server, queries the issues and saves them into an issues index.
 */
@ASolmeRioProcessor(description = "Synchronizes an IssueIndex from Jira.")
public class JiraSynchronizer extends TrackerSynchronizerBase<MelnevoIssue> {

	/** Timeout for waiting for a single thread to finish. */
	private static final int THREAD_TIMEOUT_IN_MINUTES = 120;

	/**
	 * Appended to the configured base URL. The search endpoint returns both the total count and
	 * the issue pages.
	 */
	private static final String SEARCH_PATH = "rest/api/2/search";

	private static final String ISSUE_PATH = "browse/";

	/** String representation of cookies that shall be passed along. */
	private final List<String> cookieStringList = new ArrayList<String>();

	/**
	 * Parser for JIRA JSON.
	 */
	private JiraIssueParser issueParser;

	/**
	 * Number of threads used to retrieve the issues (in order to spread the server load).
	 */
	private static final Integer NUMBER_OF_QUERY_THREADS = Integer.getInteger("com.melnevo.jira.threads", 2);

	/** Custom fields which shall be fetched. */
	private final List<CustomJiraField> customJiraFields = new ArrayList<>();

	/** Map of all custom Jira fields by their ID. */
	private final Map<String, CustomJiraField> customJiraFieldsById = new HashMap<>();

	/** Adds a cookie string that is passed along with each request. */
	@ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
	public void addCookie(
			@ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed") String cookieString) {

		cookieStringList.add(cookieString);
	}

	private HttpClientContext getContext() throws URISyntaxException {
		return HttpClientUtils.getContext(url, userName, password, cookieStringList);
	}

	/**
	 * Retrieve issues that have changed since the last scan.
	 * 
	 * @param lastScanTimestamp
	 *            timestamp when this data was last scanned. All issues changed later than this timestamp should be
	 *            fetched (incremental update) or -1 (complete scan).
	 */
	@Override
	protected List<MelnevoIssue> retrieveUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {
		try {
			// The total is counted once at the start. Issues changed while the retrievers run can
			// make the final count differ, which is only logged as a warning.
			int totalIssues = getTotalIssues(lastScanTimestamp);
			if (totalIssues == 0) {
				getLogger().info("Nothing to do");
				return CollectionUtils.emptyList();
			}
			setOverallWork(totalIssues);

			getLogger().info("Issues to retrieve: " + totalIssues);

			// Uses the same thread count as createAndStartRetrieverCallables, so every range gets
			// its own thread.
			ExecutorService executor = Executors.newFixedThreadPool(getNumberOfThreads(totalIssues));
			try {
				List<Future<JiraIssueRetrievalResult>> retrievedIssueFutures = createAndStartRetrieverCallables(
						executor, lastScanTimestamp, totalIssues);

				List<MelnevoIssue> result = collectResultsFromFutures(retrievedIssueFutures);

				getLogger().info("Retrieved " + result.size() + " issues.");

				if (result.size() != totalIssues) {
					getLogger().warn("Retrieved " + result.size() + " but planned to retrieve " + totalIssues);
				}
				return result;
			} finally {
				// The executor is shut down on every path, including the exception paths.
				executor.shutdown();
			}
		} catch (IOException | URISyntaxException | InterruptedException | ExecutionException | TimeoutException e) {
			throw new BugTrackerException("Error during issue retrieval", e);
		}
	}

	/**
	 * Splits the issues to retrieve into ranges and submits one retriever per range to the given executor.
	 */
	private List<Future<JiraIssueRetrievalResult>> createAndStartRetrieverCallables(ExecutorService executor,
			Long lastScanTimestamp, int totalIssues) throws URISyntaxException {

		int threadCount = getNumberOfThreads(totalIssues);
		// Example: 2500 issues on 2 threads gives 1250 each. With 2501 issues the last thread gets
		// 1251.
		int issuesPerThread = totalIssues / threadCount;

		List<Future<JiraIssueRetrievalResult>> retrievedIssueFutures = new ArrayList<>();
		int issueOffset = 0;

		for (int i = 0; i < threadCount; i++) {
			int issueLimit = issueOffset + issuesPerThread;
			if (i == threadCount - 1) {
				// the last retriever also takes the remainder of the
				// integer division above
				issueLimit = totalIssues;
			}
			// Each retriever gets its own URI builder and context because it sets its paging
			// parameters on the builder.
			JiraIssueRetriever retriever = new JiraIssueRetriever(i, getURIBuilder(lastScanTimestamp),
					getContext(), issueParser,
					getLogger());

			retriever.setIssueRange(issueOffset, issueLimit);

			retrievedIssueFutures.add(executor.submit(retriever));
			issueOffset = issueLimit;
		}

		return retrievedIssueFutures;
	}

	/**
	 * This method pulls the results out of the futures of the given result list
	 * 
	 * @param retrievedIssueFutures
	 *            the list to be processed
	 * @return the combined list with the retrieved issues
	 */
	private List<MelnevoIssue> collectResultsFromFutures(List<Future<JiraIssueRetrievalResult>> retrievedIssueFutures)
			throws InterruptedException, BugTrackerException, ExecutionException, TimeoutException {
		List<MelnevoIssue> retrievedIssues = new ArrayList<MelnevoIssue>();
		int index = 0;
		for (Future<JiraIssueRetrievalResult> future : retrievedIssueFutures) {
			// Futures are joined in submission order, so the issues stay in range order. Each wait
			// is capped separately, so the total wait can grow with the thread count.
			JiraIssueRetrievalResult result = future.get(THREAD_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
			getLogger().info("Joined with Future " + index);
			index++;
			if (result.isSuccessful()) {
				List<MelnevoIssue> issuesOfCurrentRetriever = result.getRetrievedIssues().get();
				retrievedIssues.addAll(issuesOfCurrentRetriever);
				workDone(issuesOfCurrentRetriever.size());
			} else {
				// The first failed range aborts the whole retrieval, and issues already gathered
				// from other ranges are thrown away.
				throw new BugTrackerException(
						this.toString() + ": Error during retrieving of issues", result.getThrowable().get());
			}
		}
		getLogger().info("Collected results from all retrievers");
		return retrievedIssues;
	}

	/**
	 * This method computes the number of threads that get spawned in {@link #retrieveUpdatedIssues(long)}. Sub classes
	 * may override this method for a custom thread count.
	 */
	protected int getNumberOfThreads(int totalIssues) {
		// Below 1000 issues the overhead of parallel retrieval is not worth it, so a single thread
		// is used.
		if (totalIssues < 1000) {
			return 1;
		}
		return NUMBER_OF_QUERY_THREADS;
	}

	/** Creates a URI query builder to fetch issues from JIRA. */
	private URIBuilder getURIBuilder(long lastScanTimestamp) throws URISyntaxException {
		List<String> fields = new ArrayList<>();
		fields.addAll(CustomJiraField.getFieldIds(customJiraFields));
		fields.addAll(JiraIssueParser.FIELDS);

		URIBuilder builder = new URIBuilder(url);
		// ensureEndsWith avoids a missing or doubled slash between the base path and SEARCH_PATH.
		builder.setPath(StringUtils.ensureEndsWith(builder.getPath(), "/") + SEARCH_PATH).setParameter("jql",
				createIssueQueryString(lastScanTimestamp)).setParameter("fields",
						StringUtils.concat(fields, ","));

		return builder;
	}

	/**
	 * Fetches the total number of issues for a given query.
	 */
	private Integer getTotalIssues(long lastScanTimestamp)
			throws IOException, URISyntaxException, BugTrackerException {
		try (CloseableHttpClient httpclient = HttpClientUtils
				.createHttpClientBuilder(DateUtils.minutesToMilliseconds(1)).build()) {
			URIBuilder builder = getURIBuilder(lastScanTimestamp);
			HttpClientContext context = getContext();

			return getTotalIssues(httpclient, context, builder);
		}
	}

	/**
	 * Fetches the total number of issues for a given query.
	 */
	private Integer getTotalIssues(CloseableHttpClient httpclient, HttpClientContext context, URIBuilder builder)
			throws IOException, URISyntaxException, BugTrackerException {
		// Only the total count is needed here, so the page size is kept at 1.
		builder.setParameter("maxResults", "1");

		String json = EntityUtils.toString(HttpClientUtils.executeGet(httpclient, builder, context).getEntity());

		if (json == null) {
			getLogger().warn("When retrieving the number of total issues, json is null");
			getLogger().debug("URI is: " + builder.build());
			getLogger().debug("JSON is: null");
			// A missing or unparsable count becomes 0, which the caller treats as "nothing to do"
			// rather than as an error.
			return 0;
		}

		try {
			Pair<Integer, List<MelnevoIssue>> result = issueParser.parseJson(json, false);
			return result.getFirst();
		} catch (JsonSyntaxException e) {
			getLogger().warn("When retrieving the number of total issues", e);
			getLogger().debug("URI is: " + builder.build());
			getLogger().debug("JSON is: " + json);
			return 0;
		}
	}

	/**
	 * Builds the JQL query restricting the issues to those updated since the last scan and to the configured projects.
	 */
	private String createIssueQueryString(long lastScanTimestamp) {
		StringBuilder jqlQuery = new StringBuilder();
		List<String> jqlProjectsList = new ArrayList<>();
		boolean projectSpecified = !projects.isEmpty();
		boolean needsClosingParenthesis = false;

		// -1 means a full scan, so no date restriction is added.
		if (lastScanTimestamp > -1) {
			String formattedDate = dateFormat.format(new Date(lastScanTimestamp));
			jqlQuery.append("updated >= ");
			jqlQuery.append(formattedDate);
			if (projectSpecified) {
				// The parentheses keep the OR-joined projects inside the date condition. Without
				// them, AND would bind only to the first project.
				jqlQuery.append(" AND (");
				needsClosingParenthesis = true;
			}
		}

		// if we have projects filter, only add these projects
		for (String project : projects) {
			// escape backslashes and quotes so the name cannot break out of the JQL string literal
			String escapedProject = project.replace("\\", "\\\\").replace("'", "\\'");
			jqlProjectsList.add("project = '" + escapedProject + "'");
		}
		// With no date and no projects the query is empty, which matches all issues.
		jqlQuery.append(StringUtils.concat(jqlProjectsList, " OR "));

		if (needsClosingParenthesis) {
			jqlQuery.append(")");
		}

		return jqlQuery.toString();
	}

	/**
	 * This method must be implemented by trackers to extract the updated on timestamp value from the passed issue
	 * object (JIRA/CheckIssue/...)
	 */
	@Override
	protected Long getUpdatedOnTimestamp(MelnevoIssue issue) {
		return issue.getUpdated();
	}

	/** {@inheritDoc} */
	@Override
	protected void init() throws BugTrackerException {
		convertCustomFields();

		// The parser is created only after the custom fields have been resolved, because it needs
		// their ids.
		issueParser = new JiraIssueParser(StringUtils.ensureEndsWith(url, "/") + ISSUE_PATH,
				customJiraFields, getLogger());
	}

	/** Converts custom field names into the Jira field IDs. */
	private void convertCustomFields() throws BugTrackerException {
		// Skips the extra request for the field mapping when no custom fields are configured.
		if (customFields.isEmpty()) {
			return;
		}

		try {
			Map<String, String> customFieldMapping = JiraHttpUtils.getCustomFieldMapping(url, userName, password,
					cookieStringList);

			for (Pair<String, Boolean> pair : customFields) {
				String customFieldName = pair.getFirst();
				// Field names are matched exactly against the mapping returned by the server. An
				// unknown name aborts init.
				String customFieldId = customFieldMapping.get(pair.getFirst());

				if (customFieldId == null) {
					throw new BugTrackerException("Custom field does not exist: " + customFieldName);
				}

				CustomJiraField customField = new CustomJiraField(customFieldName, customFieldId,
						pair.getSecond());
				customJiraFields.add(customField);
				customJiraFieldsById.put(customFieldId, customField);
			}
		} catch (IOException | URISyntaxException e) {
			throw new BugTrackerException("Error during retrieving of custom fields", e);
		}
	}

	@Override
	protected String getIdForIssue(MelnevoIssue issue) {
		return issue.getId();
	}

	@Override
	protected MelnevoIssue convertIssue(MelnevoIssue issue) {
		return issue;
	}

	/** {@inheritDoc} */
	@Override
	protected List<MelnevoIssue> retrieveConvertedIssueHistory(List<String> ids, long notBeforeTimestamp) {
		List<MelnevoIssue> result = new ArrayList<>();
		for (String id : ids) {
			// History is rebuilt only from data the parser cached during retrieval. Issues that
			// were not retrieved in this run are skipped.
			MelnevoIssue issue = issueParser.getCachedIssue(id);
			ChangeLog changeLog = issueParser.getCachedChangeLog(id);
			if (issue == null || changeLog == null) {
				getLogger().warn("No cached informationed stored for issue " + id);
				continue;
			}

			processIssueHistory(issue, changeLog, notBeforeTimestamp, result);
		}
		return result;
	}

	/**
	 * Restores the versions of the given issue from its change log, newest first, down to the given timestamp and adds
	 * them to the given result list. Also adds the creation state of the issue if it lies within the range.
	 */
	private void processIssueHistory(MelnevoIssue issue, ChangeLog changeLog, long notBeforeTimestamp,
			List<MelnevoIssue> result) {

		// The first version added to the list is the cached issue object itself, and its updated
		// time is changed directly.
		MelnevoIssue issueCopy = issue;
		MelnevoIssue previous = null;

		if (changeLog.histories != null) {
			// Entries are sorted newest first so each change can be undone step by step.
			List<HistoryEntry> histories = CollectionUtils.sort(Arrays.asList(changeLog.histories),
					Comparator.<HistoryEntry, Date> comparing(entry -> entry.created).reversed());

			for (HistoryEntry historyEntry : histories) {

				// Entries are ordered, so the first one older than the cutoff ends the walk.
				if (historyEntry.created.getTime() < notBeforeTimestamp) {
					break;
				}

				issueCopy.setUpdated(historyEntry.created.getTime());

				// When two entries share a timestamp, only the older restored state is kept for
				// it, in the last slot of the list.
				if (previous != null && previous.getUpdated() == issueCopy.getUpdated()) {
					// This happens if someone updates an issue with
					// exactly the same timestamp.
					getLogger()
							.warn("Had change entries with same timestamp, collapsing both. Id: " + issueCopy.getId());
					result.set(result.size() - 1, issueCopy);
				} else {
					result.add(issueCopy);
				}

				// init for next loop
				previous = issueCopy;
				// applyHistoryEntry returns a clone, so the version already added to the result
				// stays unchanged.
				issueCopy = applyHistoryEntry(issueCopy, historyEntry);
			}
		}

		// Add the state at creation if it lies within the range and is older than the last restored version.
		if (issueCopy.getCreated() >= notBeforeTimestamp
				&& (previous == null || previous.getUpdated() > issueCopy.getCreated())) {
			issueCopy.setUpdated(issueCopy.getCreated());
			// force now creation date
			result.add(issueCopy);
		}
	}

	/**
	 * Undoes the change items of the given history entry and returns a <b>new</b> issue that corresponds to the state
	 * before this change.
	 */
	private MelnevoIssue applyHistoryEntry(MelnevoIssue issue, HistoryEntry historyEntry) {
		// The issue is deep-copied by serialization, so undoing changes never alters earlier
		// versions.
		MelnevoIssue result = SerializationUtils.cloneBySerialization(issue,
				Thread.currentThread().getContextClassLoader());

		for (HistoryChangeItem item : historyEntry.items) {
			// fromString holds the value before the change.
			String value = item.fromString;

			// item.field must not be null here, because switching on a null String throws a
			// NullPointerException.
			switch (item.field) {
			case "summary":
				result.setSubject(value);
				break;
			case "assignee":
				result.setAssignee(value);
				break;
			case "reporter":
				result.setAuthor(value);
				break;
			case "status":
				result.setStatus(value);
				break;
			case "resolution":
				// A resolution before the change means the issue was closed.
				result.setClosed(value != null);
				break;
			default:
				// Other built-in fields that are not listed above are ignored.
				if ("custom".equals(item.fieldtype)) {
					applyCustomFieldEntry(result, item, value);
				}
			}

		}
		return result;
	}

	/**
	 * If the history entry concerns a custom field, puts the field's old value into the given issue result.
	 */
	private void applyCustomFieldEntry(MelnevoIssue result, HistoryChangeItem item, String value) {
		// Custom fields that were not configured have no entry in the map and are skipped.
		CustomJiraField customJiraField = customJiraFieldsById.get(item.field);
		if (customJiraField != null) {
			result.setCustomField(customJiraField.getName(), value);
		}
	}

}
