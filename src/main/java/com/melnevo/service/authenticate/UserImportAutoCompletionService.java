/*
 * Serves user-name auto-completion from a remote authentication server as a WEB_UI service.
 * AuthenticationToolServiceBase handles the request: the admin check, the required server-name and
 * server-type parameters, index opening and error translation. This class only tells the base to
 * use the provider's user auto-completion strategy for the named server. The base serializes the
 * suggestions that strategy returns.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * HTTP service to auto-complete user names. The results are obtained from the
 * configured remote server.
 */
@ASolmeRioService(id = "user-auto-completion", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for providing username auto-completion suggestions.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The suggested usernames.", description = "Returns a list of suggested usernames for auto-completion.")
@ASolmeRioServiceParameterDocs({
		// input is marked required, but neither this class nor its base reads or checks it; it
		// reaches the strategy only inside the query passed to the strategy's process call.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "input", description = "The current input that should be auto-completed.", required = true) })
public class UserImportAutoCompletionService extends AuthenticationToolServiceBase {

	// Called once per request after server-type has been resolved to a provider; the service's own
	// logger is handed to the strategy.
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
																		  String serverName,
																		  ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException {
		return toolProvider.createUserAutoCompletionStrategy(optionIndex, serverName, getLogger());
	}
}
