/*
 * Anonymous, global web UI service bound to index.html that ignores the query and answers every
 * request with a redirect to the default perspective.
 */
package com.melnevo.ui.base;

import com.melnevo.ui.EMelnevoPerspective;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;

/**
 * Service that answers to index.html and redirects to the default perspective.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "index.html", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Always answers with a redirect to the default perspective.")
public class IndexPageService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) {
		// The target comes from the DEFAULT perspective entry, so changing that entry changes
		// where index.html leads.
		String link = EMelnevoPerspective.DEFAULT.createLink();
		// The service's own info is passed with the link to build the redirect result.
		return HttpResult.createRedirect(link, getServiceInfo());
	}

}
