package com.melnevo.index.issues.redmine;

import com.melnevo.index.issues.BugTrackerException;
import com.taskadapter.redmineapi.RedmineException;
import com.taskadapter.redmineapi.RedmineManager;
import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.IssueCategory;
import com.taskadapter.redmineapi.bean.IssuePriority;
import com.taskadapter.redmineapi.bean.IssueStatus;
import com.taskadapter.redmineapi.bean.Project;
import com.taskadapter.redmineapi.bean.Tracker;
import com.taskadapter.redmineapi.bean.User;
import com.taskadapter.redmineapi.bean.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Access to a Redmine server that caches the rarely changing data (users, statuses, trackers, priorities,
 * versions, categories) needed to convert issues and their journals. Lookups of names never fail: if the server
 * cannot resolve an id, the id itself is used as name.
 */
public class CachingRedmineManager {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(CachingRedmineManager.class);

	/** The Redmine access. */
	private final RedmineManager redmineManager;

	/** The configured project identifiers (used to look up categories). */
	private final List<String> projects;

	/** User logins by user id. */
	private final Map<Integer, String> userNames = new HashMap<>();

	/** Statuses by id (loaded on first use). */
	private Map<Integer, IssueStatus> statuses;

	/** Tracker names by id (loaded on first use). */
	private Map<Integer, String> trackerNames;

	/** Priority names by id (loaded on first use). */
	private Map<Integer, String> priorityNames;

	/** Category names by id (loaded on first use). */
	private Map<Integer, String> categoryNames;

	/** Version names by id. */
	private final Map<Integer, String> versionNames = new HashMap<>();

	/**
	 * Constructor. Uses the API key if given, else the user name and password.
	 */
	public CachingRedmineManager(String url, String apiAccessKey, String userName, String password,
			Collection<String> projects) {
		// A non-empty API key takes precedence; the user name and password are used only when the
		// key is empty.
		if (StringUtils.isEmpty(apiAccessKey)) {
			redmineManager = new RedmineManager(url, userName, password);
		} else {
			redmineManager = new RedmineManager(url, apiAccessKey);
		}
		// The projects are copied, so later changes to the caller's collection do not change which
		// categories are loaded.
		this.projects = new ArrayList<>(projects);
	}

	/** Returns the issues matching the given query parameters. */
	public List<Issue> getIssues(Map<String, String> parameters) throws BugTrackerException {
		try {
			return redmineManager.getIssues(parameters);
		} catch (RedmineException e) {
			throw new BugTrackerException("Error retrieving issues from Redmine: " + e.getMessage(), e);
		}
	}

	/** Returns the issue with the given id including its journal. */
	public Issue getIssueWithJournal(int id) throws BugTrackerException {
		try {
			return redmineManager.getIssueById(id, RedmineManager.INCLUDE.journals);
		} catch (RedmineException e) {
			throw new BugTrackerException("Error retrieving issue " + id + " from Redmine: " + e.getMessage(), e);
		}
	}

	/** Returns the login of the given user (null for no user). */
	public String getUserNameFromUser(User user) {
		if (user == null) {
			return null;
		}
		// A login that comes with the user is cached under the user's id, so later lookups of that
		// id need no server call.
		if (!StringUtils.isEmpty(user.getLogin())) {
			userNames.put(user.getId(), user.getLogin());
			return user.getLogin();
		}
		// Without a login or an id there is nothing to look up, so the full name is returned and
		// nothing is cached.
		if (user.getId() == null) {
			return user.getFullName();
		}
		return getUserName(user.getId());
	}

	/** Returns the login of the user with the given id. */
	public String getUserName(Integer userId) {
		// The cache also holds fallback names. An id that could not be resolved once is never
		// requested again, and its decimal string stays its name.
		String name = userNames.get(userId);
		if (name != null) {
			return name;
		}
		try {
			User user = redmineManager.getUserById(userId);
			name = user.getLogin();
			// Users without a login are shown by their full name.
			if (StringUtils.isEmpty(name)) {
				name = user.getFullName();
			}
		} catch (RedmineException e) {
			LOGGER.warn("Could not resolve Redmine user " + userId + ": " + e.getMessage());
			name = String.valueOf(userId);
		}
		// Failed lookups are cached too, with the id as the name.
		userNames.put(userId, name);
		return name;
	}

