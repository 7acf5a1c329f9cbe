package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;

import org.solmerio.engine.persistence.store.StorageException;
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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.ServiceUtils;

/**
 * Dashboard service to create a new dashboard based on a template.
 */
@ASolmeRioService(id = "dashboard-template-import", scope = ESolmeRioServiceScope.GLOBAL,
		type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for the creation of a dashboard from a template..")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
				returnValue = "Qualified name of dashboard. When the dashboard already exists and the overwrite " +
						"parameter is false, the string 'failure' is returned.",
				description = "Uses the given form data to create a new dashboard based on a template."),
})
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET },
				name = AddDashboardFromTemplateService.TEMPLATE_PARAMETER,
				description = "Name of the template to use as base for the new dashboard.", required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET },
				name = AddDashboardFromTemplateService.PROJECT_PARAMETER,
				description = "Name of the project to use as datasource for the new dashboard.", required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET },
				name = AddDashboardFromTemplateService.DASHBOARDNAME_PARAMETER,
				description = "The new dashboard's name.", required = true),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET },
				name = AddDashboardFromTemplateService.PATH_PARAMETER,
				description = "Path within the project to use as datasource for the new dashboard.",
				required = false),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET },
				name = AddDashboardFromTemplateService.OVERWRITE_PARAMETER,
				description = "Overwrite dashboard if it already exists.",
				required = false)
})
public class AddDashboardFromTemplateService extends DashboardServiceBase {

	/** Request parameter name for the dashboard name. */
	public static final String DASHBOARDNAME_PARAMETER = "dashboardname";
	/** Request parameter name for the project name. */
	public static final String PROJECT_PARAMETER = "project";
	/** Request parameter name for the template name. */
	public static final String TEMPLATE_PARAMETER = "template";
	/** Request parameter name for path within the project. */
	public static final String PATH_PARAMETER = "path";
	/** Request parameter name for the overwrite flag. */
	public static final String OVERWRITE_PARAMETER = "overwrite";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		DashboardIndex dashboardIndex = openDashboardIndex();
		DashboardTemplateIndex templateIndex = openDashboardTemplateIndex();
		return importTemplate(query, dashboardIndex, templateIndex);
	}

	/**
	 * Creates a new dashboard from the requested template and stores it.
	 *
	 * @param query                dashboard query to process.
	 * @param dashboardIndex       dashboard index.
	 * @param dashboardTemplateIndex template index to import from.
	 * @return http result with the URL-encoded qualified name, or failure if the dashboard exists and may not be
	 *         overwritten.
	 * @throws StorageException if the storage fails.
	 */
	private HttpResult importTemplate(HttpQuery query, DashboardIndex dashboardIndex,
			DashboardTemplateIndex dashboardTemplateIndex) throws StorageException, ServiceException {

		// Template, project and dashboard name are mandatory; path and overwrite may be omitted.
		query.requireParameter(TEMPLATE_PARAMETER);
		query.requireParameter(PROJECT_PARAMETER);
		query.requireParameter(DASHBOARDNAME_PARAMETER);

		String templateName = query.getStringParameter(TEMPLATE_PARAMETER);
		String dashboardName = query.getStringParameter(DASHBOARDNAME_PARAMETER);

		// An unknown template fails before any descriptor is built or stored.
		DashboardTemplateDescriptor templateDescriptor = dashboardTemplateIndex.getValue(templateName);
		if (templateDescriptor == null) {
			throw new ServiceNotFoundException("No such dashboard template: " + templateName);
		}

		// Both author and owner are the requesting user, whatever the template holds.
		DashboardDescriptor descriptor = new DashboardDescriptor();
		descriptor.name = dashboardName;
		descriptor.author = getUser().getUsername();
		descriptor.owner = getUser().getUsername();
		descriptor.comment = "Created from template '" + templateName + "'";
		setJsonString(templateDescriptor, descriptor, query);

		// The existence check uses the same key the dashboard will be stored under.
		String qualifiedName = descriptor.getQualifiedName();
		DashboardDescriptor existingDashboard = dashboardIndex.getValue(qualifiedName);
		// Overwrite only matters when a dashboard already exists. A new name is always stored, and
		// an existing one without overwrite yields FAILURE.
		if (query.getBooleanParameter(OVERWRITE_PARAMETER) || existingDashboard == null) {
			// Replacing an existing dashboard requires READ_WRITE on it. On denial,
			// checkDashboardAccess throws before setValue, so the old dashboard stays untouched.
			if (existingDashboard != null) {
				checkDashboardAccess(existingDashboard, EDashboardAccessRight.READ_WRITE);
			}
			dashboardIndex.setValue(qualifiedName, descriptor);
			// The body is the URL-encoded qualified name as plain text, for the client to use as
			// an id.
			return new HttpResult(EMimeType.PLAIN, ServiceUtils.encodeURL(qualifiedName));
		}
		return FAILURE;
	}

	/**
	 * Sets the template's JSON on the descriptor, replacing the project and path placeholders.
	 *
	 * @param templateDescriptor the template to import from.
	 * @param descriptor         the descriptor the json will be set on.
	 * @param query              the http query to use for getting placeholder replacement data.
	 */
	private static void setJsonString(DashboardTemplateDescriptor templateDescriptor,
			DashboardDescriptor descriptor, HttpQuery query) {
		// The path parameter is optional and may be null; the project parameter is required by the
		// caller.
		String projectName = query.getStringParameter(PROJECT_PARAMETER);
		String projectPath = query.getStringParameter(PATH_PARAMETER);

		// String.replace substitutes every literal occurrence of the placeholder, not just the
		// first.
		descriptor.descriptorJSON = templateDescriptor.descriptorJSON.replace("<PROJECT>", projectName);

		// String.replace throws on a null replacement, so a missing path takes the other branch.
		if (projectPath != null) {
			descriptor.descriptorJSON = descriptor.descriptorJSON.replace("<PATH>", projectPath);
		} else {
			// Without a path the placeholder is removed. "<PATH>" has no regex metacharacters, so
			// replaceAll acts literally here. Example: "<PROJECT>/<PATH>" with project "p" and no
			// path gives "p/".
			descriptor.descriptorJSON = descriptor.descriptorJSON.replaceAll("<PATH>", "");
		}
	}
}
