package org.solmerio.engine.service.base;

import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Service for providing an empty JavaScript file. This is used, for example, to
 * provide the deps.js file required by closure in development mode. This way,
 * we can avoid multiple error messages.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "deps.js", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides an empty JavaScript file consisting of a single "
		+ "space. This is used, for example, to provide the deps.js file required by closure in "
		+ "development mode. This way, we can avoid multiple error messages.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "a JavaScript file.", description = "Provides an empty JavaScript file.")
public class EmptyJavaScriptService extends AutoCachingServiceBase {

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) {
		// The body is a single space rather than an empty string, as the service documentation
		// above states.
		return new HttpResult(EMimeType.JAVASCRIPT, " ");
	}
}
