package org.solmerio.engine.service.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.melnevo.index.MelnevoTestServer;

/** Downloads the service/user matrix through a server that logs the users of the calls. */
public class ServiceUserMatrixLogUserTest {

	/** A call of an unknown service is logged with its user and counted for the user. */
	@Test
	public void testUnknownServiceCountsForUser() throws Exception {
		MelnevoTestServer server = new MelnevoTestServer("servicelog.loguser=true");
		assertEquals(404, server.call("GET", "no-such-service/", null).statusCode());
		String matrix = server.get("service-user-matrix-log");
		// With user logging on, the unknown service gets its own row with one call for the single
		// user.
		assertTrue(matrix, matrix.contains("\nno-such-service;1"));
	}
}
