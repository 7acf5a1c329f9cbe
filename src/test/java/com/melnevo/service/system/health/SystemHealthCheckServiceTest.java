package com.melnevo.service.system.health;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.melnevo.index.MelnevoTestServer;

/** Reads health checks and metrics through a server without a licence. */
public class SystemHealthCheckServiceTest {

	/** The missing licence is reported as critical; the scheduler waiting for it as down; metrics are answered. */
	@Test
	public void testHealthWithoutLicence() throws Exception {
		MelnevoTestServer server = new MelnevoTestServer("");
		String health = server.get("health-check");
		// Without a licence, the overall status is CRITICAL.
		assertTrue(health, health.startsWith("Status summary: CRITICAL"));
		assertTrue(health, health.contains("LICENSE CRITICAL - No valid license found!"));
		assertTrue(health, health.contains("SCHEDULER CRITICAL - Scheduler is down"));
		String metrics = server.get("health-metrics");
		// The trailing space keeps "1" from matching a larger count such as 10.
		assertTrue(metrics, metrics.contains("users.enabled 1 "));
	}
}
