/*
 * Starts a loopback HTTP server that records each request's method, URI and body and answers every
 * request with the same JSON carrying a Code-Review label. A Gerrit project with voting enabled
 * gets two commits on branch gerrit-42, written straight into its commit and log indices. The
 * upload trigger is then created and initialized for the second commit, as the worker would do it,
 * and executed. After the server is stopped, exactly one request must have been made: a POST of
 * the review for change 42 at revision bbb.
 */
package com.melnevo.index.repository.git.gerrit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.LicensedProjectRun;
import org.solmerio.engine.index.run.RecordingLogger;
import org.solmerio.engine.index.run.performance.SectionProfilingMonitor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Runs the Gerrit result upload of a project as the worker runs it, against a local server answering as Gerrit. */
public class GerritAnalysisResultUploadTriggerTest {

	/**
	 * A project with voting on and no authentication mode set finds the two commits of its change branch and posts a
	 * review with a vote and the title of the last commit for the last patch set.
	 */
	@Test
	public void testUploadReviewForPatchSet() throws Exception {
		// The handler fills this list on the server's thread, and the test reads it only after the
		// server has been stopped.
		List<String> requests = new ArrayList<>();
		HttpServer gerrit = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gerrit.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Gerrit puts the prefix )]}' and a newline before its JSON, so the client has to
			// strip it before parsing.
			byte[] body = ")]}'\n{\"labels\":{\"Code-Review\":\"1\"}}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		gerrit.start();

		LicensedProjectRun run = new LicensedProjectRun(GerritRepositoryConnectorDescriptor.class);
		run.storeAccount("gerrit", "http://127.0.0.1:" + gerrit.getAddress().getPort() + "/");
		run.createProject(false, "p", "Gerrit", "Account", "gerrit", "Repository identifier", "g", "Project Name",
				"proj", "Included file names", "**", "Enable Voting", "true");
		SchemaAwareStorageSystem project = run.project("p");
		CommitDescriptorIndex commits = project.openProjectIndex(CommitDescriptorIndex.class, null);
		RepositoryLogIndex log = project.openProjectIndex(RepositoryLogIndex.class, null);
		// Change number 42 comes from the branch name gerrit-42, as the asserted URI /a/changes/42
		// shows.
		CommitDescriptor first = new CommitDescriptor("gerrit-42", 1000);
		CommitDescriptor second = new CommitDescriptor("gerrit-42", 2000);
		commits.insertCommit(new ParentedCommitDescriptor(first, List.of()));
		// The second commit has the first as its parent, so the trigger finds both commits of the
		// change branch.
		commits.insertCommit(new ParentedCommitDescriptor(second, List.of(first)));
		log.setEntry(new RepositoryLogEntry("aaa", first, "First", "ann", 1, 0, 0, "g"));
		// Only the message's first line, Fix parser, must show up in the review title; the body
		// after the blank line must not.
		log.setEntry(new RepositoryLogEntry("bbb", second, "Fix parser\n\nDetails", "ann", 0, 1, 0, "g"));

		RecordingLogger logger = new RecordingLogger();
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase
				.createTrigger(GerritAnalysisResultUploadTrigger.class.getName());
		// The job is for the second commit, whose log revision bbb is the last patch set the
		// review is posted to.
		trigger.init(new JobDescriptor("p", GerritAnalysisResultUploadTrigger.class, second), run.storage, logger,
				run.loader, new SectionProfilingMonitor());
		trigger.execute();
		gerrit.stop(0);

		// On failure the logger's messages are shown, which explains why no request or more than
		// one was made.
		assertEquals(logger.getMessages().toString(), 1, requests.size());
		String request = requests.get(0);
		assertTrue(request, request.startsWith("POST /a/changes/42/revisions/bbb/review "));
		// The server answered with the label value "1", yet the posted vote is "+1", so the vote
		// is built by the trigger rather than copied from the answer.
		assertTrue(request, request.contains("\"Code-Review\":\"+1\""));
		// The title's inner quotes are escaped, as they must be inside the JSON request body.
		assertTrue(request, request.contains("Melnevo Review for Commit: \\\"Fix parser\\\""));
	}
}
