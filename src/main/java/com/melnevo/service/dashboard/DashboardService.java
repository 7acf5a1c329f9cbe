/*
 * Provides list, get, put and delete of dashboard descriptors keyed by qualified "owner/name"
 * names, on top of the generic element list service. The dashboard index is opened in the
 * precondition hook and kept in a field, so every other hook depends on that hook having run first
 * for the request. Reads are filtered or checked for read access, writes and deletes need
 * read-write access, and admin users permission bypasses these checks. Owners always come from the
 * name prefix, not from the submitted descriptor.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.EDashboardAccessRight;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * A service for managing of dashboard descriptors.
 */
@ASolmeRioService(id = "dashboards", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for managing (i.e. CRUD) of dashboard descriptions."
		+ " The element type managed are DashboardDescriptor instances. Note that for PUT operations the user "
		+ "transmitted as part of the dashboard description will be replaced by the user performing the query.")
public class DashboardService extends ElementListServiceBase<DashboardDescriptor> {

	/** The opened dashboard index. */
	private DashboardIndex dashboardIndex;

	/** Constructor. */
	public DashboardService() {
		super(DashboardDescriptor.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws StorageException {
		// The index reads the head and writes stamped with the current time; the field is replaced
		// on every call of this hook.
		dashboardIndex = (DashboardIndex) (Object) openGlobalIndex(DashboardIndex.class,
				HistoryAccessOption.readHeadWriteTimestampUnbranched(DateUtils.getNow().getTime()));
	}

	/** {@inheritDoc} */
	@Override
	protected DashboardDescriptor getElement(String elementName, HttpQuery query)
			throws StorageException, ServiceException {
		// A malformed name fails the assertion before any lookup; an unknown name returns null
		// without any access check.
		checkDashboardNameAndReturnOwner(elementName);
		DashboardDescriptor dashboard = dashboardIndex.getValue(elementName);
		if (dashboard != null) {
			DashboardServiceBase.checkDashboardAccess(dashboard, getPermissions(), getUser(),
					EDashboardAccessRight.READ);
		}
		return dashboard;
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		List<String> names = new ArrayList<>();
		// Names come from the already filtered listElements, so a user only receives names of
		// dashboards they may read.
		for (DashboardDescriptor dashboard : listElements()) {
			names.add(dashboard.getQualifiedName());
		}
		return CollectionUtils.toArray(names, String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected DashboardDescriptor[] listElements() throws StorageException {
		List<DashboardDescriptor> dashboards = new ArrayList<>();
		// Every stored dashboard is visited; non-admins skip entries they cannot read, while
		// admins receive all of them.
		for (DashboardDescriptor dashboard : dashboardIndex.getAllEntries().extractSecondList()) {
			if (!getPermissions().hasAdminUsersPermission() &&
					!dashboard.mayBeAccessedBy(getUser(), EDashboardAccessRight.READ)) {
				continue;
			}
			dashboards.add(dashboard);
		}
		return CollectionUtils.toArray(dashboards, DashboardDescriptor.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(String elementName, HttpQuery query) throws StorageException, ServiceException {
		checkDashboardNameAndReturnOwner(elementName);
		DashboardDescriptor dashboard = dashboardIndex.getValue(elementName);
		// Deleting an unknown dashboard is reported as not found rather than ignored.
		if (dashboard == null) {
			throw new ServiceNotFoundException("Dashboard not found: " + elementName);
		}
		DashboardServiceBase.checkDashboardAccess(dashboard, getPermissions(), getUser(),
				EDashboardAccessRight.READ_WRITE);
		dashboardIndex.removeValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected void putElement(String elementName, DashboardDescriptor element)
			throws StorageException, ServiceException {
		// Owner is taken from the name prefix and author from the requesting user, replacing what
		// the client sent; e.g. bob putting "alice/sales" stores owner alice and author bob,
		// provided bob has read-write access to the existing dashboard.
		String ownerFromName = checkDashboardNameAndReturnOwner(elementName);
		element.author = getUser().getUsername();
		DashboardDescriptor existingDashboard = dashboardIndex.getValue(elementName);
		if (existingDashboard != null) {
			DashboardServiceBase.checkDashboardAccess(existingDashboard, getPermissions(), getUser(),
					EDashboardAccessRight.READ_WRITE);
		} else if (!getPermissions().hasAdminUsersPermission() && !ownerFromName.equals(getUser().getUsername())) {
			// A non-admin may create a new dashboard only under their own name prefix; any other
			// prefix is refused as not found.
			throw new ServiceNotFoundException(
					"Dashboard '" + elementName + "' may only be created by user '" + ownerFromName + "'");
		}
		element.owner = ownerFromName;
		dashboardIndex.setValue(elementName, element);
	}

	/**
	 * Checks whether the name matches the required format of "owner/name" and returns the owner part of the name.
	 */
	public static String checkDashboardNameAndReturnOwner(String elementName) throws AssertionError {
		CCSMAssert.isTrue(elementName.contains("/"),
				"Expecting qualified name separator in dashboard name '" + elementName + "'");
		// Splits at the first slash only, so "alice/team/sales" yields the owner "alice", and a
		// name starting with a slash yields an empty owner.
		return elementName.split("/", 2)[0];
	}
}
