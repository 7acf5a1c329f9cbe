/*
 * Lets a user read, regenerate or delete the access key stored under their username in a global
 * index, while both listing calls fail with a not-found error. The index is opened in
 * checkPreconditionsAndPermissions, so the element methods depend on that hook running first. Each
 * per-user operation first passes ensureCurrentUser. Writes and deletes then clear the access
 * token cache of AuthenticationRequestHandler, so a Basic-auth login cached with the old key no
 * longer succeeds.
 */
package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.StringListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.ServicePermissions;

/** Service for managing (i.e. CRUD) access keys for users. */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for managing (i.e. CRUD) access keys for users. "
		+ "All operations are only allowed for the logged in user. Listing is not supported. "
		+ "Put requests will ignore the passed value and set a new random value.")
public class AccessKeyService extends StringListServiceBase {

	private AccessKeyIndex accessKeyIndex;

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws StorageException {
		// Reopened on every precondition check; the element methods read this field and would fail
		// with it unset.
		accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected String getElement(String usernameName, HttpQuery query) throws ServiceException, StorageException {
		ensureCurrentUser(usernameName);
		String accessKey = accessKeyIndex.getValue(usernameName);
		if (accessKey == null) {
			// A user without a key gets an empty string rather than null.
			return "";
		}
		return accessKey;
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws ServiceException {
		throw new ServiceNotFoundException("Listing not supported!");
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElements() throws ServiceException {
		throw new ServiceNotFoundException("Listing not supported!");
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(String usernameName, HttpQuery query) throws ServiceException, StorageException {
		ensureCurrentUser(usernameName);
		accessKeyIndex.removeValue(usernameName);
		// The whole cache is cleared because its entries are keyed by username plus key, not by
		// username alone.
		AuthenticationRequestHandler.clearAccessTokenCache();
	}

	/** {@inheritDoc} */
	@Override
	protected void putElement(String usernameName, String element) throws ServiceException, StorageException {
		ensureCurrentUser(usernameName);
		// The submitted element is ignored; a new random key replaces any existing one.
		accessKeyIndex.setValue(usernameName, SecurityUtils.getRandomString(32));
		AuthenticationRequestHandler.clearAccessTokenCache();
	}

	/**
	 * Ensures the target of the service is the current user, unless the current
	 * user may administer users.
	 */
	private void ensureCurrentUser(String usernameName)
			throws ServicePermissions.UnauthorizedException, StorageException {
		if (getPermissions().hasAdminUsersPermission()) {
			return;
		}
		// A request without a logged-in user falls through to the exception.
		if (getUser() != null && getUser().getUsername().equals(usernameName)) {
			return;
		}
		throw new ServicePermissions.UnauthorizedException("May only be called for own user!");
	}
}
