/*
 * Builds project "p" in an in-memory store, with a commit index, a basic and a named token element
 * index, and one parallel content synchronizer trigger. It stores one C++ file at commit main@1000
 * and runs that trigger through WorkerBlockExecutor with a delta naming the file. It then checks
 * the parsed result at head and that nothing is visible just before the commit.
 */
package org.solmerio.engine.index.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

/** Runs a trigger of a project with the worker's block executor on an in-memory store. */
public class WorkerBlockExecutorTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The content synchronizer, run on the delta of a file added at a commit, scans and parses the file into the
	 * content index at that commit.
	 */
	@Test
	public void testTriggerFillsIndex() throws Exception {
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		// The indexes and the trigger are declared on the proxy and only enter the store through
		// createProject below.
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(CommitDescriptorIndex.class);
		proxy.createProjectIndex(BasicTokenElementIndex.class);
		// The token element index is given an explicit name, and the same name is used to read it
		// back at the end.
		proxy.createProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME);
		// The returned name is both the key of the trigger's description in the trigger index and
		// the trigger name in the job.
		String triggerName = proxy
				.createTrigger(new TriggerBuilder(ContentIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createProject(storage, false);

		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.getPartition("p"));
		// A commit without parents, the first on branch main.
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		project.openProjectIndex(CommitDescriptorIndex.class, null)
				.insertCommit(new ParentedCommitDescriptor(commit, List.of()));
		// The file is written at timestamp 1000 of main, so its content belongs to that commit.
		project.openProjectIndex(BasicTokenElementIndex.class, HistoryAccessOption.readHeadWriteTimestamp("main", 1000))
				.setValue("a.cpp", new BasicTokenElementInfo("a.cpp", ELanguage.CPP, "class A { int x; };", List.of(),
						List.of()));
		SchemaAwareStorageSystem global = IndexUtils.getGlobalPartition(storage);
		DeltaIndex deltas = global.openGlobalIndex(DeltaIndex.class, null);
		// The delta marks a.cpp as added or changed and deletes nothing. The job names it "d1"
		// under the basic token element store, which is how the trigger gets its input keys.
		deltas.setValue("d1", KeyDelta.fromStrings(List.of("a.cpp"), List.of()));
		JobDescriptor job = new JobDescriptor("p", ETriggerType.BLOCK, triggerName, commit, false);
		job.addInputDeltaName(BasicTokenElementIndex.INDEX_NAME, "d1");

		String description = project.openProjectIndex(TriggerIndex.class, null).getValue(triggerName);
		new WorkerBlockExecutor(job, description, folder.getRoot(), deltas, project)
				.execute(new MelnevoSpecificationLoader(new BundlesConfiguration()), project, global);

		TokenElementInfo content = project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHead("main")).getValue("a.cpp");
		// The source "class A { int x; };" splits into class, A, {, int, x, ;, }, ; which gives 8
		// tokens, and its one class gives 1 shallow entity.
		assertEquals(8, content.getTokens().size());
		assertEquals(1, content.getShallowEntities().size());
		// Reading at 999, one tick before the commit, finds nothing, so the parsed content was
		// written at the commit's own timestamp.
		assertNull(project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readTimestamp("main", 999)).getValue("a.cpp"));
	}
}
