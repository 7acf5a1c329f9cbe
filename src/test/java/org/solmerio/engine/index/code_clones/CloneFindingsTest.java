package org.solmerio.engine.index.code_clones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import com.melnevo.index.commit_alert.CommitAlertIndex;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Runs the clone triggers of a C++ project. */
public class CloneFindingsTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A function copied into a second file gives a clone finding in each file and the units and cloned units of the
	 * clone coverage (a text file beside them is normalized too); changing one copy only gives a commit alert and
	 * removes the findings.
	 */
	@Test
	public void testCopiedFunctionGivesFindingsAndAlert() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.CPP);
		String function = "(int a, int b) {\n int s = 0;\n for (int i = 0; i < a; i++) {\n  s += i * b;\n"
				+ "  if (s > 100) {\n   s -= 7;\n  }\n  print(s);\n }\n log(s);\n return s;\n}\n";
		// b.cpp holds the same function, renamed and placed after one(), so it has more units than
		// a.cpp.
		runClones(runner, runner.commit(1000,
				Map.of("a.cpp", "int add" + function, "b.cpp", "int one() { return 1; }\nint add2" + function,
						"notes.txt", "Notes on the functions.")));

		HistoryAccessOption head = HistoryAccessOption.readHead("main");
		// The result holds one finding list per path, in the order of the given paths.
		List<ArrayList<IndexFinding>> findings = runner.project.openProjectIndex(DerivedFindingsIndex.class, head)
				.getFindings("clones", List.of("a.cpp", "b.cpp"));
		// The bracketed tail of the location string is cut off before comparing.
		assertEquals("Clone with 2 instances@a.cpp:1-11", findings.get(0).get(0).getMessage() + "@"
				+ findings.get(0).get(0).getLocationString().replaceAll("\\[.*", ""));
		assertEquals(1, findings.get(1).size());
		MetricsIndex metrics = runner.project.openProjectIndex(MetricsIndex.class, MetricsIndex.INDEX_NAME, head);
		// All of a.cpp is the cloned function, so its units equal its cloned units. b.cpp's cloned
		// units are that same function, fewer than its own units.
		assertEquals(metrics.getValue("units", "a.cpp"), metrics.getValue("cloned-units", "a.cpp"));
		assertEquals(metrics.getValue("units", "a.cpp"), metrics.getValue("cloned-units", "b.cpp"));
		assertTrue((Double) metrics.getValue("units", "b.cpp") > (Double) metrics.getValue("units", "a.cpp"));

		CommitDescriptor second = runner.commit(2000,
				Map.of("a.cpp", "int add" + function.replace("s -= 7;", "s -= 8; s = s * 3; return -s;")));
		runClones(runner, second);
		assertEquals(1, runner.project.openProjectIndex(CommitAlertIndex.class, null).getEntry(second).getAlerts()
				.size());
		// With the copies no longer matching, b.cpp keeps no clone finding.
		assertEquals(List.of(), runner.project.openProjectIndex(DerivedFindingsIndex.class, head)
				.getFindings("clones", List.of("b.cpp")).get(0));
	}

	/** Runs the content and clone triggers of the commit and then the alerter, each on the deltas the former wrote. */
	public static void runClones(ProfileProjectRunner runner, CommitDescriptor commit) throws Exception {
		// Turns the basic token element delta into the token element delta that the clone triggers
		// read. get yields null if no such delta was written.
		KeyDelta content = runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
				Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta)).get(TokenElementIndex.INDEX_NAME);
		// The deltas of this run are not passed on; the change synchronizer gets the same token
		// delta.
		runner.run(runner.trigger("UnifiedCloneIndexSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, content));
		Map<String, KeyDelta> changes = runner.run(runner.trigger("CloneInformationChangeSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, content));
		// Reads only the delta of clone information changes written by the run just before.
		Map<String, KeyDelta> clones = runner.run(runner.trigger("CloneSynchronizer"), commit,
				Map.of(CloneInformationChangeIndex.INDEX_NAME, changes.get(CloneInformationChangeIndex.INDEX_NAME)));
		// the worker merges the deltas of the clone classes that both clone triggers wrote
		KeyDelta cloneClasses = KeyDelta.mergeDeltas(
				List.of(changes.get(CloneClassIndex.INDEX_NAME), clones.get(CloneClassIndex.INDEX_NAME)));
		runner.run(runner.trigger("InconsistentCloneChangeAlerter"), commit,
				Map.of(CloneClassIndex.INDEX_NAME, cloneClasses));
	}
}
