/*
 * Synchronizes groups with a remote authentication server for an admin caller. Request handling
 * comes entirely from AuthenticationToolServiceBase. This class plugs in the provider's group
 * synchronize strategy for the named server. Only that strategy acts on the query, so any handling
 * of a single group versus all groups lies there, not here.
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
 * HTTP service to synchronize all existing groups
 */
@ASolmeRioService(id = "synchronize-groups", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for synchronizing all groups in Melnevo with a remote server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String> containing names of synchronized groups or String with the synchronized group name", description = "Synchronizes all groups with a remote server. "
		+ "Will also automatically update all users in the groups."
		+ "In case groups are deleted on the server, the process will remove all users (and additional remote server information) from them, but will not delete them, in order to preserve access rights."
		+ "Supports synchronization of a single group.")
@ASolmeRioServiceParameterDocs({
		// group is the only parameter not marked required, and nothing here or in the base reads
		// it; when it is absent, the query simply reaches the strategy without it.
		@ASolmeRioServiceParameterDoc(name = "server-name", description = AuthenticationToolServiceBase.SERVER_NAME_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "server-type", description = AuthenticationToolServiceBase.SERVER_TYPE_PARAMETER_DESCRIPTION, required = true),
		@ASolmeRioServiceParameterDoc(name = "group", description = "The name of that group that should be synchronized.") })
public class GroupSynchronizeService extends AuthenticationToolServiceBase {
	// Receives the option index the base class has already opened; the base later passes that same
	// index to the strategy's process call.
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider toolProvider,
																		  String serverName,
																		  ServerOptionIndex optionIndex)
			throws StorageException, BadRequestException {
		return toolProvider.createGroupSynchronizeStrategy(optionIndex, serverName, getLogger());
	}
}
