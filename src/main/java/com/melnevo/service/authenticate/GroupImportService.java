/*
 * Imports one group from a remote authentication server for an admin caller.
 * AuthenticationToolServiceBase performs the admin check, validates server-name and server-type,
 * opens the indexes and serializes the result. This class only supplies the provider's group
 * import strategy for the named server. That strategy receives the group, user and worker indexes
 * along with the query.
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
 * HTTP service to import groups. The results are obtained from the configured
 * remote server.
 */
@ASolmeRioService(id = "import-group", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for importing Melnevo groups from a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> containing names of imported users from the imported group", description = "Imports one group from a remote server.")
@ASolmeRioServiceParameterDocs({
		// group is marked required, but only server-name and server-type are checked before the
		// strategy runs; group travels to the strategy inside the query.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "group", description = "The name of the group that should be imported.", required = true) })
public class GroupImportService extends AuthenticationToolServiceBase {

	// The wiring matches the other services built on the same base; only the factory method called
	// on the provider differs.
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
																		  String serverName,
																		  ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException {
		return toolProvider.createGroupImportStrategy(optionIndex, serverName, getLogger());
	}
}
