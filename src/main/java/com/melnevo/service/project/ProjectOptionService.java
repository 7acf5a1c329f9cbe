/*
 * Adapts the generic option service to project settings. The registry handed to the base class
 * defines the options, and the overrides supply the project-scoped option index and the access
 * checks. Schema, read and write requests all require the admin-projects permission, whatever
 * option category is involved.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.option.OptionServiceBase;

/** Service to manage project options. */
@ASolmeRioService(id = "project-options", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Exposes the project settings as IOptions. The prefix for this option service is the name of the project.")
public class ProjectOptionService extends OptionServiceBase {

	/** Constructor. */
	public ProjectOptionService() {
		// The registry given here determines which project options the base service exposes.
		super(ProjectOptionRegistry.getInstance());
	}

	@Override
	protected void checkSchemaPermissionsAndPreconditions(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkAdminProjects();
	}

	@Override
	protected void checkReadPermissionsAndPreconditions(String optionCategory, HttpQuery query)
			throws ServiceException, StorageException {
		// The same admin check guards reads, so users without project admin rights cannot view
		// options either.
		getPermissions().checkAdminProjects();
	}

	@Override
	protected void checkWritePermissionsAndPreconditions(String optionCategory, HttpQuery query)
			throws ServiceException, StorageException {
		getPermissions().checkAdminProjects();
	}

	@Override
	protected OptionIndexBase openOptionIndex() throws StorageException {
		// The option index is opened per project, matching the service's project scope.
		return openProjectIndex(ProjectOptionIndex.class, null);
	}
}
