/*
 * Serves the system page only to users whose permissions allow viewing system status, and sends
 * everyone else a short plain-text refusal. Permitted requests go to the shared perspective
 * handling, which is given the fixed client class name below.
 */
package com.melnevo.ui.system;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EMimeType;

/** Displays the system perspective. Only accessible with permission to view the system status. */
@ASolmeRioServiceDoc(description = "Displays the system perspective.")
public class MelnevoSystemPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws StorageException, ServiceNotFoundException, InternalServiceException {
		// The check runs before any base-class work, so a refused request never reaches it.
		if (!info.getPermissions().mayViewSystemStatus()) {
			// The refusal is returned as a normal plain-text result, not thrown as an exception.
			return new HttpResult(EMimeType.PLAIN, "Forbidden: Only accessible by project administrators.");
		}

		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.system.MelnevoSystemPerspective";
	}

}
