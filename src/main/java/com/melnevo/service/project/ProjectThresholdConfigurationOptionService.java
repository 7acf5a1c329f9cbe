/*
 * Returns one project option over HTTP. The request must be a GET. The project's option index and
 * the shared option registry then go to the generic single-option lookup, with the project name as
 * category and "threshold.configurations" as the option key, and the result is serialized with the
 * query's settings.
 */
package com.melnevo.service.project;

import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.option.OptionServiceBase;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * This service returns the project threshold configurations option.
 */
@ASolmeRioService(id = "project-threshold-configuration-option", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the project threshold configurations option.")
public class ProjectThresholdConfigurationOptionService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any method other than GET is rejected here, before any index is opened.
		query.checkMethod(EHttpMethod.GET);
		ProjectOptionIndex index = openProjectIndex(ProjectOptionIndex.class, null);
		ProjectOptionRegistry registry = ProjectOptionRegistry.getInstance();
		// The current project's name is the option category, so the lookup is keyed by this
		// project together with the fixed option name passed below.
		String optionCategory = info.getProjectName();
		return serializeObjectToHttp(
				OptionServiceBase.getSingleOption(optionCategory, "threshold.configurations", index, registry), query);
	}

}
