package org.solmerio.engine.service.shared.client;

import org.apache.http.client.methods.HttpPut;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.ListMap;

/** Client for calls of the services of a (remote) server. */
public class ServiceClient {

	/** Target of the users service for the current user. */
	private static final String CURRENT_USER = ":current";

	/** Returns the content of the element (null if not found). */
	public TokenElementInfo getTokenElementInfo(String uniformPath, String projectName, ServerDetails server,
			ListMap<String, String> options) throws ServiceCallException {
		// Returns null when the server answers 404.
		return ServiceClientUtils.uniformPathGetCall("content", TokenElementInfo.class, uniformPath, projectName,
				server, options);
	}

	/** Blacklists the finding given by the info in the project. */
	public void addFindingBlacklistInfo(String project, FindingBlacklistInfo info, ServerDetails server)
			throws ServiceCallException {
		// The finding ID is appended as encoded path segments after the service URL.
		String url = ServiceClientUtils.getServiceUrl(server, project, "finding-blacklist")
				+ ServiceClientUtils.encodeUniformPath(info.getFindingId());
		HttpPut put = ServiceClientUtils.createPut(url, info);
		// Reading the result as String keeps the response body from being parsed as XML.
		ServiceClientUtils.executeRequest(ServiceClientUtils.getHttpClient(server), put, String.class);
	}

	/** Returns the names of the projects visible to the user. */
	public String[] getProjectList(ServerDetails server) throws ServiceCallException {
		// A null project leaves out the "p/<project>/" segment.
		return ServiceClientUtils.simpleGetCall("projects", String[].class, null, server);
	}

	/** Returns whether the server can be reached with the credentials. */
	public boolean canConnect(ServerDetails server) {
		try {
			// A 404 (null result) and any failed call both count as not connectable.
			return ServiceClientUtils.simpleGetCall("service-api-info", String.class, null, server) != null;
		} catch (ServiceCallException e) {
			return false;
		}
	}

	/** Returns the user of the credentials. */
	public User getCurrentUser(ServerDetails server) throws ServiceCallException {
		// The cast selects the ListMap overload. A bare null would be ambiguous with the String...
		// overload.
		return ServiceClientUtils.uniformPathGetCall("users", User.class, CURRENT_USER, null, server,
				(ListMap<String, String>) null);
	}

	/** Returns the user group with the given name (null if not found). */
	public UserGroup getUserGroup(String groupName, ServerDetails server) throws ServiceCallException {
		return ServiceClientUtils.uniformPathGetCall("user-groups", UserGroup.class, groupName, null, server,
				(ListMap<String, String>) null);
	}
}
