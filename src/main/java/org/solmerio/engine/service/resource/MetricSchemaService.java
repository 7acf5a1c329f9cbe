/*
 * After checking for GET and read permission, returns the metric directory schema for the project
 * path given by the request target, read through ResourceServiceBase under the query's history
 * option.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** Returns the metric schema (MetricDirectorySchema) for a path of the project (metric-schema/&lt;path&gt;). */
public class MetricSchemaService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkRead();
		// Both a leading and a trailing slash are removed, the leading one before cleaning and the
		// trailing one after, so "/src/" and "src" resolve to the same schema.
		String uniformPath = StringUtils.stripSuffix(
				UniformPathUtils.cleanPath(StringUtils.stripPrefix(query.getTarget(), "/")), "/");
		return serializeObjectToHttp(ResourceServiceBase.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem(), determineHistoryOption(query)), query);
	}
}
