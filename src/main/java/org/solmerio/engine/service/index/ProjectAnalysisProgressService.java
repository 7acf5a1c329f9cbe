/*
 * Reports the analysis progress of one project over GET. process checks the method and read
 * permission, opens the project's progress index and repository log index, and passes both to
 * createProgressDescriptors from the base class before serializing the result with the query.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for reporting the project specific analysis progress.
 */
@ASolmeRioService(id = "analysis-progress", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for reporting the project specific analysis progress.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<RevisionAnalysisProgress> for the given project.", description = "Returns the progress for the given project.")
public class ProjectAnalysisProgressService extends AnalysisProgressServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// A non-GET request is rejected before the permission check and before any index is
		// opened.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkRead();
		AnalysisProgressIndex progressIndex = openProjectIndex(AnalysisProgressIndex.class, null);
		// Both indexes belong to the same project and are opened without a history option, so the
		// descriptors combine progress data with that project's repository log.
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		return serializeObjectToHttp(createProgressDescriptors(progressIndex, logIndex), query);
	}
}
