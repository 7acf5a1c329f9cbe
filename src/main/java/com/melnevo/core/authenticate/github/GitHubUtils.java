package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.Team;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.OrganizationService;
import org.eclipse.egit.github.core.service.TeamService;
import org.eclipse.egit.github.core.service.UserService;

/** Util methods to work with the GitHub API and the information extracted from it. */
public class GitHubUtils {

	/** The url parameter name of {@link #ACCESS_TOKEN_API_URL} that represents the access token. */
	private static final String ACCESS_TOKEN_KEY = "access_token";

	/** URL separator */
	private static final String URL_SEPARATOR = "/";

	/** url parts to identify a repository URL */
	private static final int REPOSITORY_URL_PATH_PARTS = 5;

	/** The API for getting one time temporary Access Tokens to request user data from GitHub. */
	private static final String ACCESS_TOKEN_API_URL = "https://github.com/login/oauth/access_token";

	/**
	 * The class of which the instance is given to the GitHub API in {@link GitHubUtils#requestAccessToken}, that only
	 * cleanly serializes to a format that will be accepted by {@link #ACCESS_TOKEN_API_URL}
	 */
	private static final class AccessTokenRequestContent {

		/**
		 * The code received by this application from the (first) OAuth API, to request the GitHub API for the access
		 * token.
		 */
		private String code;

		/**
		 * Field names use snake case because the JSON serializer emits them verbatim as the
		 * request keys the token endpoint expects.
		 */
		private String client_id;
		private String client_secret;

		public AccessTokenRequestContent(String code, String clientId, String clientSecret) {
			this.code = code;
			this.client_id = clientId;
			this.client_secret = clientSecret;
		}
	}

	/**
	 * Returns a {@code Pair} representing the username and repository from given {@code url} by splitting the url at
	 * the URL separator {@link #URL_SEPARATOR}.
	 * 
	 * @return An empty {@code Optional} if the {@code url} couldn't be split or the {@code Pair} representing of
	 *         username and repository
	 */
	public static Optional<Pair<String, String>> getUserAndRepositoryNameFromUrl(String url) {
		String[] urlParts = url.split(URL_SEPARATOR);

		// Any extra path segment or trailing slash changes the count, so such URLs are rejected
		// rather than guessed at.
		if (urlParts.length != REPOSITORY_URL_PATH_PARTS) {
			return Optional.empty();
		}
		String userName = urlParts[urlParts.length - 2];
		String repositoryName = urlParts[urlParts.length - 1];
		return Optional.of(new Pair<>(userName, repositoryName));
	}

	/** Creates a new GitHub client with the credentials from {@code organization}. */
	public static GitHubClient createOrganizationClient(NamedServer<GitHubOrganizationDescription> organization) {
		return createClient(organization.getDescription().username, organization.getDescription().password);
	}

