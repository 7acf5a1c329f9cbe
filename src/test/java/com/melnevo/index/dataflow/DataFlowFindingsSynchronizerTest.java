/*
 * Builds project "p" with a findings index, a findings schema index and the data flow trigger,
 * stores one Java file in its content index through TokenElementAnalysisRun, and runs the trigger
 * with a delta that marks the file as added. It then reads the findings back from the "dataflow"
 * partition at the head of "main" and checks the single null dereference finding.
 */
package com.melnevo.index.dataflow;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.findings.TokenElementAnalysisRun;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Runs the data flow findings trigger directly on an in-memory store. */
public class DataFlowFindingsSynchronizerTest {

	/** Holds the executor's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Dereferencing a variable assigned null yields a null pointer finding at the dereference. */
	@Test
	public void testNullDereferenceGivesFinding() throws Exception {
		// The proxy only describes the project; the TokenElementAnalysisRun constructor adds the
		// commit and content indexes and creates it in memory.
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		String triggerName = proxy.createTrigger(new TriggerBuilder(
				"com.melnevo.index.dataflow.DataFlowFindingsSynchronizer", ETriggerConcurrency.PARALLEL));
		TokenElementAnalysisRun run = new TokenElementAnalysisRun(proxy, folder.getRoot());
		run.store(ELanguage.JAVA, Map.of("A.java",
				"class A {\n  int m() {\n    String s = null;\n    return s.length();\n  }\n}\n"));
		// Every index the executor asks for gets the same delta: A.java added, nothing removed.
		run.run(triggerName, indexName -> KeyDelta.fromStrings(List.of("A.java"), List.of()));

		// getFindings gives one list per path in the order passed, so element 0 is the list for
		// A.java.
		List<IndexFinding> findings = run.project.openProjectIndex(FindingsIndex.class, FindingsIndex.INDEX_NAME,
				HistoryAccessOption.readHead("main")).getFindings("dataflow", List.of("A.java")).get(0);
		assertEquals(1, findings.size());
		assertEquals("Null pointer dereference", findings.get(0).getGroupName());
		assertEquals(4, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
	}
}
