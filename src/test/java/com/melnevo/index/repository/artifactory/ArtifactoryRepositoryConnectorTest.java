/*
 * Tests the Artifactory connector against an HTTP server started inside the test, plus a local git
 * repository. The first test serves a repository list, an AQL search result and a zip archive,
 * then runs the change retriever. It checks the commit time taken from the archive name, the
 * stored change entries and the log entry. The second test checks that project creation rejects a
 * start revision that the git repository named by the timestamp interpretation does not contain.
 */
package com.melnevo.index.repository.artifactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.LicensedProjectRun;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** Imports the archives of an Artifactory project through its change retriever, from a local Artifactory server. */
public class ArtifactoryRepositoryConnectorTest {

	/** Holds the git repository of the timestamp interpretation. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A project with the required options and a timestamp extraction pattern (no prefix or branch pattern) imports
	 * its archive at the date named in the archive path, read with the default interpretation.
	 */
	@Test
	public void testImportArchiveWithPathDate() throws Exception {
		// Port 0 lets the system choose a free port on the loopback address, and the chosen port
		// is read back when the account is stored.
		HttpServer artifactory = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The try block closes the zip stream, which finishes the archive, before any request can
		// read its bytes.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("src/a.csv"));
			out.write("one".getBytes(StandardCharsets.UTF_8));
		}
		// One handler serves every path: the repository list names "builds", the AQL search
		// returns the single archive app-20261207-152824.zip, and any other path gets the zip
		// bytes.
		artifactory.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = zip.toByteArray();
			if (path.equals("/artifactory/api/repositories")) {
				body = "[{\"key\":\"builds\"}]".getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/artifactory/api/search/aql")) {
				body = ("{\"results\":[{\"repo\":\"builds\",\"path\":\"app\",\"name\":\"app-20261207-152824.zip\","
						+ "\"created\":\"2026-12-09T08:00:00.000Z\"}]}").getBytes(StandardCharsets.UTF_8);
			}
			// The declared length equals the body size, so the client reads exactly one response.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		artifactory.start();

		LicensedProjectRun run = new LicensedProjectRun(ArtifactoryRepositoryConnectorDescriptor.class);
		run.storeAccount("art", "http://127.0.0.1:" + artifactory.getAddress().getPort() + "/");
		// The options come as name and value pairs, and the pattern's group captures
		// "20261207-152824" from the archive name.
		run.createProject(true, "p", "Artifactory", "Account", "art", "Repository identifier", "a", "Repository",
				"builds", "Included file names", "**", "Timestamp Extraction Pattern", "app-(.*)\\.zip");
		CommitDescriptor commit = run.runTrigger("p", ArtifactoryRepositoryConnectorDescriptor.ARTIFACTORY_CHANGE_RETRIEVER,
				null);
		// The server is stopped at once with no delay, because the trigger has already fetched
		// everything it needs.
		artifactory.stop(0);

		SchemaAwareStorageSystem project = run.project("p");
		List<String> changes = new ArrayList<>();
		for (RepositoryChangeEntry entry : project.openProjectIndex(RepositoryChangeIndex.class, "a-repositorychanges", null)
				.getChanges()) {
			changes.add(entry.getPath() + "@" + entry.getCommit());
		}
		// The expected time is the date from the archive name, parsed in the JVM's default time
		// zone, and not the "created" date of the search result.
		long date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-07 15:28:24").getTime();
		assertEquals(new CommitDescriptor("master", date), commit);
		// The single change is the zip entry's path joined with the commit, which renders as
		// "master:" plus the timestamp.
		assertEquals(List.of("src/a.csv@master:" + date), changes);
		// Exactly one log entry exists across the whole time range.
		assertEquals(1, project.openProjectIndex(RepositoryLogIndex.class, null).getEntries(0, Long.MAX_VALUE).size());
	}

	/**
	 * With timestamps interpreted as commits of a local git repository, a start revision that is no commit there is
	 * rejected as invalid when the project is validated.
	 */
	@Test
	public void testStartRevisionNotInGitRepositoryIsInvalid() throws Exception {
		// The freshly initialized repository has no commits, so "unknown" cannot resolve to a
		// revision in it.
		File dir = folder.newFolder("repo");
		Git.init().setDirectory(dir).call().close();
		LicensedProjectRun run = new LicensedProjectRun(ArtifactoryRepositoryConnectorDescriptor.class);
		// The Artifactory account points to port 1 on loopback, where no server of this test
		// listens.
		run.storeAccount("art", "http://127.0.0.1:1/");
		// The interpretation "git:git" refers to this account, named "git", which points at the
		// local repository by file URL.
		run.storeAccount("git", "file://" + dir.getAbsolutePath());
		try {
			run.createProject(true, "p", "Artifactory", "Account", "art", "Repository identifier", "a", "Repository",
					"builds", "Included file names", "**", "Timestamp Extraction Pattern", "app-(.*)\\.zip",
					"Timestamp Interpretation", "git:git", "Start revision", "unknown");
			// This line is reached only if creation accepts the start revision, and it fails the
			// test.
			throw new AssertionError("unknown start revision accepted");
		} catch (ProjectConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Start revision is not a valid date or revision"));
		}
	}
}
