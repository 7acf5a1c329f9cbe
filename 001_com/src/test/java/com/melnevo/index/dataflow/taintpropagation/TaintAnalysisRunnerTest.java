package com.melnevo.index.dataflow.taintpropagation;

import static org.junit.Assert.assertNull;

import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Runs the taint findings trigger of an ABAP project (with the taint analysis feature switched on). */
public class TaintAnalysisRunnerTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A round in which a file was deleted (its method taint graph gone, its enriched graph left from the round
	 * before) drops the enriched graph and reports no findings for the deleted file.
	 */
	@Test
	public void testRoundWithDeletedFile() throws Exception {
		System.setProperty(EFeatureToggle.TAINT_PROPAGATION_ANALYSIS.getPropertyName(), "true");
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), "Taint Propagation", ELanguage.ABAP);
		String id = MethodTaintGraphIndex.buildMethodIdentifier("z_deleted.abap", "m");
		runner.project.openProjectIndex(MethodTaintGraphIndex.class, "enriched-method-taint-graphs",
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000))
				.setValue(id, new MethodTaintGraphWithPaths(id, new HashMap<>(), new HashMap<>(), 1000));
		CommitDescriptor commit = runner.commit(2000, Map.of());
		runner.run(runner.trigger("TaintAnalysisFindingsSynchronizer"), commit,
				Map.of("method-taint-graph-barrier", KeyDelta.fromStrings(List.of("z_deleted.abap"), List.of())));

		assertNull(runner.project.openProjectIndex(MethodTaintGraphIndex.class, "enriched-method-taint-graphs",
				HistoryAccessOption.readHead("main")).getValue(id));
	}
}
