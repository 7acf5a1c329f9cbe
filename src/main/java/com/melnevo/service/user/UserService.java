package com.melnevo.service.user;

import com.melnevo.core.mail.MailTemplateUtils;
import com.melnevo.core.options.BaseUrlOption;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
import org.solmerio.engine.service.authentication.SecurityUtils;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for retrieving user information. */
@ASolmeRioService(id = "users/", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for retrieving user information.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<User>|User", description = "If no target is given, returns a list of all users. "
				+ "If the target is '" + UserService.CURRENT_USER_TARGET + "', the current user is returned. "
				+ "If a specific user name is given, returns the user object for that name. "
				+ "If no user of that name is found, null is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'", description = "Creates a new user or overwrites an existing one. The query body must be a serialized user object."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "The string 'success'", description = "Deletes the user given after the slash.") })
@ASolmeRioServiceParameterDoc(name = UserService.ACTION_PARAMETER, description = "User creation action. This parameter must contain any value of the enum <code>"
		+ "UserCreationAction" + "<code>, i.e " + "SINGLE" + " or " + "BATCH"
		+ ". The value is case insensitive. If the value is not set or any invalid value "
		+ "is given it will take " + "SINGLE" + " as default value.", methods = EHttpMethod.PUT)
public class UserService extends SolmeRioServiceBase {

	/** The target to query for the current user. */
	protected static final String CURRENT_USER_TARGET = ":current";

