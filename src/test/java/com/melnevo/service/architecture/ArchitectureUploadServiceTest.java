/*
 * Covers three paths into the architecture indexes of a Java project built by
 * ProfileProjectRunner. Uploads go over HTTP to a server on the runner's storage and are then
 * assessed by scheduled analysis, polled until an assessment appears. A repository architecture
 * file is built from the same JSON via XML and passed through the content, reference and analysis
 * triggers in turn. Architecture metrics are recomputed after a file's component mapping changes.
 * The assessment helper reads the assessment index at the head of main; it serves both as the
 * polling condition and as the final check.
 */
package com.melnevo.service.architecture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.MelnevoTestServer;
import com.melnevo.index.architecture.ArchitectureReferenceIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.ServiceServer;

/**
 * Uploads architectures to a Java project and assesses an architecture file of the repository; copies the file metrics
 * to the architecture components.
 */
public class ArchitectureUploadServiceTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An architecture of two components (as the architecture editor sends it). */
	private static final String ARCHITECTURE = "{\"name\":\"arch\",\"components\":["
			+ "{\"name\":\"A\",\"position\":{\"x\":0,\"y\":0},\"dimension\":{\"width\":9,\"height\":9},"
			+ "\"codeMappings\":[[\"include\",\"a/.*\"]]},"
			+ "{\"name\":\"B\",\"position\":{\"x\":0,\"y\":20},\"dimension\":{\"width\":9,\"height\":9},"
			+ "\"codeMappings\":[[\"include\",\"b/.*\"]]}]}";

	/**
	 * Two uploads of an architecture are accepted and the upload is assessed by the analysis the scheduler runs; an
	 * architecture file of the repository is imported as content and assessed.
	 */
	@Test
	public void testUploadAndRepositoryArchitecture() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		runner.commit(500, Map.of("c/C.java", "package c; class C { }"));
		ServiceServer server = ProfileProjectRunner.startServer(runner.storage);
		// The server is stopped in finally so a failing assertion does not leave it running; the
		// uploads are already in runner.storage, which the later scheduling works on.
		try {
			MelnevoTestServer client = new MelnevoTestServer(server.getPort());
			for (int i = 0; i < 2; i++) {
				// Both uploads use the same path, but replace turns the name into arch0 and then
				// arch1, so the second upload differs in content.
				String upload = "{\"uniformPath\":\"up.architecture\",\"architecture\":" + ARCHITECTURE.replace("arch",
						"arch" + i) + "}";
				assertEquals(200, client.call("POST", "p/p/architecture-upload", upload).statusCode());
			}
		} finally {
			server.stopServer();
		}
		// schedule is given a condition that holds once an assessment for the uploaded path exists
		// at head; the assertNotNull below confirms it.
		runner.schedule(() -> assessment(runner, "up.architecture") != null);
		assertNotNull(assessment(runner, "up.architecture"));

		// Converting the JSON to a definition and then to XML gives the repository file form of
		// the same two components, A for a/.* and B for b/.*.
		String xml = ArchitectureEditorUtils.ArchitectureDefinitionToXML(
				ArchitectureEditorUtils.JSONtoArchitectureDefinition(ARCHITECTURE), new LoggerMock());
		// The timestamp lies one second past the current clock rather than at a fixed value,
		// placing this commit after the uploads done earlier in the test; A.java refers to b.B,
		// giving component A a dependency on B.
		CommitDescriptor commit = runner.commit(System.currentTimeMillis() + 1000, Map.of("a/A.java",
				"package a; class A { b.B x; }", "b/B.java", "package b; public class B { }", "arch.architecture", xml));
		// The triggers run in this order because each consumes the previous one's index: content
		// fills the token element index, the reference synchronizer reads it for the architecture
		// file, and the analysis gets a delta naming arch.architecture as added in the reference
		// index.
		runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
				Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta));
		runner.run(runner.trigger("ArchitectureReferenceContentSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta));
		runner.run(runner.trigger("IndexBasedArchitectureAnalysis"), commit, Map.of(ArchitectureReferenceIndex.INDEX_NAME,
				KeyDelta.fromStrings(List.of("arch.architecture"), List.of())));
		assertNotNull(assessment(runner, "arch.architecture"));
	}

	/**
	 * An architecture deleted after its analysis and uploaded again with the same content before the deletion is
	 * analyzed is assessed again.
	 */
	@Test
	public void testReuploadAfterDeletion() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		runner.commit(500, Map.of("c/C.java", "package c; class C { }"));
		String upload = "{\"uniformPath\":\"up.architecture\",\"architecture\":" + ARCHITECTURE + "}";
		ServiceServer server = ProfileProjectRunner.startServer(runner.storage);
		try {
			MelnevoTestServer client = new MelnevoTestServer(server.getPort());
			assertEquals(200, client.call("POST", "p/p/architecture-upload", upload).statusCode());
			// The flag sits in an array so the lambda can change it; it makes the delete and
			// re-upload happen only once, right after the first assessment shows up.
			boolean[] reuploaded = { false };
			runner.schedule(() -> {
				if (!reuploaded[0] && assessment(runner, "up.architecture") != null) {
					assertEquals(200, client.call("DELETE", "p/p/architecture-upload/up.architecture", null)
							.statusCode());
					assertEquals(200, client.call("POST", "p/p/architecture-upload", upload).statusCode());
					reuploaded[0] = true;
				}
				// Polling stops once the re-upload is done and the upload analysis state index has
				// no entries left.
				return reuploaded[0] && runner.project.openProjectIndex(ArchitectureUploadAnalysisStateIndex.class,
						null).getAllEntries().isEmpty();
			});
		} finally {
			server.stopServer();
		}
		// After the deletion and the identical re-upload have both been processed, an assessment
		// must still exist.
		assertNotNull(assessment(runner, "up.architecture"));
	}

	/**
	 * The architecture metrics are the file metrics under the current mapping: a change of the architecture that only
	 * maps one file to another component copies its metrics there and keeps those of the other file.
	 */
	@Test
	public void testArchitectureMetricsAfterRemapping() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		CommitDescriptor commit = runner.commit(1000, Map.of("a/A.java", "package a; class A { }", "b/B.java",
				"package b; class B { }"));
		runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
				Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta));
		// run returns a delta per written index; the metrics index delta feeds the architecture
		// metrics trigger below.
		KeyDelta metricsDelta = runner.run(runner.trigger("SizeMetricsSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, runner.contentDelta)).get(MetricsIndex.INDEX_NAME);
		// Architecture metrics are keyed by combined paths: A.java under component A at first,
		// under B after the remap, while B.java stays under B.
		String oldPathOfA = ArchitectureMetricsUtils.getCombinedPath("-architectures-/arch/A", "a/A.java");
		String newPathOfA = ArchitectureMetricsUtils.getCombinedPath("-architectures-/arch/B", "a/A.java");
		String pathOfB = ArchitectureMetricsUtils.getCombinedPath("-architectures-/arch/B", "b/B.java");
		MetricsToArchitectureMetricsMappingIndex mapping = runner.project.openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, HistoryAccessOption.readHeadWriteTimestamp("main", 1000));
		mapping.setValue("a/A.java", new ArrayList<>(List.of(oldPathOfA)));
		mapping.setValue("b/B.java", new ArrayList<>(List.of(pathOfB)));
		String trigger = runner.trigger("ArchitectureMetricsIndexSynchronizer");
		// Passing both the metrics delta and the mapping delta makes this first run copy the
		// metrics of both files.
		runner.run(trigger, commit, Map.of(MetricsIndex.INDEX_NAME, metricsDelta,
				MetricsToArchitectureMetricsMappingIndex.INDEX_NAME,
				KeyDelta.fromStrings(List.of("a/A.java", "b/B.java"), List.of())));

		// The commit at 2000 changes only the architecture file; the mapping of a/A.java is
		// rewritten to component B by hand, and b/B.java keeps its entry from 1000.
		CommitDescriptor edit = runner.commit(2000, Map.of("arch.architecture", "<architecture/>"));
		runner.project.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("main", 2000))
				.setValue("a/A.java", new ArrayList<>(List.of(newPathOfA)));
		// This run has an empty metrics delta and a mapping delta of a/A.java alone, so only the
		// remap can move metrics.
		runner.run(trigger, edit, Map.of(MetricsIndex.INDEX_NAME, KeyDelta.fromStrings(List.of(), List.of()),
				MetricsToArchitectureMetricsMappingIndex.INDEX_NAME,
				KeyDelta.fromStrings(List.of("a/A.java"), List.of())));

		MetricsIndex architectureMetrics = runner.project.openProjectIndex(MetricsIndex.class, "architecture-metrics",
				HistoryAccessOption.readHead("main"));
		// Each file is one line, so loc is 1.0 for A.java under B and for B.java under B, and null
		// at A.java's old path under A.
		assertEquals(Arrays.asList(1.0, 1.0, null), Arrays.asList(architectureMetrics.getValue("loc", newPathOfA),
				architectureMetrics.getValue("loc", pathOfB), architectureMetrics.getValue("loc", oldPathOfA)));
	}

	/** Returns the assessment of the architecture at the head. */
	private static ArchitectureAssessmentInfo assessment(ProfileProjectRunner runner, String path) throws Exception {
		// Callers treat a null result as no assessment stored yet.
		return runner.project.openProjectIndex(ArchitectureAssessmentIndex.class, HistoryAccessOption.readHead("main"))
				.getValue(path);
	}
}
