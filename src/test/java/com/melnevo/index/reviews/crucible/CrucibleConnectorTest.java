/*
 * Starts a loopback HTTP server that answers Crucible REST paths by suffix. It serves one project
 * CR, no repositories, one review CR-1 in the filtered list, and that review's details with no
 * items; any other path gets an empty object. The project records a master default branch and one
 * log entry, as a repository connector would. Then the synchronizer, change retriever and
 * persister triggers run in that order, and the persister is handed the commit returned by the
 * retriever. After the server stops, the review index is read at that branch's head and the
 * crucible service is queried four ways.
 */
package com.melnevo.index.reviews.crucible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.MelnevoTestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.LicensedProjectRun;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Runs a project with a Crucible connector against a local server answering as Crucible. */
public class CrucibleConnectorTest {

	/**
	 * A project with a Crucible connector is created; its synchronizer, change retriever and persister store the
	 * review read from the server, and the crucible service answers for the project, the review, a commit and all reviews.
	 */
	@Test
	public void testCreateProjectAndSyncReview() throws Exception {
		HttpServer crucible = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		crucible.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The list answer and the details answer share these fields, so both describe the same
			// review.
			String review = "\"permaId\":{\"id\":\"CR-1\"},\"name\":\"First\",\"state\":\"Review\","
					+ "\"createDate\":\"2026-12-01T10:00:00.000+0000\"";
			String body = "{}";
			if (path.endsWith("/projects-v1")) {
				body = "{\"projectData\":[{\"key\":\"CR\"}]}";
			} else if (path.endsWith("/repositories-v1")) {
				body = "{\"repository\":[]}";
			} else if (path.endsWith("/reviews-v1/filter")) {
				body = "{\"reviewData\":[{" + review + "}]}";
			} else if (path.endsWith("/reviews-v1/CR-1/details")) {
				body = "{" + review + ",\"reviewItems\":{\"reviewItem\":[]}}";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The JSON content type is set on every answer, including the empty-object fallback.
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		crucible.start();

		LicensedProjectRun run = new LicensedProjectRun(CrucibleConnectorDescriptor.class);
		run.storeAccount("cru", "http://127.0.0.1:" + crucible.getAddress().getPort() + "/");
		run.createProject(true, "p", "Crucible", "Account", "cru");
		// the main branch and a commit, as the project's repository connector records them
		run.project("p").openProjectIndex(CommitDescriptorIndex.class, null).setDefaultBranchName("master");
		run.project("p").openProjectIndex(RepositoryLogIndex.class, null).setEntry(
				new RepositoryLogEntry("r1", new CommitDescriptor("master", 1000), "Fix", "ann", 0, 1, 0, "git"));
		run.runTrigger("p", CrucibleSynchronizer.class.getName(), null);
		// The retriever's returned commit is the one at which its reviews are stored, so the
		// persister and the reads below use it.
		CommitDescriptor commit = run.runTrigger("p", CrucibleChangeRetriever.BLOCK_NAME, null);
		run.runTrigger("p", CrucibleChangePersister.class.getName(), commit);
		crucible.stop(0);

		// The reviews are read at the head of the returned commit's branch, where the persister
		// stored them.
		ReviewIndex reviews = run.project("p").openProjectIndex(ReviewIndex.class,
				HistoryAccessOption.readHead(commit.getBranchName()));
		assertEquals("[CR-1]", reviews.getAllEntries().extractFirstList().toString());
		MelnevoTestServer server = new MelnevoTestServer(ProfileProjectRunner.startServer(run.storage).getPort());
		// The service root answers "true" for a project that has a Crucible connector.
		assertEquals("true", server.get("p/p/crucible/"));
		String review = server.get("p/p/crucible/?reviewId=CR-1");
		assertTrue(review, review.contains("\"name\":\"First\""));
		// The commit master:1000 is the log entry written above, and the answer has one empty list
		// because CR-1 has no review items that refer to it.
		assertEquals("[[]]", server.get("p/p/crucible/?commits=master:1000"));
		String all = server.get("p/p/crucible/?showAllReviews=true");
		// showAllReviews lists every stored review, so CR-1 must appear.
		assertTrue(all, all.contains("CR-1"));
	}
}
