package com.melnevo.index.testgap.abap;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.List;
import java.util.Set;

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
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.IndexAwareBlockExecutorBase;
import org.solmerio.engine.index.run.MelnevoSpecificationLoader;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;

/** Runs the ABAP include synchronizer trigger with a block executor on an in-memory store. */
public class AbapIncludeSynchronizerTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The INCLUDE statements of a report (also within a form) yield its included programs, not structures. */
	@Test
	public void testIncludesStored() throws Exception {
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(CommitDescriptorIndex.class);
		proxy.createProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME);
		proxy.createProjectIndex(PathLookupIndex.class);
		proxy.createProjectIndex(AbapIncludeIndex.class);
		String triggerName = proxy
				.createTrigger(new TriggerBuilder(AbapIncludeSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createProject(storage, false);

		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.getPartition("p"));
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		project.openProjectIndex(CommitDescriptorIndex.class, null)
				.insertCommit(new ParentedCommitDescriptor(commit, List.of()));
		List<String> paths = List.of("src/ZREP.abap", "src/ZINC.abap", "src/ZINNER.abap", "src/STRUCTURE.abap");
		project.openProjectIndex(PathLookupIndex.class, HistoryAccessOption.readHeadWriteTimestamp("main", 1000))
				.addPaths(paths);
		String code = "REPORT zrep.\nINCLUDE zinc.\nINCLUDE STRUCTURE zs.\nFORM f.\n  INCLUDE zinner.\nENDFORM.\n";
		TokenElementIndex elements = project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000));
		for (String path : paths) {
			elements.setValue(path, new TokenElementInfo(path, ELanguage.ABAP,
					path.contains("ZREP") ? code : "WRITE 'x'.\n", List.of()));
		}
		String description = project.openProjectIndex(TriggerIndex.class, null).getValue(triggerName);
		IndexAwareBlockExecutorBase executor = new IndexAwareBlockExecutorBase(triggerName, description,
				PropertyUtils.parseCqProperties(StringUtils.splitLinesAsList(description))) {
			/** {@inheritDoc} */
			@Override
			protected File getTempDir() {
				return folder.getRoot();
			}

			/** The delta: the files were added. */
			@Override
			protected KeyDelta getDeltaForIndex(String indexName) {
				return KeyDelta.fromStrings(paths, List.of());
			}
		};
		executor.setCommit(new ParentedCommitDescriptor(commit, List.of()));
		executor.execute(new MelnevoSpecificationLoader(new BundlesConfiguration()), project,
				IndexUtils.getGlobalPartition(storage));

		assertEquals(Set.of("src/ZINC.abap", "src/ZINNER.abap"), project
				.openProjectIndex(AbapIncludeIndex.class, HistoryAccessOption.readHead("main")).getOutboundTransitive("src/ZREP.abap"));
	}
}
