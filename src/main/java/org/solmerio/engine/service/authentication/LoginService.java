package org.solmerio.engine.service.authentication;

import javax.servlet.http.HttpServletResponse;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Logs a user in with a POST to login/. The content is either JSON
 * ({"username": ..., "password": ..., "stayLoggedIn": ...}) or the plain
 * password with the user name in the URL (login/&lt;username&gt;) and the
 * optional parameter "stayLoggedIn". The password is never taken from URL or
 * form parameters, as these are written to the service log. On success a
 * session cookie is set.
 */
@ASolmeRioAnonymousService
public class LoginService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);
		LoginRequest request = parseRequest(query);
		// Only the user name must be non-empty; an empty password passes here and is left to the
		// authenticator.
		if (StringUtils.isEmpty(request.username) || request.password == null) {
			throw new BadRequestException("Username and password are required.");
		}

		User user = AuthenticationManager.getInstance().authenticate(request.username, request.password,
				openGlobalIndex(UserIndex.class, null), openGlobalIndex(ServerOptionIndex.class, null));
		// Unknown users, wrong passwords and authenticators that disallow login all get the same
		// 401 message, so the response does not tell them apart.
		if (user == null || !AuthenticationManager.getInstance()
				.authenticatorAllowsLogin(AuthenticationManager.getAuthenticatorName(user.getAuthenticator()))) {
			throw new ServiceException("Invalid username or password.", HttpServletResponse.SC_UNAUTHORIZED);
		}

		// A fresh result rather than the shared SUCCESS instance, since the session cookie header
		// is added to it.
		HttpResult result = createTextResult("success");
		AuthenticationRequestHandler.addSessionCookieHeader(user, result, getServiceInfo(),
				openGlobalIndex(SessionIndex.class, null), request.stayLoggedIn);
		return result;
	}

	/** Reads the login data from the query. */
	private static LoginRequest parseRequest(HttpQuery query) throws BadRequestException {
		if (query.getContent() == null) {
			throw new BadRequestException("Missing login data.");
		}
		if (query.getContentType() == EMimeType.JSON) {
			try {
				// A username or password missing from the JSON arrives as null and is rejected in
				// process.
				return JsonUtils.deserializeFromJSON(query.getContent(), LoginRequest.class);
			} catch (SolmeRioException e) {
				throw new BadRequestException("Invalid login data: " + e.getMessage(), e);
			}
		}
		LoginRequest request = new LoginRequest();
		// The user name is the target without its leading slash, e.g. "/alice" gives "alice".
		request.username = StringUtils.stripPrefix(query.getTarget(), "/");
		// One trailing newline is dropped, e.g. "secret\n" becomes "secret", so passwords piped in
		// by command-line clients still match.
		request.password = StringUtils.stripSuffix(query.getContent(), "\n");
		request.stayLoggedIn = query.getBooleanParameter("stayLoggedIn");
		return request;
	}

	/** The login data (read from JSON). */
	private static class LoginRequest {

		/** The user name. */
		private String username;

		/** The password. */
		private String password;

		/** Whether the session should outlast the browser session. */
		private boolean stayLoggedIn;
	}
}
