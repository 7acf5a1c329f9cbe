package com.melnevo.index.code_change;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.testgap.MethodInfoIndex;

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
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Runs the code change synchronizer of a Java project on two commits. */
public class CodeChangeIndexSynchronizerTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A method with parameters changed in the second commit (the unmatched regions being stored between the rounds)
	 * gives a change region of that commit and the file's methods in the method info index.
	 */
	@Test
	public void testChangedMethodGivesMethodInfo() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		// Trigger names are resolved once and used in both rounds.
		String content = runner.trigger("ContentIndexSynchronizer");
		String names = runner.trigger("PathByNameIndexUpdater");
		String history = runner.trigger("ElementHistoryUpdater");
		String changes = runner.trigger("CodeChangeIndexSynchronizer");
		// Round 1 has "return a + 1" at timestamp 1000, round 2 "return a + 2" at 2000, so only
		// method m changes.
		for (int round = 1; round <= 2; round++) {
			CommitDescriptor commit = runner.commit(1000 * round, Map.of("A.java",
					"class A {\n int m(int a, String b) {\n return a + " + round + ";\n }\n void n(int c) { c++; }\n}\n"));
			runner.run(content, commit, Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta));
			runner.run(names, commit, Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));
			// The history trigger gets the repository change delta, not the content delta.
			runner.run(history, commit, Map.of(ProjectRepositoryChangeIndex.INDEX_NAME, runner.changeDelta));
			runner.run(changes, commit, Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));
		}

		MethodInfoIndex methods = runner.project.openProjectIndex(MethodInfoIndex.class,
				HistoryAccessOption.readHead("main"));
		ChangeRegions regions = runner.project.openProjectIndex(CodeChangeIndex.class,
				HistoryAccessOption.readHead("main")).getValue("A.java");
		// The latest change in the queried range comes from the second commit.
		assertEquals(2000, regions.getMaximalTimestamp(0, 100));
		// Both methods of A.java, m and n, are listed.
		assertEquals(2, methods.getValue("A.java").keySet().size());
	}
}
