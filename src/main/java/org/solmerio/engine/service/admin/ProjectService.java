package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service which allows listing, creating, updating, and deleting projects.
 */
@ASolmeRioServiceDoc(description = "Allows to manage (i.e. CRUD) the available "
		+ "projects. The elements managed are ProjectInfo instances.")
@ASolmeRioServiceMethodDocs(@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String[], a list of "
		+ "projects or one project (identified by the id or the alias)", description = "If this service is called "
		+ "without arguments, the names of all projects which are not marked as deleted are returned. In case the "
		+ "boolean parameter detail is set, ProjectInfos are returned instead of names."
		+ "If the boolean parameter deleting is set, it returns all projects."))
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = ProjectService.DELETING_PARAMETER_NAME, description = "Whether to include projects marked as deleted or not."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.DELETE, name = ProjectService.FORCE_DELETE_PARAMETER_NAME, description = "Whether to force project deletion regardless of current deletion or re-analysis state.") })
@AMelnevoServiceCriticalEvent(method = EHttpMethod.DELETE, message = "Project deletion event")
public class ProjectService extends ElementListServiceBase<ProjectInfo> {

	/**
	 * The name of the boolean parameter which toggles including projects
	 * marked as deleted.
	 */
	protected static final String DELETING_PARAMETER_NAME = "include-deleting";

	/** The name of the boolean parameter which toggles forced deletion. */
	protected static final String FORCE_DELETE_PARAMETER_NAME = "force-delete";

