// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stand-in for a Crowd server: an in-memory directory of users, passwords and groups, filled by
 * its caller (a test) and registered with
 * {@link com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory#register}.
 * Names are compared ignoring case. Each client made by the factory shares the directory and
 * carries the application name and password it was created with; every call fails with
 * {@link InvalidAuthenticationException} unless they match the directory's.
 */
public class InMemoryCrowdClient implements CrowdClient {

	/** The shared directory data. */
	private final Directory directory;

	/** Application name the client logs in with. */
	private final String applicationName;

	/** Application password the client logs in with. */
	private final String applicationPassword;

	/** Creates an empty directory that accepts the given application name and password. */
	public InMemoryCrowdClient(String applicationName, String applicationPassword) {
		this(new Directory(applicationName, applicationPassword), applicationName, applicationPassword);
	}

	/** Creates a client on the given directory. */
	private InMemoryCrowdClient(Directory directory, String applicationName, String applicationPassword) {
		this.directory = directory;
		this.applicationName = applicationName;
		this.applicationPassword = applicationPassword;
	}

	/** Returns a client of a server that cannot be reached: every call throws {@link OperationFailedException}. */
	public static InMemoryCrowdClient unreachable() {
		return new InMemoryCrowdClient(null, null, null);
	}

	/** Returns a client on the same directory that logs in with the given application credentials. */
	public InMemoryCrowdClient withApplication(String applicationName, String applicationPassword) {
		return new InMemoryCrowdClient(directory, applicationName, applicationPassword);
	}

	/** Adds or replaces a user with its password. */
	public synchronized void addUser(User user, String password) {
		directory.users.put(user.getName(), user);
		directory.passwords.put(user.getName(), password);
	}

	/** Adds or replaces a group with the given member user names. */
	public synchronized void addGroup(String groupName, String... memberNames) {
		Set<String> members = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		members.addAll(List.of(memberNames));
		directory.groups.put(groupName, members);
	}

	/** {@inheritDoc} The in-memory directory holds no connection, so there is nothing to release. */
	@Override
	public void shutdown() {
		// nothing to release
	}

	/** {@inheritDoc} */
	@Override
	public void testConnection() throws OperationFailedException, InvalidAuthenticationException {
		checkApplication();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized User authenticateUser(String username, String password)
			throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException {
		User user = getUser(username);
		// Only the password is checked: unlike Crowd, this stub never throws
		// InactiveAccountException or ExpiredCredentialException.
		if (!directory.passwords.get(username).equals(password)) {
			throw new InvalidAuthenticationException("Wrong password for user '" + username + "'");
		}
		return user;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized User getUser(String name) throws UserNotFoundException, OperationFailedException, InvalidAuthenticationException {
		checkApplication();
		User user = directory.users.get(name);
		if (user == null) {
			throw new UserNotFoundException("User '" + name + "' not found");
		}
		return user;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized Group getGroup(String name) throws GroupNotFoundException, OperationFailedException, InvalidAuthenticationException {
		checkApplication();
		if (!directory.groups.containsKey(name)) {
			throw new GroupNotFoundException("Group '" + name + "' not found");
		}
		// The stored key keeps the case the group was added with.
		return new Group(directory.groups.ceilingKey(name));
	}

	/** {@inheritDoc} */
	@Override
	public synchronized List<User> getUsersOfGroup(String groupName, int startIndex, int maxResults)
			throws GroupNotFoundException, OperationFailedException, InvalidAuthenticationException {
		getGroup(groupName);
		List<User> result = new ArrayList<>();
		for (String member : directory.groups.get(groupName)) {
			User user = directory.users.get(member);
			if (user != null) {
				result.add(user);
			}
		}
		return page(result, startIndex, maxResults);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized List<String> searchUserNames(SearchRestriction restriction, int startIndex, int maxResults)
			throws OperationFailedException, InvalidAuthenticationException {
		checkApplication();
		List<String> result = new ArrayList<>();
		for (String name : directory.users.keySet()) {
			if (restriction.matches(name)) {
				result.add(directory.users.get(name).getName());
			}
		}
		return page(result, startIndex, maxResults);
	}

	/** {@inheritDoc} */
	@Override
	public synchronized List<Group> searchGroups(SearchRestriction restriction, int startIndex, int maxResults)
			throws OperationFailedException, InvalidAuthenticationException {
		checkApplication();
		List<Group> result = new ArrayList<>();
		for (String name : directory.groups.keySet()) {
			if (restriction.matches(name)) {
				result.add(new Group(name));
			}
		}
		return page(result, startIndex, maxResults);
	}

	/** Throws unless the directory is reachable and the client's application credentials match it. */
	private void checkApplication() throws OperationFailedException, InvalidAuthenticationException {
		if (directory == null) {
			throw new OperationFailedException("No Crowd server is reachable at this URL");
		}
		if (!directory.applicationName.equals(applicationName) || !directory.applicationPassword.equals(applicationPassword)) {
			throw new InvalidAuthenticationException("Application '" + applicationName + "' failed to authenticate");
		}
	}

	/** Returns the slice of the sorted list from startIndex on, at most maxResults long. */
	private static <T> List<T> page(List<T> sorted, int startIndex, int maxResults) {
		int from = Math.min(startIndex, sorted.size());
		return new ArrayList<>(sorted.subList(from, from + Math.min(maxResults, sorted.size() - from)));
	}

	/** The data shared by all clients of one directory. */
	private static class Directory {

		/** Users by name. */
		private final Map<String, User> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		/** Passwords by user name. */
		private final Map<String, String> passwords = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		/** Member names by group name. */
		private final TreeMap<String, Set<String>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		/** The application name the directory accepts. */
		private final String applicationName;

		/** The application password the directory accepts. */
		private final String applicationPassword;

		/** Creates an empty directory. */
		private Directory(String applicationName, String applicationPassword) {
			this.applicationName = applicationName;
			this.applicationPassword = applicationPassword;
		}
	}
}
