package com.melnevo.service.user;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.option.OptionServiceBase;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Exposes the user settings as IOptions. The prefix for this option service is the name of the edited user.
 */
@ASolmeRioService(id = "user-options", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Exposes the user settings as IOptions. The prefix for this option service is the name of the edited user.")
public class UserOptionService extends OptionServiceBase {

	/**
	 * Constructor
	 */
	public UserOptionService() {
		// Options come from the user option registry, which BundleContext fills at startup.
		super(UserOptionRegistry.getInstance());
	}

	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query) {
		// The schema request has no prefix and therefore no user, so only the general read
		// permission is checked.
		getPermissions().checkReadUserOptions();
	}

	@Override
	protected void checkReadPermissionsAndPreconditions(String prefix, HttpQuery query)
			throws ServiceException, StorageException {
		getPermissions().checkReadUserOptions();
		// Reading another user's options needs the same permission as editing that user.
		getPermissions().checkUserEdit(getUser(), getAndCheckUser(prefix));
	}

	@Override
	protected void checkWritePermissionsAndPreconditions(String prefix, HttpQuery query)
			throws ServiceException, StorageException {
		// Writing checks only edit rights on the target user; the read-options check applied on
		// reads is not run here.
		User user = getAndCheckUser(prefix);
		getPermissions().checkUserEdit(getUser(), user);
	}

	/**
	 * Retrieves and checks the user with the given {@code username}.
	 *
	 * @throws ServiceNotFoundException If the user does not exist.
	 */
	private User getAndCheckUser(String username) throws StorageException, ServiceNotFoundException {
		// The user is looked up before checkUserEdit, so an unknown name gives not found rather
		// than a permission error.
		UserIndex index = openGlobalIndex(UserIndex.class, null);
		User user = index.getValue(username);
		if (user == null) {
			throw new ServiceNotFoundException("No such user: " + username);
		}
		return user;
	}

	@Override
	protected OptionIndexBase openOptionIndex() throws StorageException {
		return openGlobalIndex(UserOptionIndex.class, null);
	}
}
