/*
 * Commits a class with two initialized fields and a method that overwrites a local before reading
 * it. It runs the content synchronizer and then the data flow findings trigger on that commit, and
 * checks that the only dead store message concerns the local.
 */
package com.melnevo.index.dataflow.deadstore;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Runs the data flow findings trigger of a Java project on a class with initialized fields. */
public class DeadStoreFieldInitializerTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Initialized fields give no dead store finding; a dead local store still does. */
	@Test
	public void testFieldInitializersGiveNoFinding() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		CommitDescriptor commit = runner.commit(1000, Map.of("A.java", "class A {\n"
				+ " private final java.util.List<String> Orders = new java.util.ArrayList<>();\n"
				+ " private int count = 0;\n"
				+ " int m(int a) {\n  int x = a * 2;\n  x = a * 3;\n  Orders.add(\"o\");\n  return count + x;\n }\n}\n"));
		// The content trigger runs first; the data flow trigger then gets the same content delta
		// under the token element index's name.
		runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
				Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta));
		runner.run(runner.trigger("DataFlowFindingsSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));

		List<IndexFinding> findings = runner.project.openProjectIndex(FindingsIndex.class,
				HistoryAccessOption.readHead("main")).getFindings("dataflow", List.of("A.java")).get(0);
		// The replaceAll keeps only the start line, so "A.java:5-5[..]" becomes "A.java:5", and
		// sorting makes the check independent of finding order.
		assertEquals(List.of("The value assigned to variable 'x' is never read@A.java:5"),
				findings.stream().map(finding -> finding.getMessage() + "@" + finding.getLocationString().replaceAll("-.*", ""))
						.sorted().collect(Collectors.toList()));
	}
}
