/*
 * Audit perspective service that checks the audit license before building the page and otherwise
 * uses the base perspective's processing. Without the license, the request fails as if the service
 * did not exist.
 */
package com.melnevo.ui.audit;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;

/**
 * Handles Audit
 */
@ASolmeRioServiceDoc(description = "Displays the audit perspective.")
public class MelnevoAuditPerspective extends MelnevoPerspectiveBase {
	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws StorageException, ServiceNotFoundException, InternalServiceException {

		// The license is checked on every request, so a change in licensing takes effect without a
		// restart of this service.
		if (!LicenseManager.getInstance().isAuditLicensed()) {
			// A not-found error is thrown instead of returning a result, so an unlicensed audit
			// perspective looks absent to callers.
			throw new ServiceNotFoundException("Audit perspective not enabled!");
		}
		// The base perspective only runs once the license check has passed.
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.architecture.MelnevoAuditPerspective";
	}
}
