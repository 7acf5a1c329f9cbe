package org.solmerio.engine.service.authentication;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Contains logic for handling HTTP requests related to authentication. This includes the setting of the correct
 * cookies and updating existing session cookies. Additionally, includes user authentication based on session tokens in
 * cookies.
 */
public class AuthenticationRequestHandler {

	/** Default time which session tokens are valid when not logged in, i.e. without "Stay logged in" */
	private static final long DEFAULT_EXPIRATION_TIME_MILLIS = DateUtils.daysToMilliseconds(2);

	/** Default time which logged in session tokens are additionally valid after they would have been expired */
	private static final long DEFAULT_EXTENSION_TIME_MILLIS = DateUtils.daysToMilliseconds(2);

	/** Maximal number of session tokens which can be marked for update before being reset */
	private static final int MAXIMAL_SESSION_TOKENS_FOR_EXPIRATION = 100;

	/**
	 * Read once at class load via Boolean.getBoolean, so changing the system property later has no
	 * effect.
	 */
	private static final String AUTHENTICATION_DISABLED_PROPERTY = "com.melnevo.dev.disable-authentication";

	/**
	 * If set to true then the authentication filter is completely disabled. This is potentially dangerous, so this
	 * should only be enabled in development mode manually via {@value #AUTHENTICATION_DISABLED_PROPERTY}.
	 */
	private static final boolean AUTHENTICATION_DISABLED = Boolean.getBoolean(AUTHENTICATION_DISABLED_PROPERTY);

	/** Prefix for basic authentication via the {@code Authorization} header */
	public static final String BASIC_AUTHENTICATION_PREFIX = "Basic ";

	/**
	 * The number of days how long user is remembered when Stay Logged In is checked
	 */
	private static final int STAY_LOGGED_IN_DAYS = 30;

