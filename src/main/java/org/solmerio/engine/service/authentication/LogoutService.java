package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Logs the user out by invalidating the session token and deleting the
 * session cookie. Browsers are redirected to the login page.
 */
@ASolmeRioAnonymousService
public class LogoutService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		HttpResult result;
		// Anonymous, so a client whose session has already expired can still clear its cookie.
		if (query.getAcceptedTypes().contains(EMimeType.HTML)) {
			result = HttpResult.createRedirect("login.html", getServiceInfo());
		} else {
			result = createTextResult("success");
		}
		// The removal header goes onto whichever result was chosen, so browsers get the redirect
		// and the cookie deletion together.
		AuthenticationRequestHandler.removeSessionCookie(query, result, getServiceInfo(),
				openGlobalIndex(SessionIndex.class, null));
		return result;
	}
}
