package com.melnevo.index.findings;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.util.PropertyUtils;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.MelnevoSpecificationLoader;
import org.solmerio.engine.index.run.IndexAwareBlockExecutorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;

/** Runs the check analysis trigger with a block executor on an in-memory store. */
public class CheckAnalysisTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A Java file catching Exception yields the finding of the check in the findings index, at the catch line. */
	@Test
	public void testCheckFindingStored() throws Exception {
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(CommitDescriptorIndex.class);
		proxy.createProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME);
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		String triggerName = proxy.createTrigger(new TriggerBuilder(CheckAnalysis.class, ETriggerConcurrency.PARALLEL));
		proxy.createProject(storage, false);

		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.getPartition("p"));
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		project.openProjectIndex(CommitDescriptorIndex.class, null)
				.insertCommit(new ParentedCommitDescriptor(commit, List.of()));
		String code = "// Copyright (c) Acme\nclass A {\n  void m() {\n    try { f(); }\n    catch (Exception e) { g(); }\n  }\n}\n";
		project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000))
				.setValue("A.java", new TokenElementInfo("A.java", ELanguage.JAVA, code, List.of()));
		String description = project.openProjectIndex(TriggerIndex.class, null).getValue(triggerName);
		IndexAwareBlockExecutorBase executor = new IndexAwareBlockExecutorBase(triggerName, description,
				PropertyUtils.parseCqProperties(StringUtils.splitLinesAsList(description))) {
			/** {@inheritDoc} */
			@Override
			protected File getTempDir() {
				return folder.getRoot();
			}

			/** The delta: the file was added. */
			@Override
			protected KeyDelta getDeltaForIndex(String indexName) {
				return KeyDelta.fromStrings(List.of("A.java"), List.of());
			}
		};
		executor.setCommit(new ParentedCommitDescriptor(commit, List.of()));
		executor.execute(new MelnevoSpecificationLoader(new BundlesConfiguration()), project,
				IndexUtils.getGlobalPartition(storage));

		List<IndexFinding> findings = project.openProjectIndex(FindingsIndex.class, HistoryAccessOption.readHead("main"))
				.getFindings("checks", List.of("A.java")).get(0);
		List<String> catchFindings = findings.stream().filter(finding -> finding.getMessage().contains("high-level"))
				.map(finding -> finding.getTypeId() + "@" + finding.getLocationString()).collect(Collectors.toList());
		assertEquals(List.of(IndexFinding.makeFindingTypeId("Code Anomalies", "Catch of high-level exceptions")
				+ "@A.java:5-5[62-94]"), catchFindings);
	}
}
