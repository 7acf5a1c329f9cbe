/*
 * Registers a global core service that synchronizes users with a named remote server over GET. Its
 * only code is the strategy hook: given a tool provider, the server name and that server's option
 * index, it returns the user-synchronize strategy the provider builds, handing over this service's
 * logger so the strategy writes to the same log.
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

/** Service for synchronizing all users in Melnevo with a remote server.*/
@ASolmeRioService(id = "synchronize-users", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for synchronizing all users in Melnevo with a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> names of updated users", description = "Synchronizes all users with a remote server.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "server-name", description = "The name of the remote server.", required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = "The type of the remote server (e.g. ldap or crowd).", required = true)
})
public class UserSynchronizeService extends AuthenticationToolServiceBase {

	// A StorageException or BadRequestException thrown by the provider is not caught here and goes
	// straight up to the caller.
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
			String serverName, ServerOptionIndex optionIndex) throws StorageException, BadRequestException {
		// The provider's factory takes the option index before the server name, the reverse of
		// this method's parameter order, so keep the arguments in this order when editing.
		return toolProvider.createUserSynchronizeStrategy(optionIndex, serverName, getLogger());
	}
}
