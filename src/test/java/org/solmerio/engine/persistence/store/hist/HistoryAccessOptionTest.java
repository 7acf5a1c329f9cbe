/*
 * Builds an in-memory project with a DirectoryTimestampsIndex, writes values on a "main" line at
 * times 1000 and 3000 and on a "feature" line forked from main at 1000, then reads them back with
 * unbranched options. The assertions fix that unbranched head reads return main's values and never
 * feature's, and that a read at 2500 sees main's write at 1000 but not the one at 3000. The global
 * schema is saved into the global partition before the project is created, and each index is
 * opened through a SchemaAwareStorageSystem on the project's partition.
 */
package org.solmerio.engine.persistence.store.hist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.repository.DirectoryTimestampsIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;

/** Opens a branched project index with unbranched reads, as the debug, tracking and repository log services do. */
public class HistoryAccessOptionTest {

	/** Unbranched reads see the main line (head and at a time), not a branch forked from it. */
	@Test
	public void testUnbranchedReadOfBranchedIndex() throws Exception {
		// One in-memory backing system, split into named partitions so global and project data
		// stay apart.
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(DirectoryTimestampsIndex.class);
		proxy.createProject(storage, false);
		SchemaAwareStorageSystem project = new SchemaAwareStorageSystem(storage.getPartition("p"));
		// Before any write, an unbranched head read yields null, so every later value comes from
		// the writes below.
		assertNull(project.openProjectIndex(DirectoryTimestampsIndex.class, HistoryAccessOption.readHeadUnbranched())
				.getValue("src/A.java"));

		// Main's first write, at 1000; both the head read and the read at 2500 must see this list.
		project.openProjectIndex(DirectoryTimestampsIndex.class, HistoryAccessOption.readHeadWriteTimestamp("main",
				1000)).setValue("src/A.java", new ArrayList<>(List.of("1000")));
		// The feature line names main at 1000 as its parent commit, so it forks after main's first
		// write; its value ["1000", "2000"] must stay hidden from unbranched reads.
		HistoryAccessOption feature = HistoryAccessOption.readHeadWriteTimestamp("feature", 2000);
		feature.setExplicitParentCommit("main", 1000);
		project.openProjectIndex(DirectoryTimestampsIndex.class, feature).setValue("src/A.java",
				new ArrayList<>(List.of("1000", "2000")));
		// A second main write at 3000 to another path, which separates the head read (sees it)
		// from the read at 2500 (does not).
		project.openProjectIndex(DirectoryTimestampsIndex.class, HistoryAccessOption.readHeadWriteTimestamp("main",
				3000)).setValue("src/B.java", new ArrayList<>(List.of("3000")));

		DirectoryTimestampsIndex head = project.openProjectIndex(DirectoryTimestampsIndex.class,
				HistoryAccessOption.readHeadUnbranched());
		// Main's value wins over the feature's later one: ["1000"], not ["1000", "2000"].
		assertEquals(List.of("1000"), head.getValue("src/A.java"));
		assertEquals(List.of("3000"), head.getValue("src/B.java"));
		DirectoryTimestampsIndex early = project.openProjectIndex(DirectoryTimestampsIndex.class,
				HistoryAccessOption.readTimestampUnbranched(2500));
		// At 2500 only main's write at 1000 exists, so A has its value and B, written at 3000, is
		// still null.
		assertEquals(List.of("1000"), early.getValue("src/A.java"));
		assertNull(early.getValue("src/B.java"));
	}
}
