/*
 * Checks that AbapIncludeSynchronizer, run as an output-isolated trigger over an in-memory
 * project, records which programs an ABAP report includes. The test creates the path lookup and
 * include indexes, registers four paths, stores their sources through an analysis run, runs the
 * trigger with every path marked as added, and reads the report's transitive outbound includes at
 * the head of main.
 */
package com.melnevo.index.testgap.abap;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.findings.TokenElementAnalysisRun;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Runs the ABAP include synchronizer trigger with a block executor on an in-memory store. */
public class AbapIncludeSynchronizerTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The INCLUDE statements of a report (also within a form) yield its included programs, not structures. */
	@Test
	public void testIncludesStored() throws Exception {
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(PathLookupIndex.class);
		proxy.createProjectIndex(AbapIncludeIndex.class);
		// createTrigger returns the generated trigger name, which run.run later takes to pick the
		// synchronizer to execute.
		String triggerName = proxy
				.createTrigger(new TriggerBuilder(AbapIncludeSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		TokenElementAnalysisRun run = new TokenElementAnalysisRun(proxy, folder.getRoot());
		SchemaAwareStorageSystem project = run.project;

		List<String> paths = List.of("src/ZREP.abap", "src/ZINC.abap", "src/ZINNER.abap", "src/STRUCTURE.abap");
		// All four paths are written to the path lookup index at main:1000 before the trigger
		// runs.
		project.openProjectIndex(PathLookupIndex.class, HistoryAccessOption.readHeadWriteTimestamp("main", 1000))
				.addPaths(paths);
		String code = "REPORT zrep.\nINCLUDE zinc.\nINCLUDE STRUCTURE zs.\nFORM f.\n  INCLUDE zinner.\nENDFORM.\n";
		Map<String, String> files = new LinkedHashMap<>();
		for (String path : paths) {
			// Only the report holds INCLUDE statements; the other files get a plain WRITE, so the
			// transitive result equals the report's own program includes.
			files.put(path, path.contains("ZREP") ? code : "WRITE 'x'.\n");
		}
		run.store(ELanguage.ABAP, files);
		// the delta: the files were added
		run.run(triggerName, indexName -> KeyDelta.fromStrings(paths, List.of()));

		// A file named STRUCTURE.abap exists, so reading "INCLUDE STRUCTURE zs" as an include of a
		// program called STRUCTURE would wrongly add it here; ZINNER counts even though it sits
		// inside a FORM.
		assertEquals(Set.of("src/ZINC.abap", "src/ZINNER.abap"), project
				.openProjectIndex(AbapIncludeIndex.class, HistoryAccessOption.readHead("main")).getOutboundTransitive("src/ZREP.abap"));
	}
}
