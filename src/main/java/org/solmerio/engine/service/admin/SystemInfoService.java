/*
 * Answers a global GET request with system information. process first runs the permission check,
 * then has getSystemInfo gather data and serializes it in the query's requested form.
 * getSystemInfo joins two sources: every ProcessInfo entry stored in the global process-info
 * index, and the server configuration from the service info.
 */
package org.solmerio.engine.service.admin;

import java.util.List;

import org.solmerio.engine.index.run.ProcessInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service which returns {@link SystemInfo} objects.
 */
@ASolmeRioService(id = "system-info", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns system information.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns information about the system.", returnValue = "SystemInfo")
public class SystemInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The check runs before any index is opened or data is read.
		getPermissions().checkSystemStatus();

		// getSystemInfo is public, so other code can get the same object without going through
		// HTTP.
		SystemInfo info = getSystemInfo();
		return serializeObjectToHttp(info, query);
	}

	/** Returns the {@link SystemInfo} for this system. */
	public SystemInfo getSystemInfo() throws StorageException {
		ProcessInfoIndex index = openGlobalIndex(ProcessInfoIndex.class, null);

		ServerConfiguration serverConfiguration = getServiceInfo().getServerConfiguration();

		// Only the second element of each index entry, the ProcessInfo values, is kept; the entry
		// keys are dropped.
		List<ProcessInfoIndex.ProcessInfo> processInfos = index.getAllEntries().extractSecondList();
		return new SystemInfo(processInfos, serverConfiguration);
	}
}
