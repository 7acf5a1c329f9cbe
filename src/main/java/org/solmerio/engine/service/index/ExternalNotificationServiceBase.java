package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Code common for services allowing external notifications to the system via
 * GET or POST requests (e.g. post-commit-hook).
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET, EHttpMethod.POST }, name = ExternalNotificationServiceBase.USERNAME_PARAMETER, description = "The name of the user used for authentication."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET, EHttpMethod.POST }, name = ExternalNotificationServiceBase.ACCESS_KEY_PARAMETER, description = "The access key of the user used for authentication.") })
public abstract class ExternalNotificationServiceBase extends SolmeRioServiceBase {

	/** The name of the parameter passing the username to use for authentication. */
	public static final String USERNAME_PARAMETER = "user";

	/** The name of the parameter passing the access key to use for authentication. */
	public static final String ACCESS_KEY_PARAMETER = "access-token";

	/**
	 * Checks permissions of the user making the commit hook request (username and
	 * access key are expected as parameters).
	 * 
	 * @throws ServicePermissions.UnauthorizedException
	 *             if access is not allowed.
	 */
	protected void checkPermissions(HttpQuery query) throws BadRequestException, StorageException,
			InternalServiceException, ServicePermissions.UnauthorizedException {

		// Both parameters must be present; a missing one fails before any index is read.
		query.requireParameter(ExternalNotificationServiceBase.USERNAME_PARAMETER);
		query.requireParameter(ExternalNotificationServiceBase.ACCESS_KEY_PARAMETER);
		String username = query.getStringParameter(ExternalNotificationServiceBase.USERNAME_PARAMETER);
		String accessKey = query.getStringParameter(ExternalNotificationServiceBase.ACCESS_KEY_PARAMETER);

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		User user = userIndex.getValue(username);

		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);
		// The stored key is looked up by username; it is null if the user has none, and then the
		// equals check fails.
		String expectedAccessKey = accessKeyIndex.getValue(username);

		// An unknown user and a wrong key give the same error, so the response does not reveal
		// which one failed.
		if (user != null && accessKey.equals(expectedAccessKey)) {
			// The permission object is built for the authenticated user and is used only to check
			// the commit-hook permission.
			ServicePermissions permissions = new ServicePermissions(user, null,
					openGlobalIndex(UserGroupIndex.class, null), openGlobalIndex(ProjectIndex.class, null));

			permissions.checkCommitHook();
		} else {
			throw new InternalServiceException("Invalid user or mismatch in access key!");
		}
	}
}