	/** Creates a new GitHub client with the given {@code username} and {@code password}. */
	public static GitHubClient createClient(String username, String password) {
		GitHubClient gitHubClient = new GitHubClient();
		// Credentials are set only when both are present; otherwise the client stays anonymous.
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			gitHubClient.setCredentials(username, password);
		}
		return gitHubClient;
	}

	/**
	 * Create a new GitHub client from a OAuth 2 token.
	 */
	public static GitHubClient createOAuthClient(String accessToken) {
		GitHubClient gitHubClient = new GitHubClient();
		gitHubClient.setOAuth2Token(accessToken);
		return gitHubClient;
	}

	/**
	 * Get the authenticated user from GitHub using a OAuth connection.
	 */
	public static Optional<User> getOrCreateAuthenticatedUser(String accessToken, boolean createIfNotExisting,
			UserIndex userIndex) throws AuthenticationToolServiceException, StorageException {
		UserService service = new UserService(createOAuthClient(accessToken));

		try {
			org.eclipse.egit.github.core.User gitHubUser = service.getUser();
			if (gitHubUser == null) {
				return Optional.empty();
			}
			// The GitHub login is used directly as the local username, so logins and local users
			// must not collide.
			User melnevoUser = userIndex.getValue(gitHubUser.getLogin());
			// A missing user is left absent when creation is disabled, giving an empty result.
			if (melnevoUser == null && createIfNotExisting) {
				// create user
				melnevoUser = convertGitHubUser(gitHubUser, null);
				userIndex.setValue(melnevoUser);
			}

			return Optional.ofNullable(melnevoUser);
		} catch (IOException e) {
			throw new AuthenticationToolServiceException("Failed to get authenticated user from GitHub", e);
		}

	}

	/** Updates or imports a user from {@code organization}. */
	public static Optional<User> updateOrImportUser(String userName,
			NamedServer<GitHubOrganizationDescription> organization, UserIndex userIndex)
					throws AuthenticationToolServiceException, StorageException {
		User user = findUser(userName, organization);
		if (user == null) {
			return Optional.empty();
		}

		User existingUser = userIndex.getValue(user.getUsername());
		// GitHub data wins for name and mail, but gravatar hash, group memberships and extra
		// details are carried over so a refresh does not drop local state.
		if (existingUser != null) {
			user.setGravatarHash(existingUser.getGravatarHash());
			user.setGroupIds(existingUser.getGroupIds());

			HashMap<String, String> details = existingUser.getAdditionalDetailsMap();
			// Existing details are merged over the new map, so on a key clash the stored value is
			// kept.
			user.getAdditionalDetailsMap().putAll(details);
		}
		userIndex.setValue(user);
		return Optional.of(user);
	}

	/**
	 * Returns a new {@code User} with given {@code username} from {@code organization} or null if the user is not a
	 * member of it.
	 */
	private static User findUser(String username, NamedServer<GitHubOrganizationDescription> organization)
			throws AuthenticationToolServiceException {
		GitHubClient client = createOrganizationClient(organization);
		OrganizationService organizationService = new OrganizationService(client);

		try {
			// Membership is checked first so users outside the organization are never fetched or
			// stored.
			if (!organizationService.isMember(organization.getDescription().organizationName, username)) {
				// exit early if not a member of this organization
				return null;
			}
			UserService userService = new UserService(client);
			org.eclipse.egit.github.core.User user = userService.getUser(username);

			return convertGitHubUser(user, organization.getName());
		} catch (IOException e) {
			throw new AuthenticationToolServiceException("Fetching user failed!", e);
		}
	}

	/** Converts {@code gitHubUser} into a MelnevoUser */
	private static User convertGitHubUser(org.eclipse.egit.github.core.User gitHubUser, String organizationName) {
		Pair<String, String> fullName = parseFullName(gitHubUser.getName());

		String authenticator = "GitHubOAuth";
		// Organization users get an authenticator tied to the organization name, matching the
		// server they were imported from.
		if (!StringUtils.isEmpty(organizationName)) {
			authenticator = AuthenticationToolUtils.buildAuthenticator(authenticator, organizationName);
		}
		User melnevoUser = new User(gitHubUser.getLogin(), fullName.getFirst(), fullName.getSecond(),
				StringUtils.emptyIfNull(gitHubUser.getEmail()), authenticator);
		String gravatarId = gitHubUser.getGravatarId();
		if (!StringUtils.isEmpty(gravatarId)) {
			melnevoUser.setUsesGravatar(true);
			melnevoUser.setGravatarHash(gravatarId);
		}
		return melnevoUser;
	}

	/** Finds the group of type {@link EAuthenticationTool#GITHUB} with given {@code teamName} */
	public static UserGroup findTeam(String teamName, NamedServer<GitHubOrganizationDescription> organization)
			throws AuthenticationToolServiceException {
		Optional<Team> team = getTeam(teamName, organization);

		if (!team.isPresent()) {
			throw new AuthenticationToolServiceException("Group " + teamName + " was not found!");
		}

		String fetchedTeamName = team.get().getName();
		// Imported teams always get the developer role; the fetched name is used so the group
		// matches GitHub's spelling.
		return new UserGroup(ERole.DEVELOPER, fetchedTeamName, EAuthenticationTool.GITHUB, fetchedTeamName,
				organization.getName());
	}

	/**
	 * Gets users from specified group
	 */
	public static List<String> getUserNamesFromGroup(NamedServer<GitHubOrganizationDescription> organization,
			UserGroup group) throws AuthenticationToolServiceException {
		Optional<Team> optionalTeam = getTeam(group.getName(), organization);
		if (!optionalTeam.isPresent()) {
			// An unknown team yields no members instead of an error, unlike findTeam which throws.
			return CollectionUtils.emptyList();
		}

		GitHubClient client = createOrganizationClient(organization);
		TeamService teamService = new TeamService(client);
		try {
			List<org.eclipse.egit.github.core.User> users = teamService.getMembers(optionalTeam.get().getId());
			return CollectionUtils.map(users, user -> user.getLogin());
		} catch (IOException e) {
			throw new AuthenticationToolServiceException(
					"Fetching users from group '" + group.getName() + "' failed!", e);
		}
	}

	/**
	 * @param teamName
	 *            The name of the team.
	 * 
	 * @return An empty {@code Optional} or the {@link Team}
	 */
	private static Optional<Team> getTeam(String teamName, NamedServer<GitHubOrganizationDescription> server)
			throws AuthenticationToolServiceException {
		GitHubClient client = createOrganizationClient(server);
		TeamService teamService = new TeamService(client);

		try {
			// All teams of the organization are listed and compared by exact, case-sensitive name;
			// the first match wins.
			List<Team> teams = teamService.getTeams(server.getDescription().organizationName);

			for (Team team : teams) {
				if (team.getName().equals(teamName)) {
					return Optional.of(team);
				}
			}
			return Optional.empty();
		} catch (IOException e) {
			throw new AuthenticationToolServiceException("Fetching group failed!", e);
		}
	}

	/**
	 * Check if the given {@code teamName} already exists.
	 * 
	 * @param teamName
	 *            The name of the team.
	 * 
	 * @return true if the group already exists.
	 */
	public static boolean teamExists(NamedServer<GitHubOrganizationDescription> organization, String teamName)
			throws AuthenticationToolServiceException {
		return getTeam(teamName, organization).isPresent();
	}

	/**
	 * Parses a full name into first and last name. Currently, this is heavily under-specified and e.g. does not handle
	 * treat spaces like spaces after removing whitespace, etc. However, it should serve to provide sensible mappings.
	 * Return {@code Pair} of first and last Name.
	 */
	static Pair<String, String> parseFullName(String fullName) {
		if (StringUtils.isEmpty(fullName)) {
			return new Pair<>("", "");
		}
		// Trimming first keeps leading spaces from producing an empty first name.
		fullName = fullName.trim();
		// Splits at the first run of spaces only, so "Ada  B. Lovelace" gives "Ada" and "B.
		// Lovelace".
		String[] parts = fullName.split(" +", 2);
		if (parts.length == 1) {
			return new Pair<>(fullName, "");
		}
		return new Pair<>(parts[0], parts[1]);
	}

	/**
	 * Returns the configured GitHub organization server names.
	 */
	public static List<String> getOrganizationNames(ServerOptionIndex optionIndex) throws StorageException {
		return AuthenticationToolUtils.getServerNames(GitHubOrganizationDescription.OPTION_NAME, optionIndex);
	}

	/**
	 * Returns the configured GitHub application or null, if none is configured.
	 */
	public static GitHubApplicationDescription loadConfiguredApplication(ServerOptionIndex optionIndex)
			throws StorageException {
		ServerOptionRegistry serverRegistry = ServerOptionRegistry.getInstance();
		GitHubApplicationDescription applicationDescription = serverRegistry.getServerOption(
				GitHubApplicationDescription.OPTION_NAME, GitHubApplicationDescription.class, optionIndex);
		// A stored but incomplete application is treated the same as none, so callers only see
		// usable credentials.
		if (applicationDescription == null || !applicationDescription.isConfigured()) {
			return null;
		}
		return applicationDescription;
	}

	/** Requests a access token for the given code from GitHub. */
	public static String requestAccessToken(String authenticationCode,
			GitHubApplicationDescription applicationDescription) throws ServiceCallException {
		HttpEntity response = doPost(ACCESS_TOKEN_API_URL, new AccessTokenRequestContent(authenticationCode,
				applicationDescription.clientId, applicationDescription.clientSecret));
		try {
			// The body is read as form-encoded pairs, since that is the format parsed here even
			// though the request is sent as JSON.
			List<NameValuePair> parsedResponse = URLEncodedUtils.parse(response);
			for (NameValuePair pair : parsedResponse) {
				if (pair.getName().equals(ACCESS_TOKEN_KEY)) {
					return pair.getValue();
				}
			}
			// A reply without the token key, such as an error reply, ends up here rather than
			// returning null.
			throw new ServiceCallException("Service call response does not contain an access token");
		} catch (IOException e) {
			throw new ServiceCallException("Parsing service call response failed", e);
		}
	}

	/** Executes a POST request for the given URL using JSON serialized data. */
	public static HttpEntity doPost(String url, Object data) throws ServiceCallException {
		HttpPost postRequest = new HttpPost(url);
		String serializedData = JsonUtils.serializeToJSON(data);
		try {
			// The default encoding of StringEntity applies, so non-ASCII characters in the data
			// may be altered.
			StringEntity content = new StringEntity(serializedData);
			content.setContentType(EMimeType.JSON.getType());
			postRequest.setEntity(content);
			return executeRequest(postRequest);
		} catch (UnsupportedEncodingException e) {
			throw new ServiceCallException("Serializing request data failed", e);
		}
	}

	/**
	 * Executes the uri request and returns the result.
	 */
	private static HttpEntity executeRequest(HttpUriRequest request) throws ServiceCallException {
		// A new client is built for each request and never closed, and the returned entity stays
		// unconsumed until the caller reads it.
		HttpClient client = HttpClientBuilder.create().build();
		try {
			HttpResponse response = client.execute(request);
			return response.getEntity();
		} catch (IOException e) {
			throw new ServiceCallException("Http request failed", e);
		}
	}

}
