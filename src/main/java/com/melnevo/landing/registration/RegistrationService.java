package com.melnevo.landing.registration;

import com.melnevo.core.mail.MailTemplateUtils;
import com.melnevo.landing.mailchimp.MailChimpGrouping;
import com.melnevo.landing.mailchimp.MailChimpUtils;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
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
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to register new users.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "register", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service to register new users.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "The string 'success'", description = "Registeres a new user.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = RegistrationService.USERNAME_PARAMETER, methods = EHttpMethod.PUT, required = true, description = "The username to use for the newly registered user."),
		@ASolmeRioServiceParameterDoc(name = RegistrationService.EMAIL_PARAMETER, methods = EHttpMethod.PUT, required = true, description = "The email address to save as contact for the new user. This address will be subscribed to the newsletter if the user so chose."),
		@ASolmeRioServiceParameterDoc(name = RegistrationService.BLOG_PARAMETER, methods = EHttpMethod.PUT, required = false, description = "Set this if the user should be subscribed to the blog newsletter."),
		@ASolmeRioServiceParameterDoc(name = RegistrationService.NEWS_PARAMETER, methods = EHttpMethod.PUT, required = false, description = "Set this if the user should be subscribed to the news newsletter.") })
public class RegistrationService extends SolmeRioServiceBase {

	/** The name of the 'news' parameter */
	protected static final String NEWS_PARAMETER = "news";
	/** The name of the 'blog' parameter */
	protected static final String BLOG_PARAMETER = "blog";
	/** The name of the 'username' parameter */
	protected static final String USERNAME_PARAMETER = "username";
	/** The name of the 'email' parameter */
	protected static final String EMAIL_PARAMETER = "emailAddress";
	/** MailChimp ID of the newsletter list */
	private static final String MAILCHIMP_LIST_ID = "MAILCHIMP_LIST_ID_PLACEHOLDER";

	/** MailChimp ID of the newsletter grouping */
	private static final String LIST_ID = "MAILCHIMP_GROUPING_ID_PLACEHOLDER";
	/** The URL to the demo server */
	private static final String DEMO_SERVER_URL = "http://demo.vendor.example";
	/** The mail address to use if requiring support */
	private static final String SUPPORT_MAIL = "support@vendor.example";

