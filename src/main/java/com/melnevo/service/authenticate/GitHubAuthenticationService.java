/*
 * Completes a GitHub OAuth sign-in. It exchanges the code GitHub sends back for an access token,
 * finds or creates the matching user, and answers with a redirect that carries a new session
 * cookie. The configured GitHub application is loaded first, because both the token request and
 * the create-on-first-login flag come from it. Only a returned user whose authenticator begins
 * with "GitHubOAuth" is signed in; otherwise the response is a redirect to /login.html. The state
 * parameter picks the landing page only if isServerRelativeTarget approves it.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The endpoint GitHub redirects to after an OAuth attempt. Handles automatic
 * user creation and redirects to the URL passed in via the {@code state}
 * parameter or /dashboard.html if it is empty.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "github-oauth", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Handles the redirection of the GitHub OAuth authentication.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Redirect to state target", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = GitHubAuthenticationService.CODE_PARAMETER_NAME, description = "The authentication code from GitHub."),
		@ASolmeRioServiceParameterDoc(name = GitHubAuthenticationService.STATE_PARAMETER_NAME, description = "The state that was passed to GitHub.") })
public class GitHubAuthenticationService extends SolmeRioServiceBase {

	/** Name of the code parameter */
	public static final String CODE_PARAMETER_NAME = "code";

	/** Name of the state parameter */
	public static final String STATE_PARAMETER_NAME = "state";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET is accepted and code is mandatory; state is optional and may be null, which
		// redirectToTarget treats like an empty value.
		query.checkMethod(EHttpMethod.GET);
		query.requireParameter(CODE_PARAMETER_NAME);

		String code = query.getStringParameter(CODE_PARAMETER_NAME);
		String state = query.getStringParameter(STATE_PARAMETER_NAME);

		GitHubApplicationDescription applicationDescription = openApplicationDescription();
		// A failed token exchange ends the request as a 401 before any user lookup happens.
		String accessToken = requestAccessToken(code, applicationDescription);

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		try {
			// The configured application's createUserOnFirstLogin flag decides whether an unknown
			// GitHub user gets a new account.
			Optional<User> authenticatedUser = GitHubUtils.getOrCreateAuthenticatedUser(accessToken,
					applicationDescription.createUserOnFirstLogin, userIndex);

			// An account whose authenticator does not start with "GitHubOAuth" gets no session
			// here, even when the lookup returns it.
			if (!authenticatedUser.isPresent() || !authenticatedUser.get().getAuthenticator()
					.startsWith("GitHubOAuth")) {
				// fail and redirect to the sign in page. We do not give a failure reason.
				return HttpResult.createRedirect("/login.html", getServiceInfo());
			}

			return redirectToTarget(authenticatedUser.get(), state);
		} catch (AuthenticationToolServiceException e) {
			throw new InternalServiceException("Communication with GitHub failed", e);
		}
	}

	private static String requestAccessToken(String authenticationCode,
			GitHubApplicationDescription applicationDescription) throws ServiceException {
		try {
			return GitHubUtils.requestAccessToken(authenticationCode, applicationDescription);
		} catch (ServiceCallException e) {
			// A ServiceCallException from the token request is reported as HTTP 401, with the
			// original exception kept as the cause.
			throw new ServiceException("Failed to get access token from GitHub", e, 401);
		}
	}

	private HttpResult redirectToTarget(User authenticatedUser, String stateParameter) throws StorageException {
		String redirectionTarget = stateParameter;
		// Example: state "projects.html?tab=2" redirects to "/projects.html?tab=2", while a null,
		// empty, "/x" or "\x" state falls back to "/dashboard.html".
		if (StringUtils.isEmpty(redirectionTarget) || !isServerRelativeTarget(redirectionTarget)) {
			redirectionTarget = "dashboard.html";
		}

		// The leading "/" is added here, which is why targets that already start with a slash are
		// refused.
		HttpResult result = HttpResult.createRedirect("/" + redirectionTarget, getServiceInfo());
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class, null);

		// The session cookie is attached to the redirect response itself, so the browser already
		// holds the session when it requests the target.
		AuthenticationRequestHandler.addSessionCookieHeader(authenticatedUser, result, getServiceInfo(), sessionIndex,
				true);
		return result;
	}

	/**
	 * Returns whether the given target, prefixed with "/", stays a path on this
	 * server (i.e. does not form a network-path reference to another host).
	 */
	private static boolean isServerRelativeTarget(String target) {
		// With the "/" that redirectToTarget prepends, "/host/page" would become "//host/page",
		// which browsers read as a reference to another host. A leading backslash is refused too,
		// because browsers commonly treat it like a slash.
		if (target.startsWith("/") || target.startsWith("\\")) {
			return false;
		}
		for (int i = 0; i < target.length(); i++) {
			// Any ISO control character anywhere in the target, such as a tab or line feed,
			// rejects it.
			if (Character.isISOControl(target.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private GitHubApplicationDescription openApplicationDescription() throws StorageException, ServiceException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		GitHubApplicationDescription applicationDescription = GitHubUtils.loadConfiguredApplication(optionIndex);

		if (applicationDescription == null) {
			// Missing GitHub configuration is reported as HTTP 500 rather than as a bad request.
			throw new ServiceException("No GitHub application is configured.", 500);
		}

		return applicationDescription;
	}
}
