/*
 * Serves the commits linked to a task: the request target is passed unchanged to the commit-task
 * mapping index, and the result is serialized directly.
 */
package org.solmerio.engine.service.repository;

import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Returns the timestamps of commits associated with a given task.
 */
@ASolmeRioService(id = "repository-commit-by-task", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the timestamps of commits associated with a given task.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<CommitDescriptor>", description = "The list of timestamps associated with the task given as number after the slash.")
public class RepositoryCommitByTaskService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// Opened with a null access option, like the other current-state lookups in these
		// services.
		RepositoryCommitTaskMappingIndex index = openProjectIndex(
				RepositoryCommitTaskMappingIndex.class, null);
		// Unlike the issue service, the result is not wrapped with emptyIfNull, so whatever
		// getCommitsForTask returns for an unknown task is serialized as is.
		return serializeObjectToHttp(
				index.getCommitsForTask(query.getTarget()), query);
	}
}
