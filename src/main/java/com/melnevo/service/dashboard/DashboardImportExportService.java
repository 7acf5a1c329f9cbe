/*
 * Exports a single dashboard or dashboard template as a downloadable version container on GET, and
 * imports one or more uploaded containers on POST. GET picks template or dashboard by the target's
 * file suffix, looks the descriptor up in the matching index and wraps it with the current
 * descriptor version. POST reads every multipart part of the dashboardDescriptor parameter, sends
 * each part to the template store or the dashboard index depending on its content, and answers
 * with a redirect. Any other HTTP method is rejected.
 */
package com.melnevo.service.dashboard;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.EDashboardDescriptorVersion;
import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.dashboard.templates.DashboardTemplateUtils;
import com.melnevo.index.dashboard.templates.EDashboardTemplateDescriptorVersion;

import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.ServiceUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service for obtaining an export and import of a dashboard or dashboard template.
 */
@ASolmeRioService(id = "dashboard-export", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for obtaining an export of a dashboard"
		+ " or a template and performing an import of the same data.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
				returnValue = "The descriptor of the dashboard or template as a download.",
				description = "Returns the descriptor of for the dashboard as a .tsdashboard file or the template as a .tstemplate file."
						+ " The dashboard or template must be JSON encoded and submitted within an XML Melnevo Version Container."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST,
				returnValue = "Redirects to the dashboard/templates overview page.",
				description = "In case of dashboard or template adds the uploaded descriptor to the list of dashboards/templates."
						+ " Note, that the descriptor must be JSON encoded and packaged within an XML Melnevo Version Container.") })
public class DashboardImportExportService extends DashboardServiceBase {

