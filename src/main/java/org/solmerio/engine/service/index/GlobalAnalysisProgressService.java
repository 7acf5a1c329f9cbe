/*
 * Reports analysis progress for every visible project except the maintenance project, as a map
 * from each project to its progress descriptors. Only GET is accepted, and the caller needs the
 * admin projects permission. For each project, the progress and repository log indexes are opened
 * from that project's own partition and combined by createProgressDescriptors from the base class.
 */
package org.solmerio.engine.service.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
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
 * Service for reporting the global analysis progress of all visible projects.
 */
@ASolmeRioService(id = "analysis-progress", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for reporting the global analysis progress.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, List<RevisionAnalysisProgress>>", description = "Returns the progress for all projects.")
public class GlobalAnalysisProgressService extends AnalysisProgressServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		// The permission is checked before any project partition is opened.
		getPermissions().checkAdminProjects();

		Map<String, List<AnalysisProgressDescriptor>> result = new HashMap<>();
		for (String project : getVisibleProjects(false)) {
			// the internal maintenance project is not reported
			if (project.equals("##maintenance##")) {
				continue;
			}

			SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystem().getPartition(project));
			AnalysisProgressIndex progressIndex = projectStorageSystem.openProjectIndex(AnalysisProgressIndex.class,
					null);
			RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
			// A project with no progress still gets an entry with an empty list. The map is a
			// HashMap, so the order of projects in the output is not defined.
			result.put(project, createProgressDescriptors(progressIndex, logIndex));
		}
		return serializeObjectToHttp(result, query);
	}

}
