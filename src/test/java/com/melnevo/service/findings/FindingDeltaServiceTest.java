package com.melnevo.service.findings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.MelnevoTestServer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.service.ServiceServer;

/** Calls the finding services over HTTP on the findings the tracker tracked in three commits. */
public class FindingDeltaServiceTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Only the finding in code changed after the baseline (not at it) counts as in changed code; the churn of a commit
	 * counts the finding in code changed by that commit.
	 */
	@Test
	public void testFindingsInCodeChangedAfterBaseline() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		String[] params = { "", "", "" };
		// each round adds a parameter to one more method; the empty blocks (findings) of all stay
		for (int round = 1; round <= 3; round++) {
			params[round - 1] = "int p";
			CommitDescriptor commit = runner.commit(1000 * round, Map.of("A.java", "class A {\n void m(" + params[0]
					+ ") { }\n void n(" + params[1] + ") { }\n void o(" + params[2] + ") { }\n}\n"));
			runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
					Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta));
			runner.run(runner.trigger("PathByNameIndexUpdater"), commit,
					Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));
			runner.run(runner.trigger("ElementHistoryUpdater"), commit,
					Map.of(ProjectRepositoryChangeIndex.INDEX_NAME, runner.changeDelta));
			for (String trigger : new String[] { "CodeChangeIndexSynchronizer", "GeneralChecksAnalysis" }) {
				runner.run(runner.trigger(trigger), commit, Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));
			}
			// The tracker's delta names A.java under the general-checks partition of the findings
			// index, joined by the key separator.
			runner.run(runner.trigger("FindingsTracker"), commit, Map.of(FindingsIndex.INDEX_NAME, KeyDelta.fromStrings(
					List.of("general-checks" + PartitionedIndexBase.KEY_SEPARATOR + "A.java"), List.of())));
		}
		ServiceServer server = ProfileProjectRunner.startServer(runner.storage);
		try {
			MelnevoTestServer client = new MelnevoTestServer(server.getPort());
			// After baseline 2000, only o (changed at 3000) is changed code. n, changed at 2000
			// itself, does not count.
			String delta = client.get("p/p/finding-delta/?t1=2000&t2=3000&numeric-delta-only=true");
			assertTrue(delta, delta.contains("\"numberOfFindingsInChangedCode\":1,"));
			String findings = client.get("p/p/findings/A.java?baseline=2000&include-changed-code-findings=true");
			assertEquals(findings, 2, findings.split("\"rawStartLine\":4").length);
			assertEquals(findings, 2, findings.split("\"id\":").length);
			// The newest commit (3000) changed only o, so its churn counts one finding in changed
			// code.
			String churn = client.get("p/p/finding-churn-count/1/newest");
			assertTrue(churn, churn.contains("\"findingsInChangedCode\":1,"));
		} finally {
			server.stopServer();
		}
	}
}
