package org.solmerio.engine.index.resource.metrics;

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

/** Runs the size metrics trigger every project gets. */
public class SizeMetricsSynchronizerTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A file with a comment and a blank line gives files 1, LOC counting all lines and SLOC the code lines. */
	@Test
	public void testSizeMetricsOfFile() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		CommitDescriptor commit = runner.commit(1000,
				Map.of("A.java", "// comment\nclass A {\n\n  String s = \"a\";\n}\n"));
		runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
				Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta));
		runner.run(runner.trigger("SizeMetricsSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));

		MetricsIndex metrics = runner.project.openProjectIndex(MetricsIndex.class, MetricsIndex.INDEX_NAME,
				HistoryAccessOption.readHead("main"));
		assertEquals(List.of(1.0, 5.0, 3.0),
				List.of(metrics.getValue("files", "A.java"), metrics.getValue("loc", "A.java"),
						metrics.getValue("sloc", "A.java")));
	}
}
