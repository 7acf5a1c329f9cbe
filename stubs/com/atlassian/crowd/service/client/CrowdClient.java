// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;

import java.util.List;

/**
 * Stand-in for the Crowd REST client's CrowdClient: the operations the project runs against a
 * Crowd directory. The only implementation is {@link InMemoryCrowdClient}.
 */
public interface CrowdClient {

	/** Checks that the directory is reachable and accepts the application. */
	void testConnection() throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	/** Checks the user's password and returns the user. */
	User authenticateUser(String username, String password) throws UserNotFoundException, InactiveAccountException,
			ExpiredCredentialException, ApplicationPermissionException, InvalidAuthenticationException,
			OperationFailedException;

	/** Returns the user with the given name. */
	User getUser(String name) throws UserNotFoundException, OperationFailedException, ApplicationPermissionException,
			InvalidAuthenticationException;

	/** Returns the group with the given name. */
	Group getGroup(String name) throws GroupNotFoundException, OperationFailedException, InvalidAuthenticationException,
			ApplicationPermissionException;

	/** Returns the members of a group, sorted by name, from startIndex on, at most maxResults. */
	List<User> getUsersOfGroup(String groupName, int startIndex, int maxResults) throws GroupNotFoundException,
			ApplicationPermissionException, InvalidAuthenticationException, OperationFailedException;

	/** Returns the names of the matching users, sorted, from startIndex on, at most maxResults. */
	List<String> searchUserNames(SearchRestriction restriction, int startIndex, int maxResults)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	/** Returns the matching groups, sorted by name, from startIndex on, at most maxResults. */
	List<Group> searchGroups(SearchRestriction restriction, int startIndex, int maxResults)
			throws OperationFailedException, InvalidAuthenticationException, ApplicationPermissionException;

	/** Releases the client's connection resources. */
	void shutdown();
}
