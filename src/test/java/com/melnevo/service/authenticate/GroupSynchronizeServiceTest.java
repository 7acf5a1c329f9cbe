package com.melnevo.service.authenticate;

import static org.junit.Assert.assertEquals;

import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.service.client.InMemoryCrowdClient;
import com.melnevo.index.MelnevoTestServer;

import org.junit.Test;

/** Calls the group synchronization through the server. */
public class GroupSynchronizeServiceTest {

	/** Synchronizing the groups of a configured Crowd server answers "success" once the job is scheduled. */
	@Test
	public void testSynchronizeGroupsAnswersSuccess() throws Exception {
		// The in-memory Crowd client is registered under the URL and credentials that the server
		// option names below.
		RestCrowdClientFactory.register("https://crowd.example.com", new InMemoryCrowdClient("melnevo", "app-secret"));
		MelnevoTestServer server = new MelnevoTestServer("");
		assertEquals("success", server.call("PUT", "options/server?name=auth.crowd.server/corp",
				"{\"url\":\"https://crowd.example.com\",\"applicationName\":\"melnevo\","
						+ "\"applicationPassword\":\"app-secret\",\"userServer\":\"crowd:corp\"}").body());
		// "success" means the synchronization job was scheduled, not that the groups were already
		// synchronized.
		assertEquals("success", server.get("synchronize-groups?server-name=corp&server-type=crowd"));
	}
}
