package org.solmerio.engine.index.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.collections.PairList;

/** Runs the scheduler on an in-memory store without a licence. */
public class SchedulerTest {

	/**
	 * Without a valid licence the work assignment waits: a free worker gets no job, a started trigger stays
	 * unhandled and no scheduling round is published.
	 */
	@Test
	public void testNoJobWithoutLicence() throws Exception {
		// The later assertions hold only while no licence is installed, so a licensed environment
		// fails here with this message.
		assertNull("this test needs an environment without licence", LicenseManager.getInstance().getLicense());
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		// The global schema must be in the global partition before the scheduler starts on this
		// storage.
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		Scheduler scheduler = new Scheduler();
		scheduler.runEmbedded(new MelnevoSpecificationLoader(new BundlesConfiguration()), storage);
		WorkerIndex workers = scheduler.workerIndex;
		// a worker registers after the start-up clean-up of leftover worker entries
		Thread.sleep(300);
		workers.publishStatus("worker1", new WorkerStatus("worker1"));
		workers.insertExternallyStartedTrigger("project", "trigger");

		// Gives the scheduler time to act; the assertions then check that it assigned nothing.
		Thread.sleep(1500);
		assertNull(workers.getJob("worker1"));
		assertNull(workers.getSchedulerStatusSummary());
		// The trigger is still pending: extracting returns exactly the one inserted
		// project/trigger pair.
		assertEquals(PairList.zip(List.of("project"), List.of("trigger")),
				workers.extractExternallyStartedTriggers());
	}
}
