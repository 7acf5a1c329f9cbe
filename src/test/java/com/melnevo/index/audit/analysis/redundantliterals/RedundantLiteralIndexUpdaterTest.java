package com.melnevo.index.audit.analysis.redundantliterals;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Runs the redundant literal trigger every project gets. */
public class RedundantLiteralIndexUpdaterTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A literal used in two files is counted with both occurrences. */
	@Test
	public void testLiteralInTwoFilesCounted() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		analyse(runner, runner.commit(1000, Map.of("A.java", "class A { String s = \"customer-id\"; }",
				"B.java", "class B { String t = \"customer-id\"; }")));

		// The key is the literal as written in the source, quotes included; one occurrence in each
		// of two files gives 2.
		assertEquals(Integer.valueOf(2), runner.project.openProjectIndex(RedundantLiteralIndex.class,
				HistoryAccessOption.readHead("main")).getValue("\"customer-id\"").getCount());
	}

	/** A literal removed from a changed file no longer counts for that file. */
	@Test
	public void testLiteralRemovedFromChangedFile() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		Map<String, String> first = Map.of("A.java", "class A { String s = \"customer-id\"; }", "B.java",
				"class B { String t = \"customer-id\"; }");
		// Timestamps increase by 1000 per commit, so the second commit follows the first.
		long timestamp = 0;
		// The second commit changes only A.java; B.java keeps its occurrence, so the count drops
		// to 1.
		for (Map<String, String> files : List.of(first, Map.of("A.java", "class A { }"))) {
			analyse(runner, runner.commit(timestamp += 1000, files));
		}

		assertEquals(Integer.valueOf(1), runner.project.openProjectIndex(RedundantLiteralIndex.class,
				HistoryAccessOption.readHead("main")).getValue("\"customer-id\"").getCount());
	}

	/** Runs the content and the redundant literal triggers on the commit, as the worker does. */
	private static void analyse(ProfileProjectRunner runner, CommitDescriptor commit) throws Exception {
		// The content trigger runs before the literal trigger, as in the worker; both get the same
		// content delta, keyed by a different index name.
		runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
				Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta));
		runner.run(runner.trigger("RedundantLiteralIndexUpdater"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));
	}
}