	/** Creating single or bulks users, The name of the parameter that will be used. */
	protected static final String ACTION_PARAMETER = "action";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		UserIndex index = openGlobalIndex(UserIndex.class, null);
		switch (query.getMethod()) {
		case GET:
			return processGetRequest(query, index);
		case PUT:
			return processPutRequest(query, index);
		case DELETE:
			return processDeleteRequest(query, index);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Processes a DELETE request. */
	private HttpResult processDeleteRequest(HttpQuery query, UserIndex userIndex)
			throws ServiceException, StorageException {
		getPermissions().checkAdminUsers();

		StringBuilder userDeletionStatus = new StringBuilder();
		// Escaped commas let a user name contain a comma, so "a\,b,c" yields the two names "a,b"
		// and "c". Each name is handled on its own, so one failure does not stop the rest.
		for (String username : StringUtils.splitWithEscapeCharacter(query.getTarget(), ",")) {
			// An admin cannot delete their own account. This is reported in the status text rather
			// than thrown.
			if (getUser().getUsername().equals(username)) {
				userDeletionStatus.append(username + ": May not delete own user! \n");
				continue;
			}

			User user = userIndex.getValue(username);

			if (user == null) {
				userDeletionStatus.append(username + ": User does not exist!\n");
				continue;
			}

			// Group memberships, sessions and access keys are removed before the user entry
			// itself. This way no token or key outlives its user.
			UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
			// Remove the user from all groups
			UserGroupUtils.removeFromAllGroups(user, groupIndex, getLogger());

			// Remove all session tokens for the user
			openGlobalIndex(SessionIndex.class, null).removeTokensForUser(username);

			// Remove all access keys for the user
			openGlobalIndex(AccessKeyIndex.class, null).removeValue(username);

			// Remove user from index
			userIndex.removeValue(username);
		}

		return determineUsersOperationStatus(userDeletionStatus,
				"User deletion operation is ignored for following users");
	}

	/** Processes a PUT request. */
	private HttpResult processPutRequest(HttpQuery query, UserIndex index) throws StorageException, ServiceException {
		EUserCreationAction creationAction = getUserCreationAction(query);

		switch (creationAction) {
		case BATCH:
			return handleBulkUsersCreation(query, index);
		case SINGLE:
			return handleSingleUserCreation(query, index);
		default:
			return SUCCESS;
		}
	}

	private static EUserCreationAction getUserCreationAction(HttpQuery query) {
		// A missing or unknown action falls back to SINGLE, so a PUT without the parameter creates
		// one user.
		EUserCreationAction creationAction = EnumUtils.valueOfIgnoreCase(EUserCreationAction.class,
				query.getStringParameter(ACTION_PARAMETER));
		if (creationAction == null) {
			creationAction = EUserCreationAction.SINGLE;
		}
		return creationAction;
	}

	private static User[] getUsersFromReqest(HttpQuery query) throws InternalServiceException {
		try {
			return JsonUtils.deserializeFromJSON(query.getContent(), User[].class);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	private static User getUserFromReqest(HttpQuery query) throws InternalServiceException {
		try {
			return JsonUtils.deserializeFromJSON(query.getContent(), User.class);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

	private static String getPassword(HttpQuery query) throws InternalServiceException {
		try {
			// The same request body is read a second time as a map. The password comes from its
			// "newPassword" field and is null when that field is absent.
			Map<String, String> content = JsonUtils.deserializeFromJSON(query.getContent(), Map.class);
			return content.get("newPassword");
		} catch (Exception e) {
			throw new InternalServiceException(e);
		}
	}

	/** Handles the creation of a single user. */
	private HttpResult handleSingleUserCreation(HttpQuery query, UserIndex index) throws StorageException, ServiceException {
		User user = getUserFromReqest(query);
		String password = getPassword(query);

		getPermissions().checkUserEdit(getUser(), user);

		// This must run before the group update and the final write. It returns the stored user,
		// which is needed both to compute group differences and to keep the additional details.
		User existingUser = updatePassword(index, user, password);

		updateGroupMembershipsForUser(existingUser, user);

		updateGravatarHash(user);

		// Retain additional details from existing user and write to index
		if (existingUser != null) {
			// Additional details are always taken from the stored user, so a PUT cannot change
			// them.
			user.setAdditionalDetailsMap(existingUser.getAdditionalDetailsMap());
		}
		index.setValue(user);

		return SUCCESS;
	}

	/**
	 * Creates users when received batch of list. Each user is sent a welcome mail with a generated password.
	 * The users will be authenticated using hash of the password.
	 * </br>
	 * The users are only created if the username doesn't exist and the mail could be sent, additional values are updated.
	 * </br>
	 * User should have permissions of admin.
	 */
	private HttpResult handleBulkUsersCreation(HttpQuery query, UserIndex index) throws StorageException, ServiceException {
		getPermissions().checkAdminUsers();

		User[] users = getUsersFromReqest(query);
		// Aliases and group ids from the request are discarded, so a batch never grants group
		// membership.
		updateAdditionalValues(users);
		StringBuilder userCreationStatus = new StringBuilder();

		for (User user : users) {
			// Existing users are never overwritten in a batch; they are only reported.
			User existingUser = index.getValue(user.getUsername());
			if (existingUser != null) {
				userCreationStatus
						.append("User " + existingUser.getUsername() + " already exists." + StringUtils.LINE_SEPARATOR);
			} else {
				IUserAuthenticator authenticator = getUserAuthenticator("HashedStored");
				// Each new user gets a 10-character random password that is only sent by mail. It
				// is never returned in the response.
				String newPassword = SecurityUtils.getRandomString(10);
				setAuthenticatorToUser(user, authenticator, newPassword);
				// The user is stored only if the welcome mail was sent, so an account is never
				// left with a password nobody received.
				if (sendMailToUser(user, newPassword, userCreationStatus)) {
					index.setValue(user);
				}
			}
		}

		return determineUsersOperationStatus(userCreationStatus,
				"User creation operation is ignored for following users");
	}

	private static HttpResult determineUsersOperationStatus(StringBuilder userCreationStatus, String prefix) {
		// An empty status means every entry succeeded. Otherwise the status text is returned as
		// plain text, prefixed with the given heading.
		if (userCreationStatus.length() > 0) {
			return new HttpResult(EMimeType.PLAIN, prefix + ":\\n" + userCreationStatus.toString());
		}
		return SUCCESS;
	}

	private boolean sendMailToUser(User user, String newPassword, StringBuilder userCreationStatus) throws StorageException {
		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		String adminContact = AdminContactUrlOption.getAdministratorContactInformation(globalStorageSystem);

		String melnevoServerUrl = BaseUrlOption.getBaseUrl(globalStorageSystem);

		boolean sendWelcomeMailStatus = MailTemplateUtils.sendWelcomeMail(user, newPassword,
				globalStorageSystem, getLogger(), melnevoServerUrl, adminContact);

		if (!sendWelcomeMailStatus) {
			userCreationStatus.append(String.format("Could not send mail to user[Userid = %s, email = %s].\\n",
					user.getUsername(), user.getEmailAddress()));
		}
		return sendWelcomeMailStatus;
	}

	/** Resets the aliases and groups of the users to empty collections. */
	private static void updateAdditionalValues(User[] users) {
		for (User user : users) {
			user.setAliases(new ArrayList<>());
			user.setGroupIds(new HashSet<>());
		}
	}

	/** Set the authenticator for a user */
	private static void setAuthenticatorToUser(User user, IUserAuthenticator authenticator, String newPassword) {
		user.setAuthenticator(authenticator.generateNewAuthenticator(newPassword));
	}

	/** Update the group memberships of the given user. */
	private void updateGroupMembershipsForUser(User existingUser, User user) throws StorageException, ServiceException {
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class, null);
		Set<String> groupsToAdd = new HashSet<>(user.getGroupIds());
		Set<String> groupsToRemove = new HashSet<>();
		if (existingUser != null) {
			groupsToRemove = new HashSet<>(existingUser.getGroupIds());
			groupsToRemove.removeAll(groupsToAdd);
			groupsToAdd.removeAll(existingUser.getGroupIds());
		}
		if (groupsToAdd.isEmpty() && groupsToRemove.isEmpty()) {
			return;
		}
		// Admin rights are required only when membership actually changes. A self-edit that
		// resends the same group ids passes without them.
		getPermissions().checkAdminUsers();
		for (String groupId : groupsToAdd) {
			UserGroup group = userGroupIndex.getValue(groupId);
			if (group != null) {
				group.addUser(user);
				userGroupIndex.put(group);
			} else {
				getLogger().error("Ignored non-existent group " + groupId
						+ " during updating group memberships for user " + user);
			}
		}
		for (String groupId : groupsToRemove) {
			UserGroup group = userGroupIndex.getValue(groupId);
			// Each id here was in the stored user's groups but not in the request. As in the add
			// loop, a missing group is skipped. An admin cannot drop themselves from
			// an ADMIN role group; the exception is thrown after earlier groups in this loop and
			// all groups in the add loop are already written.
			if (group == null) {
				getLogger().error("Ignored non-existent group " + groupId
						+ " during updating group memberships for user " + user);
				continue;
			}
			if (group.getRole() == ERole.ADMIN && user.getUsername().equals(getUser().getUsername())) {
				throw new InternalServiceException("Admin may not remove admin status for himself!");
			}
			group.removeUser(user);
			userGroupIndex.put(group);
		}
	}

	/** Updates the Gravatar hash of the user. */
	private static void updateGravatarHash(User user) {
		String emailAddress = user.getEmailAddress().trim().toLowerCase();
		String hash = Digester.createMD5Digest(emailAddress);
		user.setGravatarHash(hash.toLowerCase());
	}

	/** Updates the authenticator of a user based on the given password. */
	private User updatePassword(UserIndex index, User user, String newPassword)
			throws ServiceException, StorageException {
		User existingUser = index.getValue(user.getUsername());

		String authenticatorName = user.getAuthenticator();
		// An empty authenticator in the request keeps the stored one, or leaves it empty for a new
		// user. This path needs no admin rights.
		if (StringUtils.isEmpty(authenticatorName)) {
			if (existingUser != null) {
				user.setAuthenticator(existingUser.getAuthenticator());
			}
			return existingUser;
		}

		getPermissions().checkAdminUsers();
		String oldAuthenticator = null;
		if (existingUser != null) {
			oldAuthenticator = AuthenticationManager.getAuthenticatorName(existingUser.getAuthenticator());
		}
		IUserAuthenticator authenticator = getUserAuthenticator(authenticatorName);
		updateAuthenticator(user, newPassword, existingUser, authenticatorName, oldAuthenticator, authenticator);

		return existingUser;
	}

	/**
	 * Update the authenticator of the user.
	 * The authenticator will be updated according to the following rules:
	 * </br>
	 * If the new password is not empty and the authenticator can change passwords, the previous authenticator will be replaced by a new one, generated from the new password.
	 * If the new authenticator is not the same as the old one and the authenticator can not change passwords, the new authenticator will replace the old one.
	 * Otherwise: The old authenticator will remain unchanged.
	 */
	private static void updateAuthenticator(User user, String newPassword, User existingUser,
			String newAuthenticatorString, String oldAuthenticatorString, IUserAuthenticator authenticator) {
		// A non-empty password on an authenticator that can change passwords always produces a
		// fresh authenticator. A new name on one that cannot change passwords is stored as given.
		// Otherwise the stored value is kept, or the request value stays for a new user.
		if (!StringUtils.isEmpty(newPassword) && authenticator.canChangePassword()) {
			setAuthenticatorToUser(user, authenticator, newPassword);
		} else if (!newAuthenticatorString.equals(oldAuthenticatorString) && !authenticator.canChangePassword()) {
			user.setAuthenticator(newAuthenticatorString);
		} else if (existingUser != null) {
			user.setAuthenticator(existingUser.getAuthenticator());
		}
	}

	/**
	 * Returns the corresponding {@link IUserAuthenticator} or <code>null</code> when the name is not registered.
	 */
	private static IUserAuthenticator getUserAuthenticator(String authenticatorName) {
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
		// A name of the form "name:data" is looked up first as a whole and then by its name part
		// alone.
		if (authenticator == null && authenticatorName.contains(":")) {
			authenticator = authManager
					.getAuthenticator(AuthenticationManager.getAuthenticatorName(authenticatorName));
		}
		return authenticator;
	}

	/**
	 * Processes a GET request.
	 */
	private HttpResult processGetRequest(HttpQuery query, UserIndex index)
			throws StorageException, ServiceException {
		String userName = query.getTarget();
		// An empty target lists all users and needs admin rights. Single-user lookups do not.
		if (userName.isEmpty()) {
			getPermissions().checkAdminUsers();
			return serializeObjectToHttp(getUserList(index), query);
		}
		if (userName.equals(CURRENT_USER_TARGET)) {
			return serializeObjectToHttp(sanitizeUser(getUser()), query);
		}
		// An unknown user name gives a null result, not an error.
		return serializeObjectToHttp(sanitizeUser(index.getValue(userName)), query);
	}

	/** Returns a list of all users. */
	private List<User> getUserList(UserIndex index) throws StorageException {
		PairList<String, User> entries = index.getAllEntries();
		List<User> users = new ArrayList<>();
		for (int i = 0; i < entries.size(); ++i) {
			users.add(sanitizeUser(entries.getSecond(i)));
		}
		return users;
	}

	/** Sanitizes the given user for output. */
	private User sanitizeUser(User user) throws StorageException {
		if (user == null) {
			return null;
		}

		// The authenticator is always sanitized before output, for both single users and lists.
		preventAuthLeakage(user);

		// Users without admin rights see group ids only on their own record.
		if (!getPermissions().hasAdminUsersPermission() && !user.getUsername().equals(getUser().getUsername())) {
			user.setGroupIds(null);
		}
		return user;
	}

	/** Prevents leakage of password info. */
	public static void preventAuthLeakage(User user) {
		user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
	}

	/** Prevents leakage of email. */
	public static void preventEmailLeakage(User user) {
		user.setEmailAdress("");
	}

	/**
	 * This enumeration provides the different actions for creating users.
	 */
	private static enum EUserCreationAction {
		/** Creating single user action. */
		SINGLE,
		/** Creating multiple users action. */
		BATCH;
	}
}
