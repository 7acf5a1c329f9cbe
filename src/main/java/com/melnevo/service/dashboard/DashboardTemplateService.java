/*
 * Stores, lists and deletes dashboard templates in a global template index keyed by template name,
 * as a web service over the element-list base class. The index is opened per query in the
 * precondition hook and kept in a field that the other methods read, so that hook must run before
 * them. Writes and deletes go through a shared permission check: admins may act on any template,
 * other users only on templates they own or on names not yet taken. A stored template gets the
 * current user as owner, and its project and path values are replaced by placeholders.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.templates.DashboardTemplateDescriptor;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Service for managing (i.e. CRUD) of dashboard templates. */
@ASolmeRioService(id = "dashboard-templates", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for managing (i.e. CRUD) of dashboard templates."
		+ "The element type managed are DashboardTemplateDescriptor instances.")
public class DashboardTemplateService extends ElementListServiceBase<DashboardTemplateDescriptor> {

	/**
	 * Group 1 is the JSON key with its opening quote, group 2 the shortest value up to the next
	 * quote, and group 3 the closing quote, so a replacement can keep groups 1 and 3 and swap only
	 * the value.
	 */
	private static final String JSON_PROJECT_PATTERN = "(\"project\":\\s*\")(.*?)(\")";
	private static final String JSON_PATH_PATTERN = "(\"path\":\\s*\")(.*?)(\")";
	public static final String PROJECT_PLACEHOLDER = "<PROJECT>";
	public static final String PATH_PLACEHOLDER = "<PATH>";

	private DashboardTemplateIndex dashboardTemplateIndex;

	/** Constructor. */
	public DashboardTemplateService() {
		super(DashboardTemplateDescriptor.class);
	}

	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws StorageException {
		// The other overrides use this field without opening the index themselves, so they depend
		// on this call having run for the current query.
		this.dashboardTemplateIndex = openGlobalIndex(DashboardTemplateIndex.class, null);
	}

	@Override
	protected DashboardTemplateDescriptor getElement(String dashboardTemplateName, HttpQuery query)
			throws StorageException {
		return dashboardTemplateIndex.getValue(dashboardTemplateName);
	}

	@Override
	protected String[] listElementNames() throws StorageException {
		return CollectionUtils.toArray(dashboardTemplateIndex.getAllKeys(), String.class);
	}

	@Override
	protected DashboardTemplateDescriptor[] listElements() throws StorageException {
		// Each index entry pairs a name with a descriptor; only the descriptors are returned,
		// without their keys.
		List<DashboardTemplateDescriptor> list = dashboardTemplateIndex.getAllEntries().extractSecondList();
		return list.toArray(new DashboardTemplateDescriptor[0]);
	}

	@Override
	protected void deleteElement(String dashboardTemplateName, HttpQuery query)
			throws StorageException, ServiceException {
		checkPermission(dashboardTemplateName);
		dashboardTemplateIndex.removeValue(dashboardTemplateName);
	}

	@Override
	protected void putElement(String dashboardTemplateName, DashboardTemplateDescriptor dashboardTemplateDescriptor)
			throws StorageException, ServiceException {
		// Runs before anything is changed, so a refused write leaves the stored template as it
		// was.
		checkPermission(dashboardTemplateName);

		// The owner is set from the requesting user whatever the client sent, which is the value
		// the ownership check in checkPermission later compares against.
		dashboardTemplateDescriptor.owner = getUser().getUsername();
		dashboardTemplateDescriptor.descriptorJSON = insertProjectPlaceholders(dashboardTemplateDescriptor.descriptorJSON);

		dashboardTemplateIndex.setValue(dashboardTemplateName, dashboardTemplateDescriptor);
	}

	static String insertProjectPlaceholders(String originalDashboardDescription) {
		// Every match is replaced, so "project": "alpha" becomes "project": "<PROJECT>", and the
		// path values are then handled the same way with <PATH>.
		String newDashboardDescription = originalDashboardDescription.replaceAll(JSON_PROJECT_PATTERN,
				"$1" + PROJECT_PLACEHOLDER + "$3");
		return newDashboardDescription.replaceAll(JSON_PATH_PATTERN, "$1" + PATH_PLACEHOLDER + "$3");
	}

	@SuppressWarnings("contrast:EXPLICIT_BRANCHING")
	protected void checkPermission(String dashboardTemplateName) throws StorageException, ServiceException {
		// The template name is checked with the dashboard naming rules before any lookup; the
		// owner this call returns is not used here.
		DashboardService.checkDashboardNameAndReturnOwner(dashboardTemplateName);
		if (getPermissions().hasAdminUsersPermission()) {
			return;
		}
		// A missing template means a new name, which any user may create; only an existing
		// template owned by someone else is refused.
		DashboardTemplateDescriptor existingElement = dashboardTemplateIndex.getValue(dashboardTemplateName);
		if (existingElement != null) {
			if (!existingElement.owner.equals(getUser().getUsername())) {
				// A non-owner gets a not-found error rather than a permission error.
				throw new ServiceNotFoundException(
						"User " + getUser() + " is not owner of template " + existingElement.name);
			}
		}
	}

}
