package com.melnevo.index.dataflow.taintpropagation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraphWithPaths;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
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
		// Switches the taint propagation feature on through a system property before the runner is
		// created.
		System.setProperty(EFeatureToggle.TAINT_PROPAGATION_ANALYSIS.getPropertyName(), "true");
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), "Taint Propagation", ELanguage.ABAP);
		// The id is built from the path and method name, matching what the synchronizer looks up.
		String id = MethodTaintGraphIndex.buildMethodIdentifier("z_deleted.abap", "m");
		// Seeds an enriched graph at timestamp 1000, as if left from an earlier round, with no
		// method taint graph beside it.
		runner.project.openProjectIndex(MethodTaintGraphIndex.class, "enriched-method-taint-graphs",
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000))
				.setValue(id, new MethodTaintGraphWithPaths(id, new HashMap<>(), new HashMap<>(), 1000));
		// Commit 2000 touches no files, so only the barrier delta below drives the run.
		CommitDescriptor commit = runner.commit(2000, Map.of());
		// The barrier delta names the deleted file as changed, so its stale enriched graph is
		// revisited.
		runner.run(runner.trigger("TaintAnalysisFindingsSynchronizer"), commit,
				Map.of("method-taint-graph-barrier", KeyDelta.fromStrings(List.of("z_deleted.abap"), List.of())));

		// At the head after commit 2000 the enriched graph must be gone.
		assertNull(runner.project.openProjectIndex(MethodTaintGraphIndex.class, "enriched-method-taint-graphs",
				HistoryAccessOption.readHead("main")).getValue(id));
	}

	/**
	 * An ABAP method reading a form field into a variable that names an opened dataset gives a directory traversal
	 * finding through the triggers of the taint analysis in the scheduler's order; deleting the file drops it.
	 */
	@Test
	public void testAbapFlowGivesFindingTillFileIsDeleted() throws Exception {
		System.setProperty(EFeatureToggle.TAINT_PROPAGATION_ANALYSIS.getPropertyName(), "true");
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), "Taint Propagation", ELanguage.ABAP);
		runTaintTriggers(runner, runner.commit(1000, Map.of("z_taint.abap", String.join("\n", "REPORT z_taint.",
				"CLASS lcl_main DEFINITION.", "  PUBLIC SECTION.",
				"    METHODS run IMPORTING request TYPE REF TO if_http_request.", "ENDCLASS.",
				"CLASS lcl_main IMPLEMENTATION.", "  METHOD run.", "    DATA: lv_name TYPE string, lv_file TYPE string.",
				"    lv_name = request->get_form_field( 'file' ).", "    lv_file = lv_name.",
				"    OPEN DATASET lv_file FOR INPUT IN TEXT MODE ENCODING DEFAULT.", "  ENDMETHOD.", "ENDCLASS.", ""))));
		List<IndexFinding> findings = findings(runner);
		assertEquals(1, findings.size());
		assertEquals(11, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
		assertEquals("Directory traversal with 'lv_name' propagating to 'lv_file'.",
				findings.get(0).getMessage());

		// A null content marks the file deleted; Map.of rejects null values, hence singletonMap.
		runTaintTriggers(runner, runner.commit(2000, Collections.singletonMap("z_taint.abap", null)));
		assertEquals(0, findings(runner).size());
	}

	/**
	 * Runs the triggers of the taint analysis on the commit as the worker does, each with the delta of the stores
	 * the triggers before it changed.
	 */
	private static void runTaintTriggers(ProfileProjectRunner runner, CommitDescriptor commit) throws Exception {
		// The method index is read before and after MethodIndexSynchronizer to derive the delta
		// for the call index.
		MethodIndex methods = runner.project.openProjectIndex(MethodIndex.class, HistoryAccessOption.readHead("main"));
		// Copied because removeAll below changes the list.
		List<String> removedMethods = new ArrayList<>(methods.getAllMethods());
		runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
				Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta));
		runner.run(runner.trigger("MethodIndexSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));
		// The same index object is read again after the synchronizer ran.
		List<String> addedMethods = methods.getAllMethods();
		// Removed methods are those present before but not after; "added" holds every method at
		// the head, not just new ones.
		removedMethods.removeAll(addedMethods);
		runner.run(runner.trigger("MethodCallIndexSynchronizer"), commit,
				Map.of(MethodIndex.INDEX_NAME, KeyDelta.fromStrings(addedMethods, removedMethods)));
		runner.run(runner.trigger("MethodTaintGraphSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));
		// The findings trigger gets the content delta plus a barrier delta keyed
		// "mostRecentModification".
		runner.run(runner.trigger("TaintAnalysisFindingsSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta, MethodTaintGraphBarrierIndex.INDEX_NAME,
						KeyDelta.fromStrings(List.of("mostRecentModification"), List.of())));
	}

	/** Returns all findings of the project at the head. */
	private static List<IndexFinding> findings(ProfileProjectRunner runner) throws Exception {
		// Flattens the per-file finding lists into one list over all files.
		return runner.project.openProjectIndex(FindingsIndex.class, HistoryAccessOption.readHead("main"))
				.getAllFindings().extractSecondList().stream().flatMap(List::stream).toList();
	}
}
