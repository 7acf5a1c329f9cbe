package com.melnevo.index.testgap;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Determines the Test Gap state of methods against the executed methods of a project. */
public class TestGapInfoTest {

	/**
	 * A method changed after the baseline and then moved to another file counts as tested when its code was executed
	 * before the move, also when the state is resolved with the project's storage system.
	 */
	@Test
	public void testMovedMethodExecutedBeforeMoveIsTested() throws Exception {
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(ExecutedMethodIndex.class);
		proxy.createProject(storage, false);
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.getPartition("p"));

		CommitDescriptor change = new CommitDescriptor("main", 2000);
		OffsetBasedRegion region = new OffsetBasedRegion(10, 40);
		AssociatedMethodInfo beforeMove = new AssociatedMethodInfo("A.java", region,
				new MethodInfo("m", change, "h"));
		ExecutedMethodIndex executed = project.openProjectIndex(ExecutedMethodIndex.class, null);
		executed.addExecutedMethod(beforeMove);
		AssociatedMethodInfo afterMove = new AssociatedMethodInfo("B.java", region,
				new MethodInfo("m", 2000, 2000, "h", new CommitDescriptor("main", 3000), beforeMove.getKey(), change,
						Set.of(ExecutedMethodIndex.makeKey("A.java", beforeMove))));

		TestGapInfo info = new TestGapInfo("B.java", region, TestGapInfo.UNTESTED_TIMESTAMP, afterMove);
		assertEquals(ETestGapState.TESTED_CHURN, info.getNodeState(1500, false, List.of(executed), null, project));
	}
}
