package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for accessing LDAP servers. */
public class LDAPUtils {

	/** Key of the additional user field caching the DN of an LDAP user. */
	private static final String USER_DN_FIELD = "ldap.user.dn";

	/** Number of connections kept in a pool. */
	private static final int POOL_SIZE = 5;

	/** Connection pools by {@link LDAPServerDescription#getConnectionPoolKey()}. */
	private static final Map<String, LDAPConnectionPool> CONNECTION_POOLS = new HashMap<>();

	/** Returns all configured LDAP server names. */
	public static List<String> getServerNames(ServerOptionIndex optionIndex) throws StorageException {
		return AuthenticationToolUtils.getServerNames(LDAPServerDescription.OPTION_NAME, optionIndex);
	}

	/** Returns the {@link LDAPServerDescription} configured under the given name. */
	public static LDAPServerDescription getServerDescription(String serverName, ServerOptionIndex optionIndex)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerMultiOption(
				LDAPServerDescription.OPTION_NAME, serverName, LDAPServerDescription.class, optionIndex);
	}

	/** Creates a new, unbound connection to the server. The caller must close it. */
	public static LDAPConnection createSingleConnection(LDAPServerDescription server) throws LDAPException {
		if (!server.useSSL) {
			return new LDAPConnection(server.hostname, server.port);
		}
		try {
			return new LDAPConnection(new SSLUtil().createSSLSocketFactory(), server.hostname, server.port);
		} catch (GeneralSecurityException e) {
			throw new LDAPException(ResultCode.CONNECT_ERROR, "Could not create SSL connection: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the (cached) connection pool for the server. Its connections are bound with the bind
	 * DN if one is configured.
	 */
	public static synchronized LDAPConnectionPool getConnectionPool(LDAPServerDescription server)
			throws LDAPException {
		// CONNECTION_POOLS is a plain HashMap, so every access must stay inside a synchronized
		// static method like this one and removeConnectionPool.
		LDAPConnectionPool pool = CONNECTION_POOLS.get(server.getConnectionPoolKey());
		// A pool closed elsewhere is not reused but replaced under the same key on the next call.
		if (pool == null || pool.isClosed()) {
			LDAPConnection connection = createSingleConnection(server);
			try {
				// The initial connection is bound before the pool is built from it, so the pool
				// authenticates its further connections the same way. Without a bind DN the
				// connections stay anonymous.
				if (!StringUtils.isEmpty(server.bindDN)) {
					connection.bind(server.bindDN, server.bindPassword);
				}
				pool = new LDAPConnectionPool(connection, POOL_SIZE);
			} catch (LDAPException e) {
				// A failed bind or pool creation closes the single connection and caches nothing,
				// so the next call tries again from scratch.
				connection.close();
				throw e;
			}
			CONNECTION_POOLS.put(server.getConnectionPoolKey(), pool);
		}
		return pool;
	}

	/** Closes and forgets the connection pool of the server, if any. */
	public static synchronized void removeConnectionPool(LDAPServerDescription server) {
		LDAPConnectionPool pool = CONNECTION_POOLS.remove(server.getConnectionPoolKey());
		if (pool != null) {
			pool.close();
		}
	}

	/**
	 * Returns the DN of the user: the DN cached with the user if there is one, otherwise the DN of
	 * the entry whose login attribute equals the user name, or <code>null</code> if none exists.
	 */
	public static String getUserDN(LDAPServerDescription server, User user, String serverName,
			ServerOptionIndex optionIndex, ILogger logger) throws LDAPException {
		String cachedDN = user.getAdditionalField(USER_DN_FIELD);
		// A cached DN is returned without asking the server, so a DN moved on the server is only
		// noticed once the field is cleared.
		if (!StringUtils.isEmpty(cachedDN)) {
			return cachedDN;
		}
		// A limit of 2 is enough to detect an ambiguous login name without fetching every match.
		List<SearchResultEntry> entries = search(getConnectionPool(server), server.baseDN,
				Filter.createEqualityFilter(server.loginAttribute, user.getUsername()), 2);
		if (entries.isEmpty()) {
			return null;
		}
		if (entries.size() > 1) {
			logger.warn("LDAP: Multiple entries found for " + user.getUsername() + " on server " + serverName
					+ ", using the first one.");
		}
		return entries.get(0).getDN();
	}

	/**
	 * Looks up a user by DN or by login name and stores it in the user index. Returns an empty
	 * optional if the server does not know the user.
	 */
	public static Optional<User> updateOrImportUser(String userNameOrDN, LDAPServerDescription server,
			String serverName, UserIndex userIndex, ServerOptionIndex optionIndex, ILogger logger)
			throws AuthenticationToolServiceException, StorageException {
		try {
			LDAPConnectionPool pool = getConnectionPool(server);
			SearchResultEntry entry;
			// Requiring "=" keeps input without an attribute assignment from being read as a DN.
			// Such input is searched by login attribute instead.
			if (DN.isValidDN(userNameOrDN) && userNameOrDN.contains("=")) {
				// The pool returns null when no entry has this DN, which is handled below like an
				// empty search.
				entry = pool.getEntry(userNameOrDN);
			} else {
				List<SearchResultEntry> entries = search(pool, server.baseDN,
						Filter.createEqualityFilter(server.loginAttribute, userNameOrDN), 1);
				entry = entries.isEmpty() ? null : entries.get(0);
			}
			// The user name is taken from the login attribute, so an entry lacking it counts as
			// unknown.
			if (entry == null || entry.getAttributeValue(server.loginAttribute) == null) {
				logger.debug("LDAP: No user found for " + userNameOrDN + " on server " + serverName);
				return Optional.empty();
			}
			// Missing name or e-mail attributes become empty strings rather than null.
			User user = new User(entry.getAttributeValue(server.loginAttribute),
					StringUtils.emptyIfNull(entry.getAttributeValue(server.firstNameAttribute)),
					StringUtils.emptyIfNull(entry.getAttributeValue(server.lastNameAttribute)),
					StringUtils.emptyIfNull(entry.getAttributeValue(server.emailAttribute)),
					AuthenticationToolUtils.buildAuthenticator(LDAPAuthenticator.IDENTIFIER, serverName));
			// Caching the DN lets getUserDN skip the search for this user later.
			user.setAdditionalField(USER_DN_FIELD, entry.getDN());
			UserUtils.updateUserInIndex(userIndex, user, Optional.empty());
			return Optional.of(user);
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("Fetching user failed!", e);
		}
	}

	/** Returns the group entry whose group attribute equals the name, or <code>null</code>. */
	public static SearchResultEntry findGroupEntry(String groupName, LDAPServerDescription server)
			throws LDAPException {
		List<SearchResultEntry> entries = search(getConnectionPool(server), server.groupsBaseDN,
				Filter.createEqualityFilter(server.groupAttribute, groupName), 1);
		if (entries.isEmpty()) {
			return null;
		}
		return entries.get(0);
	}

	/** Returns the group with the given name as it is known to the server. */
	public static UserGroup findGroup(String groupName, LDAPServerDescription server, String serverName)
			throws AuthenticationToolServiceException, InternalServiceException {
		SearchResultEntry entry;
		try {
			entry = findGroupEntry(groupName, server);
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("Fetching group failed!", e);
		}
		if (entry == null) {
			throw new AuthenticationToolServiceException("Group '" + groupName + "' was not found!");
		}
		// Every group found is created with the DEVELOPER role. Its fourth argument is the
		// attribute value as stored on the server, not the name that was looked up.
		return new UserGroup(ERole.DEVELOPER, groupName, EAuthenticationTool.LDAP,
				entry.getAttributeValue(server.groupAttribute), serverName);
	}

	/**
	 * Returns the members (DNs or user ids, as stored in the member attribute) of the group, filed
	 * under the server the users are to be retrieved from: the configured user server if it is an
	 * LDAP server, otherwise the group's server.
	 */
	public static ListMap<NamedServer<LDAPServerDescription>, String> getUsersInGroup(String serverName,
			LDAPServerDescription server, UserGroup group, ServerOptionIndex optionIndex, ILogger logger)
			throws LDAPException, InternalServiceException, StorageException {
		SearchResultEntry entry = findGroupEntry(group.getName(), server);
		if (entry == null) {
			throw new InternalServiceException("Group '" + group.getName() + "' was not found!");
		}
		NamedServer<LDAPServerDescription> userServer = new NamedServer<>(serverName, server);
		// Without a user server option, members are looked up on the group's own server.
		String userServerOption = server.getUserServerOption().orElse("");
		if (!StringUtils.isEmpty(userServerOption)) {
			// The limit of 2 splits only at the first colon: "ldap:corp:eu" gives type "ldap" and
			// name "corp:eu".
			String[] typeAndName = userServerOption.split(":", 2);
			LDAPServerDescription description = null;
			// The type is compared case-insensitively, so "ldap:x" and "LDAP:x" both select the
			// LDAP server "x".
			if (typeAndName.length == 2 && EAuthenticationTool.LDAP.name().equalsIgnoreCase(typeAndName[0])) {
				description = getServerDescription(typeAndName[1], optionIndex);
			}
			// A server that is not of type LDAP, unknown or empty falls back to the group's server
			// with a warning instead of failing.
			if (description != null && !description.isEmpty()) {
				userServer = new NamedServer<>(typeAndName[1], description);
			} else {
				logger.warn("LDAP: User server " + userServerOption + " is no configured LDAP server, using "
						+ serverName);
			}
		}
		ListMap<NamedServer<LDAPServerDescription>, String> users = new ListMap<>();
		String[] members = entry.getAttributeValues(server.memberUid);
		// A group without the member attribute yields an empty map.
		if (members != null) {
			for (String member : members) {
				users.add(userServer, member);
			}
		}
		return users;
	}

	/** Returns at most limit login names of users starting with the prefix. */
	public static List<String> listUserNamesWithPrefix(LDAPServerDescription server, String prefix, int limit)
			throws LDAPException {
		return listAttributeWithPrefix(server, server.baseDN, server.loginAttribute, prefix, limit);
	}

	/** Returns at most limit names of groups starting with the prefix. */
	public static List<String> listGroupNamesWithPrefix(LDAPServerDescription server, String prefix, int limit)
			throws LDAPException {
		return listAttributeWithPrefix(server, server.groupsBaseDN, server.groupAttribute, prefix, limit);
	}

	/** Returns the values of the attribute starting with the prefix, of at most limit entries. */
	private static List<String> listAttributeWithPrefix(LDAPServerDescription server, String baseDN,
			String attribute, String prefix, int limit) throws LDAPException {
		// An empty or null prefix matches every entry that has the attribute at all.
		Filter filter = Filter.createPresenceFilter(attribute);
		if (!StringUtils.isEmpty(prefix)) {
			// The prefix becomes the initial part of a substring filter, e.g. prefix "jo" on
			// attribute "uid" gives (uid=jo*). A "*" inside the prefix is matched literally.
			filter = Filter.createSubstringFilter(attribute, prefix, null, null);
		}
		List<String> names = new ArrayList<>();
		for (SearchResultEntry entry : search(getConnectionPool(server), baseDN, filter, limit)) {
			// An entry with several values of the attribute contributes only its first value.
			names.add(entry.getAttributeValue(attribute));
		}
		return names;
	}

	/** Searches the subtree, returning at most limit entries (an exceeded limit is no error). */
	private static List<SearchResultEntry> search(LDAPInterface connection, String baseDN, Filter filter, int limit)
			throws LDAPException {
		SearchRequest request = new SearchRequest(baseDN, SearchScope.SUB, filter);
		// In LDAP, a size limit of 0 means the client asks for no limit.
		request.setSizeLimit(limit);
		try {
			return connection.search(request).getSearchEntries();
		} catch (LDAPSearchException e) {
			// Truncation by the server's own size limit also ends here, so it is returned silently
			// as a partial result.
			if (e.getResultCode() == ResultCode.SIZE_LIMIT_EXCEEDED) {
				return e.getSearchEntries();
			}
			throw e;
		}
	}
}
