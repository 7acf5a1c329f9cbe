/*
 * Serves the server settings through the shared option handling, using the server registry
 * singleton and the global server option index. Every read and write requires the category to be
 * exactly "server". Each of the three hooks, schema included, requires the server options
 * permission.
 */
package org.solmerio.engine.service.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Service for managing server settings.
 */
@ASolmeRioServiceDoc(description = "Exposes the server settings as IOptions. The category for this option service must be 'server'.")
public class ServerOptionService extends OptionServiceBase {

	/** ctor. */
	public ServerOptionService() {
		super(ServerOptionRegistry.getInstance());
	}

	/** {@inheritDoc} */
	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query) throws ServiceException {
		// Schema requests have an empty target, so only the permission is checked here and not the
		// category.
		getPermissions().checkAccessServerOptions();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkReadPermissionsAndPreconditions(String optionCategory, HttpQuery query) throws ServiceException {
		checkCategory(optionCategory);
		getPermissions().checkAccessServerOptions();
	}

	/** Verifies that the category is the server category. */
	private void checkCategory(String optionCategory) throws InternalServiceException {
		// The comparison is exact and case-sensitive, so a target such as "Server" is rejected.
		if (!optionCategory.equals("server")) {
			throw new InternalServiceException("Invalid category name given. Expected: server, but was: " + optionCategory);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void checkWritePermissionsAndPreconditions(String optionCategory, HttpQuery query) throws ServiceException {
		// The category is checked before the permission, so a wrong category fails whatever the
		// caller's rights are.
		checkCategory(optionCategory);
		getPermissions().checkAccessServerOptions();
	}

	/** {@inheritDoc} */
	@Override
	protected OptionIndexBase openOptionIndex() throws StorageException {
		// The cast reflects the declared return type. The index is opened as a global one, with
		// null as its second argument.
		return (OptionIndexBase) openGlobalIndex(ServerOptionIndex.class, null);
	}
}
