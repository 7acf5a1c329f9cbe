package org.solmerio.engine.service.admin;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.Test;

import com.melnevo.index.MelnevoTestServer;

/** Counts the users of a project through the server. */
public class ProjectUserActivityServiceTest {

	/** A call of a project service counts its user once for the day. */
	@Test
	public void testUniqueProjectUsers() throws Exception {
		MelnevoTestServer server = new MelnevoTestServer("", "-l", "config/example.tsanalysisprofile", "config/example.tsproject");
		// The start of the current UTC day in milliseconds, used as the baseline and expected in
		// the result.
		long today = Instant.now().truncatedTo(ChronoUnit.DAYS).toEpochMilli();
		String query = "unique-project-users?projects=example&baseline=" + today;
		assertEquals("[[" + today + ",0]]", server.get(query));
		server.get("p/example/dir/");
		// The second call by the same user on the same day does not raise the count above 1.
		server.get("p/example/dir/");
		assertEquals("[[" + today + ",1]]", server.get(query));
	}
}
