/*
 * Serves the landing page as a single-page view, but only while user registration is enabled in
 * the server options. Otherwise the registration check throws ServiceNotFoundException before the
 * base class renders anything. The page starts the named main JavaScript class and adds this
 * package's own scripts and templates on top of the base ones.
 */
package com.melnevo.landing.view;

import com.melnevo.landing.registration.RegistrationService;
import com.melnevo.ui.base.MelnevoSinglePageBase;

import java.util.Arrays;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;

/**
 * View for the landing page.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "landing.html", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Displays the landing page.")
public class MelnevoLandingService extends MelnevoSinglePageBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException,
			InternalServiceException {
		// Runs before super.process, so with registration disabled the page is reported as not
		// found instead of rendered.
		RegistrationService.checkRegistrationEnabled(info.getGlobalStorageSystem());
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.landing.MelnevoLandingService";
	}

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		super.createJavaScriptFiles();

		// The list names the "bootstrap" namespace that BootstrapJSModule provides.
		addCustomJavaScriptAndSoyFromCurrentPackage(Arrays.asList("bootstrap"));
	}

}
