package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Interface of all services. A new instance is created for each request; it
 * is initialized with {@link #init(ISolmeRioServiceInfo)} and then processes
 * exactly one query.
 */
public interface ISolmeRioService {

	/** Initializes the service with the information about the request context. */
	void init(ISolmeRioServiceInfo serviceInfo);

	/** Processes the query and returns the result. */
	HttpResult process(HttpQuery query) throws ServiceException, StorageException;
}
