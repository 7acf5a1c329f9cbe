/*
 * Handles a commit hook call: after checking the caller's user name and access key, it takes a
 * repository URL and queues every trigger that any project maps to that URL. The worker index
 * receives one insertion per matching trigger name per project, and projects that are being
 * deleted or reanalyzed are skipped. Every request that passes the checks gets the same success
 * result, even when no trigger matched.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Allows to trigger periodic jobs via a commit hook.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = CommitHookService.SERVICE_NAME, scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to trigger periodic jobs via a commit hook.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Pass trigger information", returnValue = "the string 'success'"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Pass trigger information", returnValue = "the string 'success'") })
@ASolmeRioServiceParameterDocs({

		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET,
				EHttpMethod.POST }, name = CommitHookService.REPOSITORY_PARAMETER, description = "The URL of the repository affected or a prefix of the URL. "
						+ "To determine triggers that should be scheduled, this URL must be a "
						+ "prefix of the repository URLs used by the triggers. So being too "
						+ "detailed here might stop the hook from working.") })
public class CommitHookService extends ExternalNotificationServiceBase {

	/** {@value} */
	public static final String SERVICE_NAME = "post-commit-hook";

	/** {@value} */
	public static final String REPOSITORY_PARAMETER = "repository";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET and POST are accepted, and both methods reach the same code.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		// The service is anonymous, so authentication comes from the user and access-token
		// parameters. A missing parameter, an unknown user or a wrong key throws before any
		// trigger is queued.
		checkPermissions(query);

		extractAndScheduleAffectedTriggers(query);
		return SUCCESS;
	}

	/**
	 * Extracts from the HTTP query the information for the scheduler and passes
	 * the information on.
	 */
	private void extractAndScheduleAffectedTriggers(HttpQuery query) throws StorageException, BadRequestException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);

		// A missing repository parameter fails the request here, which is after authentication.
		query.requireParameter(REPOSITORY_PARAMETER);
		String repository = query.getStringParameter(REPOSITORY_PARAMETER);

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// No jobs are queued for a project in the middle of deletion or reanalysis.
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}

			// Each project's trigger mapping lives in its own partition, opened by project id.
			SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystem().getPartition(projectInfo.getId()));
			RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem
					.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
			// The mapping index returns the trigger names matching the URL; an empty result queues
			// nothing for that project.
			for (String triggerName : mappingIndex.getTriggerNamesForURL(repository)) {
				workerIndex.insertExternallyStartedTrigger(projectInfo.getId(), triggerName);
			}
		}
	}
}
