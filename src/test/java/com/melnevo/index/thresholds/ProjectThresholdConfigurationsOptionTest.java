package com.melnevo.index.thresholds;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.melnevo.index.MelnevoTestServer;

/** Sets a project's threshold configuration list through the project option service. */
public class ProjectThresholdConfigurationsOptionTest {

	/** An entry without a time (the neutral date) is accepted. */
	@Test
	public void testEntryWithoutTime() throws Exception {
		// The profile and project files create the project "example", which the service path
		// names.
		MelnevoTestServer server = new MelnevoTestServer("", "-l", "config/example.tsanalysisprofile", "config/example.tsproject");
		// The entry has no time field at all. Accepting it still answers "success".
		assertEquals("success", server.call("PUT", "p/example/project-options/project?name=threshold.configurations",
				"{\"thresholdConfigurationsWithTimeSpecification\":[{\"thresholdConfigurationName\":\"Melnevo Default\"}]}")
				.body());
	}
}