	/** Characters used for generated passwords */
	private static final String PASSWORD_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/** Random source used for generated passwords */
	private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The enabled check runs before the method check, so with registration disabled every
		// request gets "not found", whatever its method.
		checkRegistrationEnabled(getGlobalStorageSystem());
		query.checkMethod(EHttpMethod.PUT);
		// The null argument is passed through unchanged to openGlobalIndex.
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		return registerUser(query, userIndex);
	}

	/**
	 * Checks whether the user registration is enabled, throwing an exception if
	 * it is not.
	 */
	public static void checkRegistrationEnabled(SchemaAwareStorageSystem globalStorageSystem)
			throws ServiceNotFoundException, StorageException {
		// Throwing "not found" rather than a permission error makes a disabled registration look
		// like a missing service.
		if (!getRegistrationOptions(globalStorageSystem).enabled) {
			throw new ServiceNotFoundException("User registration not enabled.");
		}
	}

	/**
	 * Retrieves the MailChimp API key from the Options, if present
	 */
	private static String getMailChimpAPIKey(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		// Returns the stored value as is, which may be an empty string when no key is set.
		return getRegistrationOptions(globalStorageSystem).mailChimpApiKey;
	}

	/**
	 * Retrieves the registration options from the server options.
	 */
	private static RegistrationOptions getRegistrationOptions(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		// The options are read from storage on every call, so a changed setting takes effect on
		// the next request.
		return ServerOptionRegistry.getInstance().getOption("server", RegistrationOptions.OPTION_NAME, null,
				RegistrationOptions.class, optionIndex);
	}

	/**
	 * Registers a new user on this system given by the username and email
	 * address saved in the PUT request of the user. If the email address or
	 * username is empty or the name was already used, an error message is
	 * returned.
	 */
	private HttpResult registerUser(HttpQuery query, UserIndex userIndex) throws StorageException, ServiceException {

		// Every value is typed as a String, but the JSON is not checked; a non-string value
		// surfaces only when it is used.
		Map<String, String> queryContent = getContentFromQuery(query);

		String emailAddress = queryContent.get(EMAIL_PARAMETER);
		// Validation failures are returned as a serialized message, not as an HTTP error, so
		// callers must tell them apart from SUCCESS.
		if (StringUtils.isEmpty(emailAddress)) {
			return serializeObjectToHttp("Email adress may not be empty", query);
		}

		String username = queryContent.get(USERNAME_PARAMETER);
		if (StringUtils.isEmpty(username)) {
			return serializeObjectToHttp("Username may not be empty", query);
		}

		// This check and the later setValue are not atomic, so two concurrent requests with the
		// same name can both pass.
		if (userIndex.getValue(username) != null) {
			return serializeObjectToHttp("A user with the username '" + username + "' already exists.", query);
		}

		User user = new User(username, "", "", emailAddress, "");
		// The plain password exists only here and in the welcome mail; only the generated
		// authenticator is kept on the user.
		String password = setRandomPassword(user);

		// The mail is sent before anything is stored, so a failed mail leaves no user and the
		// request can be retried. A mail that succeeds followed by a later failure leaves a mailed
		// user who was never created.
		if (!MailTemplateUtils.sendWelcomeMail(user, password, getGlobalStorageSystem(), getLogger(), DEMO_SERVER_URL,
				SUPPORT_MAIL)) {
			return serializeObjectToHttp(
					"A problem occurred when sending you your login information, please try again!", query);
		}

		// A MailChimp error aborts here, after the mail was sent but before the user is stored.
		subscribeToNewsletter(queryContent, emailAddress);
		finalizeUser(userIndex, user);
		return SUCCESS;
	}

	/**
	 * Creates a new user and adds it to all the default groups.
	 */
	public void finalizeUser(UserIndex userIndex, User user) throws StorageException {
		// Groups are assigned before the user is stored, so the stored user already carries its
		// group memberships.
		getLogger().info("Creating user " + user.getUsername());
		addToGroups(user);
		userIndex.setValue(user);
	}

	/** Sets a random password for the user and returns it. */
	public String setRandomPassword(User user) {
		IUserAuthenticator authenticator = AuthenticationManager.getInstance().getAuthenticator("HashedStored");
		// Ten characters from 62 symbols give 62^10, about 8.4e17 possible passwords.
		String password = generatePassword(10);
		user.setAuthenticator(authenticator.generateNewAuthenticator(password));
		return password;
	}

	/** Generates a random password of the given length. */
	private static String generatePassword(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// nextInt(62) returns 0..61, so every index is valid and every character is equally
			// likely.
			builder.append(PASSWORD_CHARACTERS.charAt(PASSWORD_RANDOM.nextInt(PASSWORD_CHARACTERS.length())));
		}
		return builder.toString();
	}

	/** Parses the JSON content of the query into a map. */
	public Map<String, String> getContentFromQuery(HttpQuery query) throws InternalServiceException {
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> content = JsonUtils.deserializeFromJSON(query.getContent(), Map.class);
			return content;
		} catch (SolmeRioException e) {
			// A body that is not JSON becomes an internal error rather than a validation message.
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Subscribes the user to the newsletter lists if desired.
	 */
	private void subscribeToNewsletter(Map<String, String> content, String emailAddress)
			throws StorageException, InternalServiceException {
		// Only the presence of a key counts, so "blog": "false" still subscribes.
		if (!(content.containsKey(NEWS_PARAMETER) || content.containsKey(BLOG_PARAMETER))) {
			return;
		}

		try {
			List<String> groups = new ArrayList<>();
			if (content.containsKey(BLOG_PARAMETER)) {
				groups.add("CQSE Software Quality Blog Posts");
			}
			if (content.containsKey(NEWS_PARAMETER)) {
				groups.add("Melnevo Updates and Releases");
			}
			MailChimpGrouping grouping = new MailChimpGrouping(LIST_ID, CollectionUtils.toArray(groups, String.class));
			MailChimpUtils.subscribeUser(getMailChimpAPIKey(getGlobalStorageSystem()), MAILCHIMP_LIST_ID, emailAddress,
					grouping);
		} catch (IOException e) {
			// Only the message of the cause is kept; its stack trace is dropped.
			throw new InternalServiceException("Error contacting Mailchimp API: " + e.getMessage());
		}
	}

	/** Adds the given user to all the groups. */
	private void addToGroups(User user) throws StorageException {
		List<String> groups = getRegistrationOptions(getGlobalStorageSystem()).getGroups();

		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		for (String groupName : groups) {
			// A configured group name missing from the index gives null here and is skipped.
			UserGroup group = groupIndex.getValue(groupName);
			if (group == null) {
				continue;
			}
			user.addGroup(group);
			group.addUser(user);
			// Each group is written back after the user is added, so the membership is stored on
			// both sides.
			groupIndex.setValue(groupName, group);
		}
	}

}
