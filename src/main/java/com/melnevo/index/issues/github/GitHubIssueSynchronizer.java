package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.TrackerSynchronizerBase;

import java.io.IOException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.Issue;
import org.eclipse.egit.github.core.User;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.IssueService;

/** Synchronizes an {@link IssueIndex} with github. */
@ASolmeRioProcessor(description = "Synchronizes an IssueIndex from GitHub.")
public class GitHubIssueSynchronizer extends TrackerSynchronizerBase<Issue> {

	/** The filter name for date of last issue update. */
	private static final String SINCE_FILTER_NAME = "since";

	/** The filter name for state of the issue (open, closed or all). */
	private static final String STATE_FILTER_NAME = "state";

	/** Filter value to retrieve all issues (to get information about closed ones). */
	private static final String STATE_ALL_VALUE = "all";

	/** Github client. */
	private GitHubClient gitHubClient;

	/** Github repository user. */
	private String repositoryUser;

	/** Github repository name. */
	private String repositoryName;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void init() {
		gitHubClient = GitHubUtils.createClient(userName, password);
		Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
		if (!repositoryData.isPresent()) {
			CCSMAssert.fail("Illegal repository url: " + url);
		}
		repositoryUser = repositoryData.get().getFirst();
		repositoryName = repositoryData.get().getSecond();
	}

	@Override
	protected List<Issue> retrieveUpdatedIssues(long lastScanTimestamp) throws BugTrackerException {
		IssueService issueService = new IssueService(gitHubClient);
		// A negative timestamp is clamped to zero, so a missing last scan asks for every issue
		// since the epoch.
		lastScanTimestamp = Math.max(lastScanTimestamp, 0);
		Map<String, String> filterData = new HashMap<>();
		filterData.put(SINCE_FILTER_NAME, getFormattedLastScanTimestamp(lastScanTimestamp));
		// Without the "all" state only open issues come back, and issues closed since the last
		// scan would never be updated.
		filterData.put(STATE_FILTER_NAME, STATE_ALL_VALUE);
		try {
			return issueService.getIssues(repositoryUser, repositoryName, filterData);
		} catch (IOException e) {
			throw new BugTrackerException("Error retrieving issues: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the formatted datetime string of the given
	 * timestamp in the format which github expects.
	 */
	private static String getFormattedLastScanTimestamp(Long lastScanTimestamp) {
		Instant lastScanInstant = Instant.ofEpochMilli(lastScanTimestamp);
		// The offset of the system zone is written into the string, so the instant sent to GitHub
		// stays the same whatever zone the server runs in.
		OffsetDateTime lastScanTime = OffsetDateTime.ofInstant(lastScanInstant, ZoneId.systemDefault());
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(lastScanTime);
	}

	@Override
	protected MelnevoIssue convertIssue(Issue issue) {
		String issueId = getIdForIssue(issue);
		String issueUrl = url + "/issues/" + issueId;
		String assignee = getLoginName(issue.getAssignee());
		String author = getLoginName(issue.getUser());

		return new MelnevoIssue(issueId, issue.getTitle(), assignee, author, issue.getBody(),
				issue.getCreatedAt().getTime(), issue.getUpdatedAt().getTime(), issue.getState(),
				issue.getClosedAt() != null, issueUrl, new ArrayList<>(), new ArrayList<>());
	}

	/** Returns the login name of a user or an empty string if it can't be retrieved. */
	private static String getLoginName(User user) {
		// Unassigned issues have a null assignee, which becomes the empty string instead of
		// failing.
		String loginName = "";
		if (user != null) {
			loginName = user.getLogin();
		}
		return loginName;
	}

	@Override
	protected String getIdForIssue(Issue issue) {
		return Long.toString(issue.getNumber());
	}

	@Override
	protected Long getUpdatedOnTimestamp(Issue issue) {
		return issue.getUpdatedAt().getTime();
	}
}
