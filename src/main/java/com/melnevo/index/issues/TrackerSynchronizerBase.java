package com.melnevo.index.issues;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.RichCommitDescriptor;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for synchronizing some remote issue tracker with the Melnevo
 * issue index.
 * <p>
 * This processor is responsible for fetching all updated issues from the issue
 * tracker since the last process() call.
 */
public abstract class TrackerSynchronizerBase<IssueT> extends SolmeRioProcessorBase {

	/** The name of the timestamp attribute of the initial timestamp. */
	public static final String INITIAL_TIMESTAMP_ATTRIBUTE_NAME = "timestamp";

	/** The name of the inital timestamp parameter. */
	public static final String INITIAL_TIMESTAMP_PARAMETER_NAME = "initial";

	/** The default initial timestamp. */
	protected static final long INITIAL_TIMESTAMP_VALUE = -1L;
	/** The standard path for ignored commits for this issue reader. */
	public static final String BRANCH_NAME_PREFIX = "-ignored-issue-reader-";

	/** Format for timestamps read from tracker. */
	protected final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/** The name of the custom fields including a pair list with additional user information. */
	protected final PairList<String, Boolean> customFields = new PairList<>();

	/** The configured projects. */
	protected final Set<String> projects = new HashSet<>();

	/** The names of all custom fields requested to be read. */
	private final Set<String> customFieldNames = new HashSet<>();
	/** The names of all user fields requested to be read. */
	private final Set<String> customUserFieldNames = new HashSet<>();

	/** The commit currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", optional = true, description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The issue index to synchronize with. */
	@ASolmeRioFieldParameter(parameter = "issues", attribute = "rw-index", description = "The issue index.")
	public IssueIndex issueIndex;

	/** The issue history index. */
	@ASolmeRioFieldParameter(parameter = "issue-history", attribute = "rw-index", description = "The issue history index.")
	public IssueHistoryIndex issueHistoryIndex;

	/** Setter. */
	@ASolmeRioParameter(name = "custom-field", description = "Adds a custom field to be read and stored in Melnevo.")
	public void addCustomField(
			@ASolmeRioAttribute(name = "name", description = "The name of the custom field") String name,
			@ASolmeRioAttribute(name = "is-user", defaultValue = "false", description = "Whether the custom field represents a user ID") boolean isUser) {
		// Keeps insertion order and duplicates. The name sets below deduplicate and back the
		// lookup helpers.
		customFields.add(name, isUser);

		customFieldNames.add(name);
		if (isUser) {
			customUserFieldNames.add(name);
		}
	}

	/** Setter. */
	@ASolmeRioParameter(name = "project", description = "Adds a project to load the issues from. If no project is given, issues from all projects are read.")
	public void addProject(
			@ASolmeRioAttribute(name = "name", description = "The name of the project") String name) {
		// A set, so repeated names collapse. Leaving it empty means all projects are read.
		projects.add(name);

	}

	/** The last changed timestamp from which on to retrieve items. */
	@ASolmeRioFieldParameter(optional = true, parameter = "initial", attribute = "timestamp", description = "The last changed timestamp from which on to retrieve items.")
	public long initialTimestamp = INITIAL_TIMESTAMP_VALUE;

	/** The account id for authentication. */
	protected String accountIdentifier;

	/** The server option index. */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global", description = "The server option index", optional = false)
	public ServerOptionIndex optionIndex;

	/** URL to the issue tracker. */
	protected String url;

	/** Username for authentication. */
	protected String userName;

	/** Password for authentication. */
	protected String password;

