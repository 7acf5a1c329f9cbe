/*
 * Creates a runner project with Java, then loads the example analysis profile and example project
 * files into its store. It marks the example project as re-analysing and queues an external
 * re-analysis job for it. It lets the runner's scheduler and worker assign jobs until the
 * project's entry is back and no longer flagged, then asserts that the flag is cleared.
 */
package org.solmerio.engine.index.run;

import static org.junit.Assert.assertFalse;

import com.melnevo.index.fileloaders.AnalysisProfileLoader;
import com.melnevo.index.fileloaders.ProjectFileLoader;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;

/** Re-analyses the example project with the scheduler (behind its licence check) and a worker. */
public class ReanalysisTest {

	/** Holds the temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The example project, loaded with its named profile as the README says, is re-created by re-analysis. */
	@Test
	public void testReanalysisKeepsExampleProject() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		new AnalysisProfileLoader().loadFile(new File("config/example.tsanalysisprofile"), runner.storage,
				ProfileProjectRunner.loader());
		new ProjectFileLoader().loadFile(new File("config/example.tsproject"), runner.storage,
				ProfileProjectRunner.loader());
		ProjectIndex projects = IndexUtils.openProjectIndex(runner.storage);
		ProjectInfo info = projects.getValue("example");
		// Setting the flag before scheduling keeps the wait condition false until the re-analysis
		// itself clears it. Otherwise the wait could end before any job ran.
		info.setReanalyzing(true);
		projects.setValue("example", info);

		IndexUtils.getGlobalPartition(runner.storage).openGlobalIndex(WorkerIndex.class, null)
				.scheduleExternalJob(new JobDescriptor("example", ReanalyzeProjectTrigger.class, null));
		// A missing entry counts as not done, so waiting continues while the project is absent
		// from the index. After 20 seconds the wait ends anyway, and the assertion below catches
		// an unfinished run.
		runner.schedule(() -> projects.getValue("example") != null
				&& !projects.getValue("example").isDeletingOrReanalyzing());
		assertFalse(projects.getValue("example").isDeletingOrReanalyzing());
	}
}
