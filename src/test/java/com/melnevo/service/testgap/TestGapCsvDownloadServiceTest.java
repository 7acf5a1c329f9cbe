package com.melnevo.service.testgap;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.MelnevoTestServer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.service.ServiceServer;

/** Calls the Test Gap CSV service over HTTP on the methods the code change synchronizer found in two commits. */
public class TestGapCsvDownloadServiceTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Each method of the changed file is a row with its state since the baseline between the commits. */
	@Test
	public void testCsvListsMethods() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		// Two rounds commit at times 1000 and 2000, so the baseline 1500 in the request falls
		// between them.
		for (int round = 1; round <= 2; round++) {
			CommitDescriptor commit = runner.commit(1000 * round, Map.of("A.java",
					"class A {\n int m(int a) {\n return a + " + round + ";\n }\n void n(int c) { c++; }\n}\n"));
			// Each trigger is run with the delta of the index named in its map, in this order in
			// both rounds.
			runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
					Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta));
			runner.run(runner.trigger("PathByNameIndexUpdater"), commit,
					Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));
			runner.run(runner.trigger("ElementHistoryUpdater"), commit,
					Map.of(ProjectRepositoryChangeIndex.INDEX_NAME, runner.changeDelta));
			runner.run(runner.trigger("CodeChangeIndexSynchronizer"), commit,
					Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));
		}
		ServiceServer server = ProfileProjectRunner.startServer(runner.storage);
		try {
			String csv = new MelnevoTestServer(server.getPort()).get("p/p/tga-csv?baseline=1500");
			// Regions are inclusive character offsets: m runs from its "int" at 11 to its closing
			// brace at 42. No test ran, so the changed m is an untested modification.
			assertEquals("Uniform Path,Method Name,Method Region,Test State\r\nA.java,m,11-42,Untested modification\r\n"
					+ "A.java,n,45-66,Unchanged\r\n", csv);
		} finally {
			// The server is stopped even when the assertion fails.
			server.stopServer();
		}
	}
}
