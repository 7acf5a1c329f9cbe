package com.melnevo.service.project;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Base class of the services managing global configurations (e.g. analysis profiles) stored in a value index:
 * anybody may read them, changes need project admin rights, and a put configuration is validated before it is
 * stored. A configuration failing validation is not stored; the error message is returned instead of "success".
 * 
 * @param <T>
 *            the configuration type.
 */
public abstract class ConfigurationServiceBase<T> extends ValueIndexListServiceBase<T> {

	/** Constructor. */
	protected ConfigurationServiceBase(Class<T> elementClass) {
		super(elementClass);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws ServiceException, StorageException {
		// Only GET skips the project admin check. PUT, DELETE and any other method require it.
		if (query.getMethod() != EHttpMethod.GET) {
			getPermissions().checkAdminProjects();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementUpdateQuery(String elementName, HttpQuery query)
			throws ServiceException, StorageException {
		T element = parseElement(query);
		try {
			validateElement(element, getServiceInfo().getSpecificationLoader());
		} catch (InternalServiceException e) {
			return createTextResult(e.getMessage());
		}
		// This is reached only after validation passed, so an invalid element never replaces what
		// is stored under elementName.
		putElement(elementName, element);
		return SUCCESS;
	}

	/**
	 * Validates the configuration before it is stored.
	 * 
	 * @throws InternalServiceException
	 *             with the message shown to the user if the configuration is invalid.
	 */
	protected abstract void validateElement(T element, SpecificationLoader specificationLoader)
			throws StorageException, InternalServiceException;
}
