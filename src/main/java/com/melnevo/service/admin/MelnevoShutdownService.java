/*
 * Handles a global admin request that stops the running instance, or restarts it when the restart
 * parameter is true, by passing an exit code to the shutdown manager. The admin permission check
 * runs before the exit code is chosen, logged or handed to the shutdown manager.
 */
package com.melnevo.service.admin;

import org.solmerio.engine.index.run.ShutdownManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service that allows a user to shutdown the melnevo server.
 */
@ASolmeRioService(id = "shutdown", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows to shut down or restart a running Melnevo instance. Use with care.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = MelnevoShutdownService.RESTART_PARAMETER, description = "If this is true, a restart instead of a shutdown will be issued.")
public class MelnevoShutdownService extends SolmeRioServiceBase {

	/** The name of the restart request parameter. */
	public static final String RESTART_PARAMETER = "restart";

	/** Exit code signaling that a restart was requested. */
	private static final int RESTART_EXIT_CODE = 42;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		getPermissions().checkAdmin();
		// Zero stands for a plain shutdown and is kept unless the restart parameter reads as true,
		// in which case RESTART_EXIT_CODE replaces it, so a restart request passes 42 on to the
		// shutdown manager.
		int exitCode = 0;
		if (query.getBooleanParameter(RESTART_PARAMETER)) {
			exitCode = RESTART_EXIT_CODE;
		}

		// Logged at warn level before the shutdown call, so the request leaves a trace that
		// includes the chosen exit code.
		getLogger()
				.warn("User requested shutdown of instance with exit code "
						+ exitCode);
		// The shutdown is issued before SUCCESS is built, and the exit code is the only value
		// handed over.
		ShutdownManager.getInstance().shutdown(exitCode);

		return SUCCESS;
	}
}
