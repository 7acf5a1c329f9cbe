/*
 * Looks up the element named by the request target in the project's token element index, using the
 * query's history option, and returns its language serialized for the query. If there is no entry
 * for that path, it responds with a not-found error.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns the language of an element (element-language/&lt;path&gt;). */
public class ElementLanguageService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkRead();
		// A trailing slash is stripped after cleaning, so "a/b.java/" and "a/b.java" look up the
		// same key.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		TokenElementInfo info = IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				determineHistoryOption(query)).getValue(uniformPath);
		// A null value means the index has no element for this path at the chosen point in
		// history.
		if (info == null) {
			throw new ServiceNotFoundException("No element " + uniformPath + " found.");
		}
		return serializeObjectToHttp(info.getLanguage(), query);
	}
}