	/** Returns whether the status with the given id is a closed status. */
	public boolean isStatusClosed(Integer statusId) {
		// A null or unknown id counts as not closed.
		IssueStatus status = getStatuses().get(statusId);
		return status != null && status.isClosed();
	}

	/** Returns the name of the status with the given id. */
	public String getStatusName(int statusId) {
		IssueStatus status = getStatuses().get(statusId);
		if (status == null) {
			return String.valueOf(statusId);
		}
		return status.getName();
	}

	/** Returns the statuses by id, loading them on first use. */
	private Map<Integer, IssueStatus> getStatuses() {
		// A failed load leaves an empty map that is kept, so loading is not retried. Every status
		// then counts as open and is named by its id.
		if (statuses == null) {
			statuses = new HashMap<>();
			try {
				for (IssueStatus status : redmineManager.getStatuses()) {
					statuses.put(status.getId(), status);
				}
			} catch (RedmineException e) {
				LOGGER.warn("Could not load Redmine statuses: " + e.getMessage());
			}
		}
		return statuses;
	}

	/** Returns the name of the tracker with the given id. */
	public String getTrackerName(int trackerId) throws BugTrackerException {
		// The map is assigned before loading. After a load that threw, later calls find the map
		// and return ids without retrying.
		if (trackerNames == null) {
			trackerNames = new HashMap<>();
			try {
				for (Tracker tracker : redmineManager.getTrackers()) {
					trackerNames.put(tracker.getId(), tracker.getName());
				}
			} catch (RedmineException e) {
				throw new BugTrackerException("Could not load Redmine trackers: " + e.getMessage(), e);
			}
		}
		// An unknown id is named by its decimal string, e.g. tracker 7 becomes "7".
		return trackerNames.getOrDefault(trackerId, String.valueOf(trackerId));
	}

	/** Returns the name of the priority with the given id. */
	public String getPriorityName(int priorityId) throws BugTrackerException {
		if (priorityNames == null) {
			priorityNames = new HashMap<>();
			try {
				for (IssuePriority priority : redmineManager.getIssuePriorities()) {
					priorityNames.put(priority.getId(), priority.getName());
				}
			} catch (RedmineException e) {
				throw new BugTrackerException("Could not load Redmine priorities: " + e.getMessage(), e);
			}
		}
		return priorityNames.getOrDefault(priorityId, String.valueOf(priorityId));
	}

	/** Returns the name of the version with the given id. */
	public String getVersionName(int versionId) throws BugTrackerException {
		// Versions are fetched one at a time on first use, unlike trackers and priorities, which
		// are loaded all at once.
		String name = versionNames.get(versionId);
		if (name == null) {
			try {
				Version version = redmineManager.getVersionById(versionId);
				name = version.getName();
			} catch (RedmineException e) {
				LOGGER.warn("Could not resolve Redmine version " + versionId + ": " + e.getMessage());
				name = String.valueOf(versionId);
			}
			versionNames.put(versionId, name);
		}
		return name;
	}

	/** Returns the name of the category with the given id (categories of the configured projects). */
	public String getCategoryName(int categoryId) throws BugTrackerException {
		if (categoryNames == null) {
			categoryNames = new HashMap<>();
			try {
				// Categories of all configured projects share one map keyed by category id. If a
				// project cannot be read, the map keeps what was loaded before the failure.
				for (String projectKey : projects) {
					Project project = redmineManager.getProjectByKey(projectKey);
					for (IssueCategory category : redmineManager.getCategories(project.getId())) {
						categoryNames.put(category.getId(), category.getName());
					}
				}
			} catch (RedmineException e) {
				throw new BugTrackerException("Could not load Redmine categories: " + e.getMessage(), e);
			}
		}
		return categoryNames.getOrDefault(categoryId, String.valueOf(categoryId));
	}
}
