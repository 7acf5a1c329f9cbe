/*
 * Returns the stored change history of one dashboard, addressed by the request target as
 * "owner/name" after a leading slash. The raw "dashboards" store and its schema entry are opened,
 * and HistoryUtils reads every history entry for that name between the two bounds passed. Read
 * access is checked against the newest entry, then the whole list is serialized into the response.
 * A null or empty history is reported as not found.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.EDashboardAccessRight;

import java.util.List;

import org.solmerio.engine.index.shared.HistoryEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Dashboard service to obtain the change history (of a dashboard).
 */
@ASolmeRioService(id = "dashboard-history", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for obtaining the change history of a dashboard.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET,
		returnValue = "List<HistoryEntry<DashboardDescriptor>>",
		description = "Returns the history of dashboard changes for the dashboard given after the slash."
				+ " The JSON descriptor is not contained in the returned data to save communication bandwidth.")
public class DashboardHistoryService extends DashboardServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		SchemaEntry schemaEntry = getGlobalStorageSystem().getSchema().getEntry("dashboards");
		IStore rawStore = super.openStoreGlobal("dashboards", DashboardIndex.class);
		// The target arrives with a leading slash, e.g. "/alice/sales" becomes "alice/sales",
		// while "/sales" becomes "sales" and fails the assertion below because no slash is left.
		String dashboardName = StringUtils.stripPrefix(query.getTarget(), "/");
		CCSMAssert.isTrue(dashboardName.contains("/"), "Expected qualified dashboard name");
		// Reading through the raw store with the schema entry yields the list of stored versions
		// of this one entry within the given bounds, oldest first as used below.
		List<HistoryEntry<DashboardDescriptor>> dashboardHistory = HistoryUtils.getEntryHistory(dashboardName,
				DashboardDescriptor.class, 1L, 9223372036854775806L, rawStore,
				schemaEntry);
		if (dashboardHistory != null && !dashboardHistory.isEmpty()) {
			// Access is decided by the last entry alone, so the current owner and sharing of the
			// dashboard decide whether the whole list, older versions included, is returned.
			DashboardDescriptor latest = CollectionUtils.getLast(dashboardHistory).getValue();
			checkDashboardAccess(latest, EDashboardAccessRight.READ);
			return serializeObjectToHttp(dashboardHistory, query);
		}
		throw new ServiceNotFoundException("No dashboard of name " + dashboardName + " found!");
	}
}
