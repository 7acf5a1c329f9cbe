package org.solmerio.engine.service.admin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.melnevo.index.MelnevoTestServer;

/** Downloads the service/user matrix through a server that logs calls without users (the default). */
public class ServiceUserMatrixLogDownloadServiceTest {

	/** Calls logged as "anonymous" count for no user; the matrix lists the users. */
	@Test
	public void testMatrixWithoutLoggedUsers() throws Exception {
		MelnevoTestServer server = new MelnevoTestServer("");
		// This call is logged as anonymous, so the matrix keeps only its header line, which lists
		// admin.
		assertEquals(404, server.call("GET", "no-such-service/", null).statusCode());
		assertEquals("Target/User;admin", server.get("service-user-matrix-log").trim());
	}
}
