package org.solmerio.engine.index.code_clones;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.util.PropertyUtils;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.analyses.CloningConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.run.IndexAwareBlockExecutorBase;
import org.solmerio.engine.index.run.MelnevoSpecificationLoader;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;

/** Runs the clone synchronizer trigger on an in-memory store. */
public class CloneSynchronizerTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Two files sharing a copied method give one clone class with a clone in each file. */
	@Test
	public void testCopiedBlockGivesCloneClass() throws Exception {
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(CommitDescriptorIndex.class);
		proxy.createProjectIndex(BasicTokenElementIndex.class);
		proxy.createProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME);
		proxy.createProjectIndex(RawCloneIndex.class);
		proxy.createProjectIndex(CloneInformationChangeIndex.class);
		proxy.createProjectIndex(CloneListIndex.class);
		proxy.createProjectIndex(CloneClassIndex.class);
		proxy.createProjectIndex(DerivedFindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		proxy.createProjectIndex(MetricsIndex.class, MetricsIndex.INDEX_NAME);
		String content = proxy
				.createTrigger(new TriggerBuilder(ContentIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		String chunks = proxy.createTrigger(new TriggerBuilder(CloningConfiguration.CLONE_INDEX_SYNCHRONIZER,
				ETriggerConcurrency.OUTPUT_ISOLATED).addBlockParameter("chunk.length", "5"));
		String clones = proxy.createTrigger(new TriggerBuilder(CloningConfiguration.CLONE_SYNCHRONIZER,
				ETriggerConcurrency.OUTPUT_ISOLATED).addBlockParameter("clone.minlength", "5")
						.addBlockParameter("clone-class-size.limit", "50").addBlockParameter("allow-gaps.value", "false"));
		proxy.createProject(storage, false);

		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.getPartition("p"));
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		project.openProjectIndex(CommitDescriptorIndex.class, null)
				.insertCommit(new ParentedCommitDescriptor(commit, List.of()));
		String method = "void m(int a) { int b = a; b++; a = b * 2; b = a - 1; print(a); print(b); a = 0; }";
		BasicTokenElementIndex input = project.openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000));
		input.setValue("A.java", new BasicTokenElementInfo("A.java", ELanguage.JAVA,
				"class A {\n int x;\n" + method + "\n}", List.of(), List.of()));
		input.setValue("B.java", new BasicTokenElementInfo("B.java", ELanguage.JAVA,
				"class B {\n" + method + "\n void n() { }\n}", List.of(), List.of()));
		KeyDelta delta = KeyDelta.fromStrings(List.of("A.java", "B.java"), List.of());
		run(storage, project, commit, content, BasicTokenElementIndex.INDEX_NAME, delta);
		run(storage, project, commit, chunks, TokenElementIndex.INDEX_NAME, delta);
		run(storage, project, commit, clones, CloneInformationChangeIndex.INDEX_NAME, delta);

		HistoryAccessOption head = HistoryAccessOption.readHead("main");
		List<CloneInfo> cloneList = project.openProjectIndex(CloneListIndex.class, head).getValue("A.java");
		assertEquals(1, cloneList.size());
		CloneClassInfo cloneClass = project.openProjectIndex(CloneClassIndex.class, head)
				.getValue(cloneList.get(0).getCloneClassId());
		assertEquals(List.of("A.java", "B.java"),
				cloneClass.getClones().stream().map(CloneInfo::getUniformPath).toList());
	}

	/** Runs the trigger on the delta of the input store, as the worker does. */
	private void run(PartitionedStorageSystem storage, SchemaAwareStorageSystem project, CommitDescriptor commit,
			String trigger, String inputStore, KeyDelta delta) throws Exception {
		String description = project.openProjectIndex(TriggerIndex.class, null).getValue(trigger);
		IndexAwareBlockExecutorBase executor = new IndexAwareBlockExecutorBase(trigger, description,
				PropertyUtils.parseCqProperties(StringUtils.splitLinesAsList(description))) {
			@Override
			protected KeyDelta getDeltaForIndex(String store) {
				return store.equals(inputStore) ? delta : KeyDelta.EMPTY;
			}

			@Override
			protected File getTempDir() {
				return folder.getRoot();
			}
		};
		executor.setCommit(commit);
		executor.execute(new MelnevoSpecificationLoader(new BundlesConfiguration()), project,
				IndexUtils.getGlobalPartition(storage));
	}
}