	/** Setter. */
	@ASolmeRioParameter(name = "auth", maxOccurrences = 1, description = "The authentification information.")
	public void setAuthenticationInformation(
			@ASolmeRioAttribute(name = "account-credentials", description = "The credentials used for this connection.") String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/**
	 * This returns the immutable AccountCredentials option from the server
	 * option index, corresponding to the accountIdentifier set in the
	 * setAuthenticationInformation method.
	 */
	private AccountCredentialsOption getAccountCredentials() throws RepositoryException {
		try {
			// Looked up on each initialize() call, so credential changes take effect on the next
			// run. A storage failure is reported as a missing account.
			return ServerOptionRegistry.getInstance()
					.getServerMultiOption("account.credentials", accountIdentifier,
							AccountCredentialsOption.class, optionIndex);
		} catch (StorageException e) {
			throw new RepositoryException("Account '" + accountIdentifier + "' does not exist.", e);
		}
	}

	/** Process the data, build the index and write it to the index store. */
	@Override
	public CommitDescriptor process() throws SolmeRioException {

		// Start one second after the last stored change
		long lastScanTimestamp = issueIndex.getLastChangeTimestamp().orElse(initialTimestamp);
		// The -1 sentinel is left as is, so "no start time" is not shifted to 999. A positive
		// configured start also gets the one-second shift.
		if (lastScanTimestamp != INITIAL_TIMESTAMP_VALUE) {
			lastScanTimestamp += 1000L;
		}
		// Non-alphanumerics are dropped. For example, account "my-acc.1" gives
		// "-ignored-issue-reader-myacc1".
		String branchName = BRANCH_NAME_PREFIX + accountIdentifier.replaceAll("[^a-zA-Z0-9]", "");

		if (commit == null) {
			// Without a commit nothing is fetched. The run only returns a scheduling hint two
			// milliseconds past the scan start, e.g. 1 for the -1 sentinel.
			CommitDescriptor schedulingHint = new CommitDescriptor(branchName, lastScanTimestamp + 2L);
			return new RichCommitDescriptor(schedulingHint, Collections.emptyList(), Collections.singletonList(schedulingHint));
		}

		PairList<String, MelnevoIssue> valuesToUpdate = new PairList<String, MelnevoIssue>();
		try {
			// Credentials and URL are reloaded before every fetch, and init() runs only after they
			// are set.
			initialize();
			List<IssueT> issues = retrieveUpdatedIssues(lastScanTimestamp);
			// The tracker may return issues older than requested, so this restores the lower
			// bound.
			issues = filterIssues(issues, lastScanTimestamp);
			if (issues.isEmpty()) {
				// With nothing new, no index is written and the stored last-change timestamp stays
				// where it was.
				return null;
			}
			Map<String, MelnevoIssue> indexIssueLookup = createIssueMapping(getIssueIds(issues));

			for (IssueT issue : issues) {
				processIssue(issue, valuesToUpdate, indexIssueLookup);

				// The unboxed Long must not be null. The scan mark moves to the newest update
				// seen; e.g. issues at 5000 and 7000 from a start of 4000 end at 7000.
				long updatedOn = getUpdatedOnTimestamp(issue);
				if (updatedOn > lastScanTimestamp) {
					lastScanTimestamp = updatedOn;
				}
			}
			// The history is stored before the index is updated, using the processed commit's
			// timestamp as the history start.
			storeIssueHistory(valuesToUpdate, commit.getTimestamp());

		} catch (BugTrackerException | RepositoryException e1) {
			getLogger().error("Error updating issues: " + e1.getMessage(), e1);
			// On tracker or account errors nothing is written, so the next run retries the same
			// time window.
			return null;
		}

		// Values are stored before the new last-change timestamp, so the mark never moves past
		// data that was not written.
		issueIndex.setValues(valuesToUpdate);
		issueIndex.setLastChangeTimestamp(lastScanTimestamp);

		// The returned commit lies on the per-account branch at the newest issue update time.
		return new CommitDescriptor(branchName, lastScanTimestamp);
	}

	/** Retrieves the issue history and stores it in Melnevo's db. */
	private void storeIssueHistory(PairList<String, MelnevoIssue> updatedIssues, long lastScanTimestamp)
			throws StorageException, BugTrackerException {
		// Create timestamp -> issue list
		PairList<Long, MelnevoIssue> timestampAndIssues = new PairList<>();

		List<MelnevoIssue> historicIssues = retrieveConvertedIssueHistory(updatedIssues.extractFirstList(),
				lastScanTimestamp);

		// A null history means "use the current values". Each updated issue is then recorded once,
		// at its own update time.
		if (historicIssues != null) {
			for (MelnevoIssue issue : historicIssues) {
				timestampAndIssues.add(issue.getUpdated(), issue);
			}
		} else {
			// Use the latest values from rwpo, as no history was found.
			for (int i = 0; i < updatedIssues.size(); i++) {
				MelnevoIssue issue = updatedIssues.getSecond(i);
				timestampAndIssues.add(issue.getUpdated(), issue);
			}
		}

		// Store it in the issue history index
		issueHistoryIndex.store(timestampAndIssues);
	}

	/**
	 * Retrieve the issue history using the provided <code>issueIds</code> after
	 * the supplied <code>timestamp</code>.
	 *
	 * @param issueIds The issue ids
	 * @param timestamp The transition date
	 * @return null, indicating the same values as in RWPO should be returned.
	 *         Return a list with issues, which will be sent to the
	 *         {@link #convertIssue(Object)} method.
	 */
	protected List<IssueT> retrieveIssueHistory(List<String> issueIds, long timestamp) throws BugTrackerException {
		// The default reports no history, so only the current issue states are stored.
		return null;
	}

	/**
	 * Fetches the issue history using the provided ids and returns a list with
	 * converted MelnevoIssues.
	 *
	 * @param issueIds The issue ids
	 * @param timestamp The transition date
	 * @return null, indicating the same values as in RWPO should be returned.
	 */
	protected List<MelnevoIssue> retrieveConvertedIssueHistory(List<String> issueIds, long timestamp)
			throws BugTrackerException {
		List<IssueT> history = retrieveIssueHistory(issueIds, timestamp);
		if (history == null) {
			return null;
		}

		// Each history entry goes through the same conversion as live issues.
		return CollectionUtils.mapWithException(history, this::convertIssue);
	}

	/** Initializes the processor. */
	private void initialize() throws RepositoryException, SolmeRioException, BugTrackerException {
		AccountCredentialsOption accountCredentials = getAccountCredentials();
		// An account without a URL fails before any tracker call is made.
		if (StringUtils.isEmpty(accountCredentials.url)) {
			throw new SolmeRioException("URL must not be empty in account " + accountIdentifier);
		}

		url = accountCredentials.url;
		userName = accountCredentials.username;
		password = accountCredentials.password;
		init();
	}

	/** Filters out issues updated before the given timestamp. */
	private List<IssueT> filterIssues(List<IssueT> issues, long lastscanTimestamp) throws BugTrackerException {
		List<IssueT> filteredIssues = new ArrayList<>();
		for (IssueT issue : issues) {
			long updatedOn = getUpdatedOnTimestamp(issue);
			// Inclusive, so issues at exactly the start time are kept. processIssue then skips
			// those whose stored copy is not older.
			if (updatedOn >= lastscanTimestamp) {
				filteredIssues.add(issue);
			}

		}
		return filteredIssues;
	}

	/**
	 * Returns the last timestamp an issue was updated on.
	 *
	 * @param issue The issue
	 */
	protected abstract Long getUpdatedOnTimestamp(IssueT issue) throws BugTrackerException;

	/**
	 * Template method for initialization. This is called by {@link #process()}
	 * before all other template methods.
	 */
	protected abstract void init() throws BugTrackerException;

	/**
	 * Template method for retrieving all issues that were updated since the
	 * given time stamp. There is no guarantee that the timestamp precisely
	 * matches the timestamps of the issues retrieved. Thus, including issues
	 * updated exactly at the timestamp is acceptable.
	 */
	protected abstract List<IssueT> retrieveUpdatedIssues(long lastScanTimestamp) throws BugTrackerException;

	/** Extract the issue ids from the list. */
	private List<String> getIssueIds(List<IssueT> issues) {
		return CollectionUtils.map(issues, this::getIdForIssue);
	}

	/**
	 * Returns the ID for an issue. The ID should be unique within a particular
	 * bug tracker.
	 */
	protected abstract String getIdForIssue(IssueT issue);

	/** Process an issue. */
	private void processIssue(IssueT issue, PairList<String, MelnevoIssue> valuesToUpdate,
			Map<String, MelnevoIssue> indexIssueLookup) throws BugTrackerException {

		String id = getIdForIssue(issue);
		MelnevoIssue indexIssue = indexIssueLookup.get(id);
		// Only new issues or strictly newer updates are converted. An equal timestamp means the
		// stored copy is already current.
		if (indexIssue == null || indexIssue.getUpdated() < getUpdatedOnTimestamp(issue)) {
			valuesToUpdate.add(id, convertIssue(issue));
		}
	}

	/** Converts an external issue into a MelnevoIssue. */
	protected abstract MelnevoIssue convertIssue(IssueT issue) throws BugTrackerException;

	/**
	 * Creates a mapping from issue ID to the issues already stored in the
	 * index.
	 */
	private Map<String, MelnevoIssue> createIssueMapping(List<String> issueIds) throws StorageException {
		Map<String, MelnevoIssue> issueMapping = new HashMap<>();

		// Results must be index-aligned with issueIds, with null for IDs not yet stored. Nulls are
		// left out of the map.
		List<MelnevoIssue> issues = issueIndex.getValues(issueIds);
		for (int i = 0; i < issues.size(); i++) {
			if (issues.get(i) != null) {
				issueMapping.put(issueIds.get(i), issues.get(i));
			}
		}
		return issueMapping;
	}

	/** Check whether the field is to be used as a username. */
	protected boolean isUsernameField(String customFieldName) {
		return customUserFieldNames.contains(customFieldName);
	}

	/** Check whether a custom field is configured. */
	protected boolean isCustomFieldConfigured(String key) {
		return customFieldNames.contains(key);
	}
}