	/**
	 * Maps session tokens to the cached users. This cache is synchronized on for all accesses.
	 */
	private static final Map<String, CachedUser> SESSION_CACHE = new LinkedHashMap<String, CachedUser>(
			1000, 0.6f, true) {
		/** {@inheritDoc} */
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CachedUser> eldest) {
			// Access order (third constructor argument true) plus this limit makes an LRU cache of
			// at most 500 sessions.
			return size() > 500;
		}
	};

	/**
	 * Maps user names combined with access keys to the cached users. This cache is synchronized on for all accesses.
	 */
	private static final Map<String, CachedUser> ACCESS_KEY_CACHE = new LinkedHashMap<String, CachedUser>(
			1000, 0.6f, true) {
		/** {@inheritDoc} */
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CachedUser> eldest) {
			// Same LRU bound of 500 entries as the session cache; keys combine username and access
			// key.
			return size() > 500;
		}
	};

	/**
	 * Set of session tokens which expire within one day from now. This avoids queries to the session index for every
	 * user access, while it is still is guaranteed that the expiration date is updated before the tokens become
	 * invalid.
	 */
	private final Set<String> sessionTokensMarkedForExpirationUpdate = new HashSet<>();

	/** index for user queries */
	private final UserIndex userIndex;

	/** index for session tokens */
	private final SessionIndex sessionIndex;

	/** index for access tokens */
	private final AccessKeyIndex accessKeyIndex;

	/** The URL prefix */
	private final String urlPrefix;

	/**
	 * Constructor.
	 *
	 * @param globalStorageSystem the global storage system
	 * @param urlPrefix           the prefix under which this SolmeRio instance is running. For example if it should
	 *                                access the URL {@code https://localhost/foo/solmerio?bar=1} then the URL
	 *                                prefix is {@code /foo}.
	 * @param tcpPort             the TCP port on which SolmeRio is reachable
	 * @throws StorageException if index cannot be opened
	 */
	public AuthenticationRequestHandler(SchemaAwareStorageSystem globalStorageSystem, String urlPrefix, int tcpPort)
			throws StorageException {
		this.urlPrefix = urlPrefix;
		this.userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);
		this.sessionIndex = globalStorageSystem.openGlobalIndex(SessionIndex.class, null);
		this.accessKeyIndex = globalStorageSystem.openGlobalIndex(AccessKeyIndex.class, null);
		// The port suffix keeps cookies of instances on different ports of one host apart.
		SessionCookieUtils.setSessionCookieSuffix("-" + tcpPort);
	}

	/**
	 * Tries to determine the current user from the given request and returns it, if possible. {@code null} is
	 * returned if no valid user credentials were present.
	 */
	public User authenticate(HttpServletRequest request) throws ServiceException {
		try {
			if (AUTHENTICATION_DISABLED) {
				// Every request runs as the stored user named admin, which is null if no such user
				// exists.
				return userIndex.getValue("admin");
			}

			// Header credentials take precedence; the session cookie is only consulted when they
			// are absent or do not match.
			User user = authenticateViaBasicAuth(request);
			if (user != null) {
				return user;
			}
			return authenticateViaSessionCookie(request);
		} catch (StorageException e) {
			throw new InternalServiceException("Failed to authenticate user due to storage problems: " + e.getMessage(),
					e);
		}
	}

	/** Tries to find a user via the {@code Authorization} request header (for use with the REST API). */
	private User authenticateViaBasicAuth(HttpServletRequest request) throws StorageException {
		// Browser page loads rely on the session cookie only.
		if (request.getPathInfo().endsWith(".html")) {
			// requests for .html pages are not authenticated via the Authorization header
			return null;
		}

		String authHeader = request.getHeader(HttpHeader.AUTHORIZATION.toString());
		Pair<String, String> credentials = SecurityUtils.getBasicAuthenticationCredentials(authHeader);
		if (credentials == null) {
			return null;
		}
		return authenticateViaAccessToken(credentials.getFirst(), credentials.getSecond());
	}

	/**
	 * Tries to authenticate a user via username and access token. Returns {@code null} if access token does not match.
	 */
	private User authenticateViaAccessToken(String username, String accessKey) throws StorageException {
		// Keying on the key as well means a changed key misses the cache and is checked against
		// the index again.
		String cacheKey = username + ":" + accessKey;
		synchronized (ACCESS_KEY_CACHE) {
			CachedUser cachedUser = ACCESS_KEY_CACHE.get(cacheKey);
			if (cachedUser != null && cachedUser.isValid()) {
				return cachedUser.access();
			}
		}

		String storedKey = accessKeyIndex.getValue(username);
		// A user without a stored key can never log in this way.
		if (storedKey == null || !storedKey.equals(accessKey)) {
			return null;
		}

		User user = userIndex.getValue(username);
		// A valid key for a deleted user is not cached and yields null.
		if (user != null) {
			synchronized (ACCESS_KEY_CACHE) {
				ACCESS_KEY_CACHE.put(cacheKey, new CachedUser(user));
			}
		}

		return user;
	}

	/** Clears the access token cache. */
	public static void clearAccessTokenCache() {
		synchronized (ACCESS_KEY_CACHE) {
			ACCESS_KEY_CACHE.clear();
		}
	}

	/** Clears the session token cache. */
	public static void clearSessionTokenCache() {
		synchronized (SESSION_CACHE) {
			SESSION_CACHE.clear();
		}
	}

	/** Removes all session tokens for the given user from the session cache */
	public static void invalidateSessionCacheForUser(String username) {
		synchronized (SESSION_CACHE) {
			// Entries are matched by username, so all sessions of that user are dropped at once.
			SESSION_CACHE.entrySet()
					.removeIf(entry -> entry.getValue().access().getUsername().equals(username));
		}
	}

	/** Tries to find a user via the session cookie (for use with the Web UI). */
	private User authenticateViaSessionCookie(HttpServletRequest request) throws StorageException {
		String sessionToken = SessionCookieUtils.getSessionCookieValue(request);
		if (sessionToken == null) {
			return null;
		}

		synchronized (SESSION_CACHE) {
			CachedUser cachedUser = SESSION_CACHE.get(sessionToken);
			if (cachedUser != null && cachedUser.isValid()) {
				return cachedUser.access();
			}
		}

		Long validUntil = sessionIndex.getValue(sessionToken);
		long now = DateUtils.getNow().getTime();
		// Tokens missing from the index or already past their expiry are rejected, even if the
		// cookie is still sent.
		if (validUntil == null || validUntil < now) {
			return null;
		}

		// The token format is username followed by a colon and random part, as built in
		// addSessionCookieHeader.
		String username = SecurityUtils.splitUsernameAndPassword(sessionToken).getFirst();
		User user = userIndex.getValue(username);
		if (user == null) {
			return null;
		}

		// Tokens expiring within a day are remembered so updateSessionExpiration can extend them
		// on a later request without querying the index each time.
		if (validUntil < now + DateUtils.daysToMilliseconds(1)) {
			synchronized (sessionTokensMarkedForExpirationUpdate) {
				sessionTokensMarkedForExpirationUpdate.add(sessionToken);
			}
		}

		synchronized (SESSION_CACHE) {
			SESSION_CACHE.put(sessionToken, new CachedUser(user));
		}

		return user;
	}

	/**
	 * Generates a new session cookie for the given user, inserts the cookie into the HTTP result and persist the cookie
	 * in the DB.
	 *
	 * @param stayLoggedIn if the user should be remembered after closing the browser
	 * @throws StorageException if storing the session cookie fails
	 */
	public static void addSessionCookieHeader(User user, HttpResult result, ISolmeRioServiceInfo serviceInfo,
			SessionIndex sessionIndex, boolean stayLoggedIn) throws StorageException {
		String token = user.getUsername() + ":" + SecurityUtils.getRandomString(32);
		ZonedDateTime expirationDate = null;
		// Without stayLoggedIn the cookie has no expiration date, so it is a browser session
		// cookie, while the stored token still expires after two days.
		long expires = DateUtils.getNow().getTime() + DEFAULT_EXPIRATION_TIME_MILLIS;
		if (stayLoggedIn) {
			// With stayLoggedIn the token lives 2 + 30 = 32 days.
			expires += DateUtils.daysToMilliseconds(STAY_LOGGED_IN_DAYS);
			// Seconds since epoch are interpreted as UTC, then converted to the system zone for
			// the cookie header.
			expirationDate = ZonedDateTime
					.of(LocalDateTime.ofEpochSecond(expires / 1000, 0, ZoneOffset.UTC), ZoneId.systemDefault());
		}

		sessionIndex.setValue(token, expires);

		SessionCookieUtils.setSessionCookieHeader(result, serviceInfo, token, expirationDate);
	}

	/**
	 * Notifies the client to forget its cookie.
	 * <p>
	 * Additionally, the server will delete the expired token from the database, to be sure nobody can still use it to
	 * login.
	 */
	public static void removeSessionCookie(HttpQuery query, HttpResult result, ISolmeRioServiceInfo serviceInfo,
			SessionIndex sessionIndex) throws StorageException {
		String token = query.getCookieValue(SessionCookieUtils.getSessionCookieName());
		if (token != null) {
			// The token is removed from the index and the cache, so it stops working immediately
			// rather than after the cache entry is evicted.
			sessionIndex.removeValue(token);

			synchronized (SESSION_CACHE) {
				SESSION_CACHE.remove(token);
			}
		}

		SessionCookieUtils.setSessionCookieRemovalHeader(result, serviceInfo);
	}

	/** Returns true iff the current request has a valid session cookie. */
	public static boolean hasValidSessionCookie(HttpQuery query, SessionIndex sessionIndex) throws StorageException {
		String token = query.getCookieValue(SessionCookieUtils.getSessionCookieName());
		if (token == null) {
			return false;
		}
		Long expirationTimestamp = sessionIndex.getValue(token);
		// Comparison is strict: a token expiring exactly now counts as invalid.
		return expirationTimestamp != null && expirationTimestamp > DateUtils.getNow().getTime();
	}

	/**
	 * Update the session expiration time for a given query if necessary.
	 *
	 * @throws StorageException if retrieving information from the database fails.
	 */
	public void updateSessionExpiration(HttpQuery query, HttpResult result) throws StorageException {
		String token = query.getCookieValue(SessionCookieUtils.getSessionCookieName());
		if (token == null) {
			// without a session cookie there is no expiration to update
			return;
		}

		boolean updateExpiration;
		synchronized (sessionTokensMarkedForExpirationUpdate) {
			// Each marked token is extended at most once; removal returns whether it was marked.
			updateExpiration = sessionTokensMarkedForExpirationUpdate.remove(token);

			// to avoid frequent clearing of this set we only do this,
			// if there are many entries in there
			if (sessionTokensMarkedForExpirationUpdate.size() > MAXIMAL_SESSION_TOKENS_FOR_EXPIRATION) {
				// Clearing drops pending marks, but a dropped token is marked again on its next
				// cache miss before it expires.
				sessionTokensMarkedForExpirationUpdate.clear();
			}
		}

		if (updateExpiration) {
			// The extension is counted from now, so a renewed session lasts two more days.
			long newExpirationTime = DateUtils.getNow().getTime() + DEFAULT_EXTENSION_TIME_MILLIS;
			sessionIndex.setValue(token, newExpirationTime);
			// A null expiration date issues a browser session cookie, even for tokens created with
			// stayLoggedIn.
			SessionCookieUtils.setSessionCookieHeader(result, urlPrefix, token, null);
		}
	}

}