	/** The index used to access the project list and meta data */
	private ProjectIndex projectIndex;

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementsGetAllQuery(HttpQuery query)
			throws ServiceException, StorageException {
		// With include-deleting set, projects marked as deleting are also listed.
		if (query.getBooleanParameter(DELETING_PARAMETER_NAME)) {
			return serializeObjectToHttp(
					CollectionUtils.toArray(getVisibleProjects(true, true),
							String.class), query);
		}

		return super.elementsGetAllQuery(query);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementsGetAllQueryDetailed(HttpQuery query)
			throws ServiceException, StorageException {
		if (query.getBooleanParameter(DELETING_PARAMETER_NAME)) {
			return serializeObjectToHttp(projectIndex.getValues(
					getVisibleProjects(false, true)).toArray(
					new ProjectInfo[0]), query);
		}

		return super.elementsGetAllQueryDetailed(query);
	}

	/** Constructor */
	public ProjectService() {
		super(ProjectInfo.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query)
			throws ServiceException, StorageException {
		// only update permission required for editing actions
		if (query.getMethod() != EHttpMethod.GET) {
			// GET requires no extra permission here. Every other method needs project admin
			// rights.
			getPermissions().checkAdminProjects();
		}

		// The other methods use projectIndex, so this must run before them for each request.
		this.projectIndex = this.openGlobalIndex(ProjectIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected ProjectInfo getElement(String elementName, HttpQuery query)
			throws StorageException {
		// first check if elementName is an alias
		for (ProjectInfo projectInfo : projectIndex
				.getValues(getVisibleProjects(false))) {
			// An alias match takes precedence over an id match. Only visible projects are searched
			// by alias.
			if (elementName.equals(projectInfo.getAlias())) {
				return projectInfo;
			}
		}

		// otherwise fall back to accessing project by id
		return this.projectIndex.getValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		return CollectionUtils.toArray(getVisibleProjects(true), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected ProjectInfo[] listElements() throws StorageException {
		return projectIndex.getValues(getVisibleProjects(false)).toArray(
				new ProjectInfo[0]);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(String projectName, HttpQuery query)
			throws StorageException, ServiceException {
		// Deletion looks up the id only; an alias is not resolved here.
		ProjectInfo project = this.projectIndex.getValue(projectName);

		if (project == null) {
			throw new ServiceNotFoundException("Project " + projectName
					+ " not found!");
		}

		// force-delete allows deleting again a project that is already being deleted or
		// reanalyzed.
		if (project.isDeletingOrReanalyzing()
				&& !query.getBooleanParameter(FORCE_DELETE_PARAMETER_NAME)) {
			throw new ServiceNotFoundException("Cannot delete project "
					+ projectName + " which is being deleted/reanalyzed!");
		}

		// mark project as deleted so it does not show up anymore
		project.setDeleting(true);
		// The flag is stored before the job is scheduled, so the project drops out of listings
		// immediately. The data is removed later by the worker job.
		this.projectIndex.setValue(projectName, project);

		// schedule a job to actually delete the project
		JobDescriptor deletionJob = new JobDescriptor(projectName,
				DeleteProjectTrigger.class, null);
		this.openGlobalIndex(WorkerIndex.class, null).scheduleExternalJob(
				deletionJob);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementUpdateQuery(String elementName, HttpQuery query)
			throws ServiceException, StorageException {

		// The response always reports success with re-analysis required set to true.
		super.elementUpdateQuery(elementName, query);
		return serializeObjectToHttp(new ProjectUpdateResult("success",
				true), query);
	}

	/** {@inheritDoc} */
	@Override
	protected void putElement(String projectId, ProjectInfo newProjectInfo)
			throws ServiceException, StorageException {

		// The ID must be checked, as this could be the source of internal
		// errors
		if (!projectId.equals(newProjectInfo.getId())) {
			// The id in the path and the id in the body must match.
			throw new InternalServiceException(
					"May not put with different id.");
		}

		ProjectInfo oldProjectInfo = this.projectIndex.getValue(projectId);

		if (oldProjectInfo == null) {
			throw new InternalServiceException(
					"This may only be used for changing a project.");
		}

		if (!oldProjectInfo.getId().equals(newProjectInfo.getId())) {
			throw new InternalServiceException(
					"This may not change the project's id.");
		}

		// An empty alias is stored as null; only non-empty aliases are validated.
		if (StringUtils.isEmpty(newProjectInfo.getAlias())) {
			// store alias as null and not as empty String
			newProjectInfo.setAlias(null);
		} else {
			checkValidAlias(projectId, newProjectInfo.getAlias());
		}

		// keep the original creation timestamp
		newProjectInfo.setCreationTimestamp(oldProjectInfo
				.getCreationTimestamp());

		// The global project index is written first, then the project's own configuration.
		projectIndex.setValue(projectId, newProjectInfo);
		updateProjectConfiguration(newProjectInfo);
	}

	/**
	 * Updates the meta data in the project's configuration.
	 * 
	 * @throws StorageException
	 */
	private void updateProjectConfiguration(ProjectInfo projectInfo)
			throws StorageException {
		// Each project's meta data lives in a storage partition keyed by the project id.
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
				getServiceInfo().getRootStorageSystem().getPartition(
						projectInfo.getId()));
		MetaIndex projectMetaIndex = projectStorageSystem
				.openProjectIndex(MetaIndex.class, null);

		ProjectConfiguration projectConfiguration = projectMetaIndex
				.getValue(ProjectConfiguration.class);
		// Only name and alias are copied into the project configuration; other ProjectInfo fields
		// are not.
		projectConfiguration.setName(projectInfo.getName());
		projectConfiguration.setAlias(projectInfo.getAlias());
		projectMetaIndex.setValue(projectConfiguration,
				ProjectConfiguration.class);
	}

	/**
	 * Checks whether the given alias is valid, i.e. contains only allowed
	 * characters and was not yet used for another project.
	 * 
	 * @throws StorageException
	 * @throws InternalServiceException
	 *             in case the alias is not valid.
	 */
	private void checkValidAlias(String id, String alias)
			throws StorageException, InternalServiceException {
		if (!ProjectConfigurationUtils.isValidIdOrAlias(alias)) {
			throw new InternalServiceException(
					"The alias is contains invalid characters!");
		}

		// check non-deleted projects for alias duplicates
		for (ProjectInfo projectInfo : projectIndex.getAllEntries()
				.extractSecondList()) {
			// Aliases of projects marked as deleting may be reused. The project's own id is
			// excluded, so saving an unchanged alias passes. The comparison is case-sensitive.
			if (!projectInfo.isDeleting() && alias.equals(projectInfo.getAlias())
					&& !projectInfo.getId().equals(id)) {
				throw new InternalServiceException(
						"The alias is already in use by another project!");
			}
		}
	}

	/** Contains the result of an update query. */
	public static class ProjectUpdateResult {
		/** True if a re-analysis is required. */
		@SuppressWarnings("unused")
		private boolean reAnalysisIsRequired;

		/** Message to present to the user. */
		@SuppressWarnings("unused")
		private String message;

		/** Constructor. */
		public ProjectUpdateResult(String message, boolean reAnalysisIsRequired) {
			// The fields have no getters; they reach the client only through serializeObjectToHttp
			// in elementUpdateQuery.
			this.reAnalysisIsRequired = reAnalysisIsRequired;
			this.message = message;
		}
	}
}
