/*
 * Wraps the Crowd REST client for the rest of the Crowd integration. It covers checking a
 * connection, checking a password, fetching a user or a group, listing group members and prefix
 * searches for names, plus lookups of configured servers in the option index. Every remote method
 * builds its own client with createClient and shuts it down in a finally block, so no client is
 * kept between calls and the class holds no mutable state. Depending on the method, checked Crowd
 * exceptions become an error string, an empty Optional, false, an InternalServiceException or an
 * AuthenticationToolServiceException.
 */
package com.melnevo.core.authenticate.crowd;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.service.client.CrowdClient;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utils for using the Atlassian Crowd API.
 */
public class CrowdUtils {

	/** Tests the connection to the server. Returns an error message or null on success. */
	public static String testConnection(CrowdServerDescription serverDescription) {
		// The client is created before the try, so the finally block always has a client to shut
		// down, including when a runtime exception escapes.
		CrowdClient client = createClient(serverDescription);
		try {
			client.testConnection();
			// A null return means success. CrowdServerDescription.validate returns this value as
			// its last check, so the null passes straight through as validate's result.
			return null;
		} catch (OperationFailedException e) {
			// Connection failures and rejected application credentials or permissions get separate
			// messages, so an unreachable server can be told apart from a wrong application name
			// or password.
			return "Cannot connect to Crowd server: " + e.getMessage();
		} catch (InvalidAuthenticationException | ApplicationPermissionException e) {
			return "Authentication at Crowd server failed: " + e.getMessage();
		} finally {
			client.shutdown();
		}
	}

	/**
	 * Checks the user's name and password against Crowd and returns normally on success. Every
	 * listed Crowd failure, from an unknown user to an expired credential or an unreachable
	 * server, is wrapped in one AuthenticationToolServiceException with the Crowd exception as its
	 * cause. CrowdAuthenticator.authenticate turns that exception into false.
	 */
	public static void authenticateUser(User user, String password, CrowdServerDescription serverDescription)
			throws AuthenticationToolServiceException {
		CrowdClient client = createClient(serverDescription);
		try {
			client.authenticateUser(user.getUsername(), password);
		} catch (UserNotFoundException | InactiveAccountException | ExpiredCredentialException | ApplicationPermissionException | InvalidAuthenticationException | OperationFailedException e) {
			throw new AuthenticationToolServiceException("Authentication failed!", e);
		} finally {
			client.shutdown();
		}
	}

	/** Fetches the user from the server and stores it in the index if found. */
	public static Optional<User> updateOrImportUser(String userName, NamedServer<CrowdServerDescription> server, UserIndex userIndex)
			throws AuthenticationToolServiceException, StorageException {
		// Only a user found on the server is written to the index. A missing user leaves the index
		// untouched, and the empty Optional goes back to the caller; the synchronize strategy logs
		// that case as a warning.
		Optional<User> user = findUser(userName, server);
		if (user.isPresent()) {
			UserUtils.updateUserInIndex(userIndex, user.get(), Optional.empty());
		}
		return user;
	}

	private static Optional<User> findUser(String username, NamedServer<CrowdServerDescription> server) throws AuthenticationToolServiceException {
		CrowdClient client = createClient(server.getDescription());
		try {
			com.atlassian.crowd.model.user.User crowdUser = client.getUser(username);
			// The authenticator string combines CrowdAuthenticator.IDENTIFIER with the server
			// name, so a fetched user is tied to both this authenticator and this particular
			// server.
			String authenticator = AuthenticationToolUtils.buildAuthenticator(CrowdAuthenticator.IDENTIFIER, server.getName());
			User user = new User(crowdUser.getName(), crowdUser.getFirstName(), crowdUser.getLastName(),
					crowdUser.getEmailAddress(), authenticator);

			// keep the Crowd external id with the user
			Map<String, String> details = user.getAdditionalDetailsMap();
			details.put(CROWD_USER_EXTERNAL_ID, crowdUser.getExternalId());

			return Optional.ofNullable(user);
		} catch (UserNotFoundException e) {
			// An unknown user is a normal outcome and gives an empty result. Connection,
			// permission and authentication errors are thrown instead, so callers can tell a
			// missing user from a failed lookup.
			return Optional.empty();
		} catch (OperationFailedException | ApplicationPermissionException | InvalidAuthenticationException e) {
			throw new AuthenticationToolServiceException("Fetching user failed!", e);
		} finally {
			client.shutdown();
		}
	}

	/**
	 * Unlike groupExists, this treats a missing group as an error. The group is built from
	 * ERole.DEVELOPER, the requested name, EAuthenticationTool.CROWD, the name Crowd returns and
	 * the server name.
	 */
	public static UserGroup findGroup(String groupName, NamedServer<CrowdServerDescription> server)
			throws AuthenticationToolServiceException {
		CrowdClient client = createClient(server.getDescription());
		try {
			Group crowdGroup = client.getGroup(groupName);

			UserGroup group = new UserGroup(ERole.DEVELOPER, groupName, EAuthenticationTool.CROWD, crowdGroup.getName(),
					server.getName());

			return group;
		} catch (GroupNotFoundException e) {
			throw new AuthenticationToolServiceException("Group '" + groupName + "' was not found!", e);
		} catch (OperationFailedException | InvalidAuthenticationException | ApplicationPermissionException e) {
			throw new AuthenticationToolServiceException("Fetching group failed!", e);
		} finally {
			client.shutdown();
		}
	}

