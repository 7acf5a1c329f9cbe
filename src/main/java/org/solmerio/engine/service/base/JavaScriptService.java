/*
 * Serves the application JavaScript obtained from JavaScriptManager as a JavaScript response, and
 * supports caching by reporting a content hash and a one-hour maximum cache age. Both process and
 * generateContentHash go through getScript, which turns a SolmeRioException into an
 * InternalServiceException. The MD5 hash sits in a static field shared by all instances; it is
 * computed on the first generateContentHash call and reused afterwards.
 */
package org.solmerio.engine.service.base;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Service for serving the general JavaScript file for SolmeRio.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = JavaScriptService.SERVICE_NAME, scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the Javascript file based on the SolmeRio JavaScript manager.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the JavaScript file", description = "Returns the JavaScript code.")
public class JavaScriptService extends SolmeRioServiceBase implements
		ICacheableService {

	/** Name of this service. */
	public static final String SERVICE_NAME = "solmerio-application";

	/** Hash of the generated JavaScript file. */
	private static String scriptHash = null;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// Each call asks the manager for the script again; this class keeps only the hash, not the
		// script text.
		return new HttpResult(EMimeType.JAVASCRIPT, getScript());
	}

	/** Returns the SolmeRio generated JavaScript file. */
	private String getScript() throws InternalServiceException {
		try {
			return JavaScriptManager.getInstance().obtainScript(getLogger());
		} catch (SolmeRioException e) {
			// Callers see only a ServiceException subtype; the original exception is kept as cause
			// and its message is appended.
			throw new InternalServiceException(
					"Could not obtain JavaScript: " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String generateContentHash(HttpQuery query) throws ServiceException {
		// as the contents of this service never change at runtime,
		// the hash can be cached
		if (scriptHash == null) {
			// The hash covers the full script text; if getScript throws, scriptHash stays null and
			// the next call tries again.
			scriptHash = Digester.createMD5Digest(getScript());
		}

		return scriptHash;
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// 60 * 60 = 3600 seconds, i.e. clients may cache the script for one hour.
		return 60 * 60;
	}

}
