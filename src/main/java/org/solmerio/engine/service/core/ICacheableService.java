package org.solmerio.engine.service.core;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Service whose results may be cached by the client. The handler uses the
 * content hash as E-Tag and answers with "not modified" if the client already
 * has the result.
 */
public interface ICacheableService extends ISolmeRioService {

	/**
	 * Returns a hash of the content that would be returned for the query, or
	 * null if the result should not be cached.
	 */
	String generateContentHash(HttpQuery query) throws ServiceException, StorageException;

	/** Returns the number of seconds the client may cache the result. */
	int getMaxCacheSeconds(HttpQuery query);
}
