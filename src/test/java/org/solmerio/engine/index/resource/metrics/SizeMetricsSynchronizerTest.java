/*
 * Runs the triggers of a profile project through ProfileProjectRunner: first the content
 * synchronizer, then size metrics, and in the second test also the directory aggregation. Each
 * trigger gets the changed keys under the name of the store it reads. The order matters because
 * each trigger reads what the previous one wrote.
 */
package org.solmerio.engine.index.resource.metrics;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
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
		// Metric values are compared as doubles.
		assertEquals(List.of(1.0, 5.0, 3.0),
				List.of(metrics.getValue("files", "A.java"), metrics.getValue("loc", "A.java"),
						metrics.getValue("sloc", "A.java")));
	}

	/**
	 * Two commits, the second changing only A: the last change of A is the second commit's time, of B the first's, and
	 * of their directory the later of both.
	 */
	@Test
	public void testLastChangeOfFilesAndDirectory() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		// The TreeMap orders the commits by time, so 1000 runs before 2000; Map.of alone gives no
		// order.
		Map<Long, Map<String, String>> commits = new TreeMap<>(
				Map.of(1000L, Map.of("src/A.java", "class A {}\n", "src/B.java", "class B {}\n"), 2000L,
						Map.of("src/A.java", "class A { int a; }\n")));
		for (Map.Entry<Long, Map<String, String>> files : commits.entrySet()) {
			CommitDescriptor commit = runner.commit(files.getKey(), files.getValue());
			runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
					Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta));
			runner.run(runner.trigger("SizeMetricsSynchronizer"), commit,
					Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));
			// Directory keys are "last-change", the separator and a path, built only from the
			// files of that commit; in the second commit that is just src/A.java.
			List<String> keys = files.getValue().keySet().stream()
					.map(path -> "last-change" + MetricsIndex.SEPARATOR + path).toList();
			runner.run(runner.trigger("MetricDirectoryIndexSynchronizer"), commit,
					Map.of(MetricsIndex.INDEX_NAME, KeyDelta.fromStrings(keys, List.of())));
		}

		HistoryAccessOption head = HistoryAccessOption.readHead("main");
		// The position of the Last Change Date value is looked up in the schema rather than
		// assumed.
		int position = runner.project.openProjectIndex(MetricSchemaIndex.class, "metric-schema", head).getSchema(false)
				.getValuePosition("Last Change Date");
		MetricDirectoryEntry directory = runner.project.openProjectIndex(MetricDirectoryIndex.class,
				MetricDirectoryIndex.INDEX_NAME, head).getValue("src");
		// A changed at 2000, B only at 1000, and the directory takes the later of its children,
		// 2000.
		assertEquals(List.of(2000L, 1000L, 2000L),
				List.of(directory.getChildMetricsMap().get("src/A.java")[position],
						directory.getChildMetricsMap().get("src/B.java")[position], directory.getValue(position)));
	}
}
