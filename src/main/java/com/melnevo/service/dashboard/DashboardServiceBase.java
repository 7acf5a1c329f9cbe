package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.date.DateUtils;

/** Base class for dashboard services. */
public abstract class DashboardServiceBase extends SolmeRioServiceBase {

	/**
	 * Returns the dashboard index, opened for reading the head and writing at the current time.
	 */
	protected DashboardIndex openDashboardIndex() throws StorageException {
		// Reads see the head, and writes are stamped with the time of this call. Open the index
		// per request so each write gets a current timestamp.
		return (DashboardIndex) (Object) openGlobalIndex(DashboardIndex.class,
				HistoryAccessOption.readHeadWriteTimestampUnbranched(DateUtils.getNow().getTime()));
	}

	/**
	 * Checks if the dashboard is accessible for the given user and if not throws a
	 * ServiceNotFoundException with a suitable error message.
	 */
	protected void checkDashboardAccess(DashboardDescriptor dashboard, EDashboardAccessRight accessRight)
			throws ServiceException, StorageException {
		// Uses the permissions and user of the current request.
		checkDashboardAccess(dashboard, getPermissions(), getUser(), accessRight);
	}

	/**
	 * Checks if the dashboard is accessible for the given user and if not throws a
	 * ServiceNotFoundException with a suitable error message. Users with admin users permission may access all
	 * dashboards.
	 */
	public static void checkDashboardAccess(DashboardDescriptor dashboard, ServicePermissions permissions, User user,
			EDashboardAccessRight accessRight) throws ServiceException, StorageException {
		// Admin users permission bypasses the descriptor's own rights check. A denial is raised as
		// not found, so to the caller it looks the same as a missing dashboard.
		if (!permissions.hasAdminUsersPermission() && !dashboard.mayBeAccessedBy(user, accessRight)) {
			throw new ServiceNotFoundException(
					"User " + user + " has no sufficient access rights for dashboard " + dashboard.name +
							". Required: " + accessRight);
		}
	}

	/**
	 * Returns the index of dashboard templates.
	 */
	protected DashboardTemplateIndex openDashboardTemplateIndex() throws StorageException {
		// Unlike the dashboard index, templates are opened without a history access option.
		return (DashboardTemplateIndex) (Object) openGlobalIndex(DashboardTemplateIndex.class, null);
	}
}
