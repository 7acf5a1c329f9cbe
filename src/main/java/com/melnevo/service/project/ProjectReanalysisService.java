/*
 * Starts re-analysis of the project named by the URL target, accepting only GET and requiring the
 * admin-projects permission. The project's entry in the global ProjectIndex is flagged as
 * reanalyzing and stored again. Then a job built around ReanalyzeProjectTrigger is scheduled on
 * the global WorkerIndex. The response is returned once the job is scheduled, not when it
 * finishes.
 */
package com.melnevo.service.project;

import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service for re-analyzing existing projects. */
@ASolmeRioService(id = "reanalyze-project", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for re-analyzig a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Re-analyzes the project specified after the slash.", returnValue = "The String success")
@AMelnevoServiceCriticalEvent(method = EHttpMethod.GET, message = "Project reanalysis event")
public class ProjectReanalysisService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkAdminProjects();

		// The target is used as the project name exactly as given, with no suffix stripping.
		String projectName = query.getTarget();

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		ProjectInfo projectInfo = projectIndex.getValue(projectName);
		// The flag is set and written back under the same name before the job is scheduled, so the
		// stored project info already shows the re-analysis when the job starts.
		projectInfo.setReanalyzing(true);
		projectIndex.setValue(projectName, projectInfo);

		// re-use internal re-analysis, by creating a pseudo trigger descriptor
		JobDescriptor deletionJob = new JobDescriptor(projectName,
				ReanalyzeProjectTrigger.class, null);
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		// Scheduling hands the job to the worker index; the analysis itself runs outside this
		// request.
		workerIndex.scheduleExternalJob(deletionJob);

		// The result always reports success with re-analysis set to true, the same result type
		// that the project creation service returns.
		return serializeObjectToHttp(new ProjectService.ProjectUpdateResult("success", true), query);
	}
}
