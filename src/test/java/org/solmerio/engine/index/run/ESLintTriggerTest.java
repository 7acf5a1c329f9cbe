package org.solmerio.engine.index.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

/**
 * Creates a project with ESLint as the project creation does and runs its ESLint trigger as the worker does on a
 * JavaScript file of the content index, with the ESLint that .ci/run installs below target/eslint.
 */
public class ESLintTriggerTest {

	/** Holds the settings file and the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The problems ESLint reports become findings of their rules at their lines. */
	@Test
	public void testESLintFindings() throws Exception {
		File eslint = new File("target/eslint/node_modules/.bin/eslint");
		Assume.assumeTrue("ESLint is installed by .ci/run", eslint.canExecute());
		ProfileProjectRunner.startBundles();
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		File settings = folder.newFile("eslintrc.json");
		Files.writeString(settings.toPath(), "{\"root\":true,\"rules\":{\"eqeqeq\":\"warn\",\"no-debugger\":\"error\"}}");
		AnalysisProfile profile = new AnalysisProfile("js", EnumSet.of(ELanguage.JAVASCRIPT),
				EnumSet.of(EAnalysisTool.MELNEVO, EAnalysisTool.ESLINT));
		profile.setOptionValue("ESLint settings file", settings.getAbsolutePath());
		profile.setOptionValue("ESLint executable path", eslint.getAbsolutePath());
		QualityIndicator anomalies = new QualityIndicator("Code Anomalies");
		anomalies.addGroup(group("Best Practices (JavaScript)", "eqeqeq", "YELLOW"));
		anomalies.addGroup(group("Possible Errors (JavaScript)", "no-debugger", "RED"));
		profile.addQualityIndicator(anomalies);
		ProjectConfiguration configuration = new ProjectConfiguration("p", "p", null);
		configuration.setEmbeddedProfile(profile);
		MelnevoSpecificationLoader loader = new MelnevoSpecificationLoader(new BundlesConfiguration());
		new ProjectCreator(storage, loader).createProject(configuration, false);

		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.getPartition("p"));
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		project.openProjectIndex(CommitDescriptorIndex.class, null)
				.insertCommit(new ParentedCommitDescriptor(commit, List.of()));
		String code = "var a = 1;\nif (a == 2) {\n\tdebugger;\n}\n";
		project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000)).setValue("src/app.js",
						new TokenElementInfo("src/app.js", ELanguage.JAVASCRIPT, code, List.of(), List.of(), List.of(),
								List.of()));
		SchemaAwareStorageSystem global = IndexUtils.getGlobalPartition(storage);
		DeltaIndex deltas = global.openGlobalIndex(DeltaIndex.class, null);
		deltas.setValue("d1", KeyDelta.fromStrings(List.of("src/app.js"), List.of()));
		TriggerIndex triggers = project.openProjectIndex(TriggerIndex.class, null);
		String triggerName = triggers.getAllKeys().stream().filter(name -> name.contains("ESLint")).findFirst().get();
		JobDescriptor job = new JobDescriptor("p", ETriggerType.BLOCK, triggerName, commit, false);
		job.addInputDeltaName(TokenElementIndex.INDEX_NAME, "d1");
		new WorkerBlockExecutor(job, triggers.getValue(triggerName), folder.newFolder(), deltas, project)
				.execute(loader, project, global);

		List<IndexFinding> findings = project.openProjectIndex(FindingsIndex.class, HistoryAccessOption.readHead("main"))
				.getFindings("eslint", List.of("src/app.js")).get(0);
		assertEquals(2, findings.size());
		assertTrue(findings.get(0).getMessage(), findings.get(0).getMessage().endsWith("(eqeqeq)"));
		assertEquals(2, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
		assertTrue(findings.get(1).getMessage(), findings.get(1).getMessage().endsWith("(no-debugger)"));
		assertEquals(3, ((TextRegionLocation) findings.get(1).getLocation()).getRawStartLine());
	}

	/** Returns the analysis group enabling the finding of the rule with the enablement. */
	private static AnalysisGroup group(String name, String rule, String enablement) {
		AnalysisGroup group = new AnalysisGroup(name);
		group.setOptionValue(rule, enablement);
		return group;
	}
}
