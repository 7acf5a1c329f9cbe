package com.melnevo.index.dataflow;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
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
import org.solmerio.engine.index.run.IndexAwareBlockExecutorBase;
import org.solmerio.engine.index.run.MelnevoSpecificationLoader;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;

/** Runs the data flow findings trigger directly on an in-memory store. */
public class DataFlowFindingsSynchronizerTest {

	/** Holds the executor's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Dereferencing a variable assigned null yields a null pointer finding at the dereference. */
	@Test
	public void testNullDereferenceGivesFinding() throws Exception {
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(CommitDescriptorIndex.class);
		proxy.createProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME);
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		String triggerName = proxy.createTrigger(new TriggerBuilder(
				"com.melnevo.index.dataflow.DataFlowFindingsSynchronizer", ETriggerConcurrency.PARALLEL));
		proxy.createProject(storage, false);

		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.getPartition("p"));
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		project.openProjectIndex(CommitDescriptorIndex.class, null)
				.insertCommit(new ParentedCommitDescriptor(commit, List.of()));
		project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000)).setValue("A.java", new TokenElementInfo("A.java",
						ELanguage.JAVA, "class A {\n  int m() {\n    String s = null;\n    return s.length();\n  }\n}\n",
						new ArrayList<>()));

		String description = project.openProjectIndex(TriggerIndex.class, null).getValue(triggerName);
		IndexAwareBlockExecutorBase executor = new IndexAwareBlockExecutorBase(triggerName, description,
				PropertyUtils.parseCqProperties(StringUtils.splitLinesAsList(description))) {
			@Override
			protected File getTempDir() {
				return folder.getRoot();
			}

			@Override
			protected KeyDelta getDeltaForIndex(String indexName) {
				return KeyDelta.fromStrings(List.of("A.java"), List.of());
			}
		};
		executor.setCommit(commit);
		executor.execute(new MelnevoSpecificationLoader(new BundlesConfiguration()), project,
				IndexUtils.getGlobalPartition(storage));

		List<IndexFinding> findings = project.openProjectIndex(FindingsIndex.class, FindingsIndex.INDEX_NAME,
				HistoryAccessOption.readHead("main")).getFindings("dataflow", List.of("A.java")).get(0);
		assertEquals(1, findings.size());
		assertEquals("Null pointer dereference", findings.get(0).getGroupName());
		assertEquals(4, ((TextRegionLocation) findings.get(0).getLocation()).getRawStartLine());
	}
}