    // Suffixes carried by export targets; only the template suffix selects a template, so any
    // other target is treated as a dashboard.
    private static final String FILE_EXTENSION_DASHBOARD = ".tsdashboard";
    private static final String FILE_EXTENSION_TEMPLATE = ".tstemplate";
    // Multipart parameter name under which import requests upload the descriptor files; several
    // parts may share it.
    private static final String PARAM_DASHBOARD_DESCRIPTOR = "dashboardDescriptor";

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        switch (query.getMethod()) {
        case GET:
            return exportFile(query);
        case POST:
            return importFiles(query);
        default:
            throw new MethodNotSupportedException(query);
        }
    }

    /** Checks if the descriptor data is a template-element by its content. */
    private static boolean isTemplateByContent(byte[] descriptorData) throws InternalServiceException {
        // The check is a plain substring search: any part whose text mentions the fully qualified
        // template descriptor class name, wherever it appears, is saved as a template, and every
        // other part is parsed as a dashboard.
        String content = new String(descriptorData);
        return content.contains(DashboardTemplateDescriptor.class.getName());
    }

    /** Returns the (dashboard- or template-element containing) descriptor data. */
    private static List<LazyMultiPartContent> getFilesDescriptorData(HttpQuery query) throws InternalServiceException {
        List<LazyMultiPartContent> descriptor = HttpRequestUtils.getMultipartDataForParameterName(
                PARAM_DASHBOARD_DESCRIPTOR, query);
        // An upload without any dashboardDescriptor part is rejected before anything is stored.
        if (descriptor.isEmpty()) {
            throw new InternalServiceException("No descriptor data given");
        }
        return descriptor;
    }

    /**
     * Imports the given dashboard and/or dashboard template file(s).
     */
    private HttpResult importFiles(HttpQuery query) throws StorageException, ServiceException {
        List<LazyMultiPartContent> descriptorData = getFilesDescriptorData(query);
        // The templates overview is the default target and survives only when every part is a
        // template, because each dashboard import replaces it with a redirect to that dashboard;
        // with several dashboards the response points to the last one imported.
        HttpResult redirect = redirectIfInteractive(query, "/dashboard.html#templates");
        for (LazyMultiPartContent content : descriptorData) {
            byte[] data = content.asByteArray();
            if (isTemplateByContent(data)) {
                // Template parts go straight to DashboardTemplateUtils along with the global
                // storage system; no access check happens in this method for them.
                DashboardTemplateUtils.saveDashboardTemplate(data, getGlobalStorageSystem());
            } else {
                redirect = importDashboard(data, query);
            }
        }
        return redirect;
    }

    /**
     * Imports the dashboard according to the given descriptor and returns a redirect to it.
     */
    private HttpResult importDashboard(byte[] descriptorData, HttpQuery query)
            throws StorageException, InternalServiceException {

        DashboardIndex dashboardIndex = openDashboardIndex();
        // The XML container is parsed into a dashboard descriptor, passing the current descriptor
        // version and a label for the content.
        DashboardDescriptor descriptor = MelnevoVersionContainer.fromXml(descriptorData,
                DashboardDescriptor.class, EDashboardDescriptorVersion.CURRENT_VERSION, "dashboard descriptor");
        UserIndex userIndex = getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null);
        // The importing user always becomes the author. The owner from the file is kept only when
        // the user has admin users permission and that owner exists in the user index; e.g. a
        // non-admin importing a file owned by bob ends up as its owner.
        descriptor.author = getUser().getUsername();
        if (!getPermissions().hasAdminUsersPermission() || userIndex.getValue(descriptor.owner) == null) {
            descriptor.owner = getUser().getUsername();
        }
        String qualifiedName = descriptor.getQualifiedName();
        DashboardDescriptor existingDashboard = dashboardIndex.getValue(qualifiedName);
        // Overwriting an existing dashboard needs admin users permission or read-write access to
        // it, while a qualified name not yet stored needs no check; a refusal here is raised as
        // InternalServiceException rather than the not-found error of checkDashboardAccess.
        if (existingDashboard != null && !getPermissions().hasAdminUsersPermission()
                && !existingDashboard.mayBeAccessedBy(getUser(), EDashboardAccessRight.READ_WRITE)) {
            throw new InternalServiceException("User " + getUser()
                    + " has no sufficient access rights for dashboard " + existingDashboard.name + ". Required: "
                    + EDashboardAccessRight.READ_WRITE);
        }
        dashboardIndex.setValue(qualifiedName, descriptor);
        // The qualified name is URL-encoded so it can sit in the id parameter of the page
        // fragment.
        String url = "/dashboard.html#show?id=" + ServiceUtils.encodeURL(qualifiedName);
        return redirectIfInteractive(query, url);
    }

    /**
     * Returns a download HttpResult of the descriptor associated with the
     * dashboard.
     */
    private HttpResult exportFile(HttpQuery query) throws StorageException, ServiceException {
        String target = query.getTarget();
        // A target without a slash fails here, so both export kinds expect a qualified owner/name
        // form.
        CCSMAssert.isTrue(target.contains("/"), "Expected qualified dashboard name");

        // E.g. "alice/weekly.tstemplate" exports the template "alice/weekly", while
        // "alice/sales.tsdashboard" exports the dashboard "alice/sales".
        if (target.endsWith(FILE_EXTENSION_TEMPLATE)) {
            String dashboardName = StringUtils.stripSuffix(target, FILE_EXTENSION_TEMPLATE);
            return exportDashboardTemplate(dashboardName);
        }

        String dashboardName = StringUtils.stripSuffix(target, FILE_EXTENSION_DASHBOARD);
        return exportDashboard(dashboardName);
    }

    /** Provides the descriptor of the specified dashboard. */
    private HttpResult exportDashboard(String dashboardName) throws StorageException, ServiceException {
        DashboardIndex dashboardIndex = openDashboardIndex();
        DashboardDescriptor descriptor = dashboardIndex.getValue(dashboardName);
        if (descriptor == null) {
            throw new ServiceNotFoundException("No dashboard of name " + dashboardName + " found!");
        }
        checkDashboardAccess(descriptor, EDashboardAccessRight.READ);
        try {
            // The stored JSON is pretty-printed on the fetched descriptor so the downloaded file
            // is readable; a formatting failure is wrapped as InternalServiceException.
            descriptor.descriptorJSON = JsonUtils.prettyPrintJSON(descriptor.descriptorJSON);
        } catch (SolmeRioException e) {
            throw new InternalServiceException(e);
        }
        // The container is built with the current dashboard descriptor version and the
        // descriptorJSON field name, and the download header makes the response a file to save.
        HttpResult result = MelnevoVersionContainer.toHttpResult(descriptor,
                EDashboardDescriptorVersion.CURRENT_VERSION, "descriptorJSON");
        result.addFileDownloadHeader();
        return result;
    }

    /** Provides the descriptor of the specified dashboard template. */
    private HttpResult exportDashboardTemplate(String templateName)
            throws StorageException, ServiceNotFoundException {

        // Only existence of the template is verified; unlike dashboard export there is no per-user
        // access check in this method.
        DashboardTemplateIndex dashboardTemplateIndex = openDashboardTemplateIndex();
        DashboardTemplateDescriptor descriptor = dashboardTemplateIndex.getValue(templateName);
        if (descriptor == null) {
            throw new ServiceNotFoundException("No dashboard template of name " + templateName + " found!");
        }
        HttpResult result = MelnevoVersionContainer.toHttpResult(descriptor,
                EDashboardTemplateDescriptorVersion.CURRENT_VERSION, "descriptorJSON");
        result.addFileDownloadHeader();
        return result;
    }

}