	/**
	 * The group is looked up on Crowd by group.getName().
	 */
	public static List<String> getUsersInGroup(CrowdServerDescription serverDescription, UserGroup group)
			throws AuthenticationToolServiceException, InternalServiceException {
		String groupName = group.getName();
		CrowdClient client = createClient(serverDescription);
		try {
			// Start index 0 with Integer.MAX_VALUE as the maximum asks for all members in a single
			// request, without paging.
			List<com.atlassian.crowd.model.user.User> crowdUsers = client.getUsersOfGroup(groupName, 0, Integer.MAX_VALUE);
			return CollectionUtils.map(crowdUsers, user -> user.getName());
		} catch (GroupNotFoundException e) {
			// A missing group is reported as InternalServiceException, not
			// AuthenticationToolServiceException, so it reaches callers as a different exception
			// type than the connection and permission failures.
			throw new InternalServiceException("Group '" + groupName + "' was not found!", e);
		} catch (ApplicationPermissionException | InvalidAuthenticationException | OperationFailedException e) {
			throw new AuthenticationToolServiceException("Fetching users from group '" + groupName + "' failed!", e);
		} finally {
			client.shutdown();
		}
	}
	/**
	 * Only GroupNotFoundException gives false. Any other Crowd failure is thrown, so an
	 * unreachable server never shows up as false.
	 */
	public static boolean groupExists(CrowdServerDescription serverDescription, String groupName)
			throws AuthenticationToolServiceException {
		CrowdClient client = createClient(serverDescription);
		try {
			client.getGroup(groupName);
			return true;
		} catch (GroupNotFoundException e) {
			return false;
		} catch (OperationFailedException | InvalidAuthenticationException | ApplicationPermissionException e) {
			throw new AuthenticationToolServiceException("Fetching group failed!", e);
		} finally {
			client.shutdown();
		}
	}

	/**
	 * Finds user names that start with the prefix, from result 0 up to limit entries. For example,
	 * prefix "jo" with limit 10 returns at most ten names, such as "john" or "joanna".
	 */
	public static List<String> listUserNamesWithPrefix(NamedServer<CrowdServerDescription> server, String prefix, int limit)
			throws AuthenticationToolServiceException {
		CrowdClient client = createClient(server.getDescription());
		SearchRestriction filter = new TermRestriction(NAME_PROPERTY, MatchMode.STARTS_WITH, prefix);
		try {
			return client.searchUserNames(filter, 0, limit);
		} catch (OperationFailedException | InvalidAuthenticationException | ApplicationPermissionException e) {
			throw new AuthenticationToolServiceException("Fetching user suggestions failed!", e);
		} finally {
			client.shutdown();
		}
	}

	/**
	 * Runs the same prefix search as listUserNamesWithPrefix, but Crowd returns group objects
	 * here, and these are mapped to their names.
	 */
	public static List<String> listGroupNamesWithPrefix(NamedServer<CrowdServerDescription> server, String prefix, int limit)
			throws AuthenticationToolServiceException {
		CrowdClient client = createClient(server.getDescription());
		SearchRestriction filter = new TermRestriction(NAME_PROPERTY, MatchMode.STARTS_WITH, prefix);
		try {
			return CollectionUtils.map(client.searchGroups(filter, 0, limit), group -> group.getName());
		} catch (OperationFailedException | InvalidAuthenticationException | ApplicationPermissionException e) {
			throw new AuthenticationToolServiceException("Fetching group suggestions failed!", e);
		} finally {
			client.shutdown();
		}
	}

	/** Returns all defined server names. */
	public static List<String> getServerNames(ServerOptionIndex optionIndex) throws StorageException {
		// Names are read under CrowdServerDescription.OPTION_NAME, the same option name that
		// getServerDescription uses for its lookup.
		return AuthenticationToolUtils.getServerNames(CrowdServerDescription.OPTION_NAME, optionIndex);
	}

	/** Returns the {@link CrowdServerDescription} with the given server identifier/name. */
	public static CrowdServerDescription getServerDescription(String serverName, ServerOptionIndex optionIndex)
			throws StorageException {
		// Callers such as CrowdAuthenticator.authenticate treat a null result as no configured
		// server with that name.
		return ServerOptionRegistry.getInstance().getServerMultiOption(
				CrowdServerDescription.OPTION_NAME, serverName, CrowdServerDescription.class, optionIndex);
	}

	/** Create client from description. */
	private static CrowdClient createClient(CrowdServerDescription serverDescription) {
		// Connects with the description's url and the application name and password, not with an
		// end user's credentials. validate rejects an empty application name or password, but
		// createClient itself checks none of the three values.
		return new RestCrowdClientFactory().newInstance(serverDescription.url, serverDescription.applicationName,
				serverDescription.applicationPassword);
	}

	/** Key of the Crowd external id in the user's additional details. */
	private static final String CROWD_USER_EXTERNAL_ID = "crowd.user.external-id.field";

	/** Property used for searching by name. */
	private static final Property<String> NAME_PROPERTY = new PropertyImpl<>("name", String.class);
}
