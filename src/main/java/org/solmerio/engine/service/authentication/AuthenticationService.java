package org.solmerio.engine.service.authentication;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Main service providing info on available authenticators and allowing PUT and
 * GET requests on user auth data.
 * <p>
 * GET
 * <ul>
 * <li>with parameter all: gets a list of all available authenticators and their
 * capabilities</li>
 * <li>without parameters: gets whether the current user may change his
 * password</li>
 * </ul>
 * PUT
 * <ul>
 * <li>requires new password and old password in payload and tries to change
 * password for user. Returns error or success</li>
 * </ul>
 */
@ASolmeRioServiceType(ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for retrieving authenticator information and changing a users password.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, Boolean>", description = "Returns a map: { mapping: { AUTHENTICATORNAME: true/false, .. }, active: * AUTHENTICATORNAME } for the current user or all available ones if the parameter all is used."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "String 'success' or 'failure'", description = "Used to change a users password. Requires an object of the form { username: <USERNAME>, newPassword: <NEWPASSWORD>, oldPassword: <OLDPASSWORD>} to be passed via JSON") })
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = AuthenticationService.ALL_PARAMETER, description = "If this is true, the authenticator map for all users is returned.")
public class AuthenticationService extends SolmeRioServiceBase {

	/** Name of the Parameter for getting all authenticators. */
	public static final String ALL_PARAMETER = "all";

	/** Manager for authenticators. */
	private AuthenticationManager authManager = AuthenticationManager.getInstance();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both indexes are opened for every request regardless of method.
		UserIndex index = openGlobalIndex(UserIndex.class, null);
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());

		switch (query.getMethod()) {
		case GET:
			return processGetRequest(query, index, optionIndex);

		case PUT:
			return processPutRequest(query, index, optionIndex);

		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Process the GET request. */
	private HttpResult processGetRequest(HttpQuery query, UserIndex index, ServerOptionIndex optionIndex)
			throws StorageException, ServiceException {
		String userName = query.getTarget();
		User user = index.getValue(userName);

		if (query.getBooleanParameter(ALL_PARAMETER)) {
			// Listing all authenticators requires the permission to administer users.
			getPermissions().checkAdminUsers();
			AuthenticatorMappingReply reply = createAuthentictorDisplayMap(optionIndex, user);
			return serializeObjectToHttp(reply, query);
		}

		// Without the all flag, only the logged-in user may query their own entry.
		if (user == null || !userName.equals(getUser().getUsername())) {
			throw new InternalServiceException("Illegal Parameters/Access Denied!");
		}

		String authName = AuthenticationManager.getAuthenticatorName(user.getAuthenticator());
		// Throws if the user's authenticator is not registered, since getAuthenticator then
		// returns null.
		return serializeObjectToHttp(authManager.getAuthenticator(authName).canChangePassword(), query);
	}

	/**
	 * Create the reply value for getting a list and mapping for all
	 * authenticators.
	 */
	private AuthenticatorMappingReply createAuthentictorDisplayMap(ServerOptionIndex optionIndex, User user)
			throws StorageException {

		AuthenticatorMappingReply reply = new AuthenticatorMappingReply();
		for (String authenticatorString : authManager.getAuthenticatorNames(optionIndex)) {
			String authenticatorName = AuthenticationManager.getAuthenticatorName(authenticatorString);
			// Names from getAllNames may carry a parameter part; only the part before the colon
			// selects the authenticator.
			boolean canChangePassword = authManager.getAuthenticator(authenticatorName)
					.canChangePassword();

			reply.mapping.put(authenticatorString, canChangePassword);
		}

		if (user == null) {
			// No user given, so the default authenticator is reported:
			reply.active = "HashedStored";
		} else {
			// Retrieve the active authenticator from the user object:
			String authenticator = user.getAuthenticator();
			String authenticatorName = AuthenticationManager.getAuthenticatorName(authenticator);
			reply.active = authManager.getAuthenticator(authenticatorName).getDisplayName(authenticator);
		}

		return reply;
	}

	/** Process the PUT request. */
	private HttpResult processPutRequest(HttpQuery query, UserIndex index, ServerOptionIndex optionIndex)
			throws ServiceException, StorageException {
		User user = null;
		PasswordChangeRequest changeRequest = null;

		// finds the necessary user of the reply
		try {
			changeRequest = JsonUtils.deserializeFromJSON(query.getContent(),
					PasswordChangeRequest.class);

			// The old password must authenticate the named user before anything is changed; a
			// failed check returns FAILURE, not an error.
			user = authManager.authenticate(changeRequest.username, changeRequest.oldPassword, index, optionIndex);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}

		if (user == null) {
			return FAILURE;
		}

		// Checked only after authentication, so a wrong old password yields FAILURE even when the
		// new one is empty.
		if (StringUtils.isEmpty(changeRequest.newPassword)) {
			throw new InternalServiceException("Cannot set empty password!");
		}

		// The authenticated user may still not be the caller, so edit permission is checked
		// separately.
		getPermissions().checkUserEdit(getUser(), user);

		// Reloaded from the index so the stored authenticator string is modified and written back.
		user = index.getValue(user.getUsername());

		String authenticatorName = AuthenticationManager.getAuthenticatorName(user.getAuthenticator());
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
		// Authenticators that cannot change passwords leave the user untouched and report FAILURE.
		if (authenticator.canChangePassword()) {
			// changes the password of the given user, if it is allowed
			user.setAuthenticator(authenticator.generateNewAuthenticator(changeRequest.newPassword));
			index.setValue(user);
			return SUCCESS;
		}
		return FAILURE;
	}

	/** Password change request object for json parse. */
	private static class PasswordChangeRequest {
		/** User name */
		public String username;

		/** Old password */
		public String oldPassword;

		/** New password */
		public String newPassword;
	}

	/** Authenticator mapping reply object for json serialization. */
	private static class AuthenticatorMappingReply {
		/** Mapping which authenticators exist. */
		public Map<String, Boolean> mapping = new HashMap<>();

		/** Contains the currently selected authenticator. */
		public String active = null;
	}

}
