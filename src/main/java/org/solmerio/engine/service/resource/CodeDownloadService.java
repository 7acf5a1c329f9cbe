/*
 * Returns the stored text of one file as a download, found by the uniform path in the request
 * target. process checks read permission first, normalizes the path, strips the architecture
 * prefix from architecture artifact paths, then reads the token element index at the history point
 * chosen by the query. The text is wrapped in a text result that carries a file download header.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

@ASolmeRioService(id = "source-code-download", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows downloading the source code of a file.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A download of the file.", description = "Starts a download of the file with the uniform path given after the slash")
public class CodeDownloadService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The permission check comes before any path handling or index access, so an unauthorized
		// caller learns nothing about which paths exist.
		getPermissions().checkRead();

		// The target is cleaned and a trailing slash stripped so that "src/A.java/" is looked up
		// under the same key as "src/A.java".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		TokenElementIndex index = IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				determineHistoryOption(query));

		TokenElementInfo info = index.getValue(uniformPath);
		// An unknown path ends the request with an error instead of producing an empty download.
		if (info == null) {
			throw new InternalServiceException("No code found for uniform path " + uniformPath);
		}

		HttpResult result = createTextResult(info.getText());
		result.addFileDownloadHeader();

		return result;
	}
}
