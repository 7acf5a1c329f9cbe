/*
 * Lists the names of configured authentication servers for admins, either for one server type or
 * for every external type. process checks admin permission, opens the server option index and
 * branches on whether server-type was sent. Without it, the response is a map from lower-cased
 * type name to that type's server list; with it, the response is a bare list for the resolved
 * type. Each list comes from the type's provider reading the option index.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.enums.EnumUtils;

/** Service for listing the configured authentication servers. */
@ASolmeRioService(id = "list-authentication-servers", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for listing configured authentication servers.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Either a List<String> containing names of available servers for a given type or a Map<String,List<String>> that maps server types to a list of available servers.", description = "Returns a list of all available authentication servers.")
@ASolmeRioServiceParameterDoc(name = ServerListService.SERVER_TYPE_PARAMETER_NAME, description = "The server type for which all servers should be listed. If not set all servers for all types are listed.")
public class ServerListService extends SolmeRioServiceBase {

	/** The server type parameter name */
	public static final String SERVER_TYPE_PARAMETER_NAME = "server-type";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Checked before the parameter is read, so non-admins are refused regardless of input.
		getPermissions().checkAdminUsers();

		String serverType = query.getStringParameter(SERVER_TYPE_PARAMETER_NAME);

		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(getGlobalStorageSystem());

		// Only an absent parameter lists everything; an empty value is not null, so it goes to the
		// enum lookup instead.
		if (serverType == null) {
			return processListAllServers(query, optionIndex);
		}

		EAuthenticationTool tool = EnumUtils.valueOfIgnoreCase(EAuthenticationTool.class, serverType);
		if (tool == null) {
			// An unrecognised type is a bad request; this message text differs from the one
			// AuthenticationToolServiceBase uses for the same case.
			throw new BadRequestException("Authentication tool '" + serverType + "' not supported!");
		}

		return processListServersOfType(query, optionIndex, tool);
	}

	/** Lists all servers. */
	private HttpResult processListAllServers(HttpQuery query, ServerOptionIndex optionIndex) throws StorageException {
		// A HashMap, so the order of types in the serialized map is not fixed.
		Map<String, List<String>> serverLists = new HashMap<>();
		for (EAuthenticationTool serverType : EAuthenticationTool.values()) {
			// only list external server
			if (serverType.isExternal()) {
				IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);
				// Keys are the constant names lower-cased, the lower-case form the shared
				// server-type parameter description uses.
				serverLists.put(serverType.name().toLowerCase(), toolProvider.getServerList(optionIndex));
			}
		}

		return serializeObjectToHttp(serverLists, query);
	}

	/** Lists all servers of a given type. */
	private HttpResult processListServersOfType(HttpQuery query, ServerOptionIndex optionIndex,
			EAuthenticationTool serverType) throws StorageException {
		// Unlike the full listing, no isExternal filter applies here: any type the lookup accepts
		// is passed to its provider.
		IAuthenticationToolProvider toolProvider = AuthenticationToolUtils.getProvider(serverType);
		List<String> serverNames = toolProvider.getServerList(optionIndex);

		return serializeObjectToHttp(serverNames, query);
	}
}
