package org.solmerio.engine.index.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.fileloaders.AnalysisProfileLoader;
import com.melnevo.index.fileloaders.ProjectFileLoader;
import com.melnevo.index.notifications.NotificationTrigger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.JobDescriptor.EJobState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Runs the scheduling of the scheduler (the part behind its licence check) for the example project of the README,
 * analysed revision by revision by two workers that complete each job with a change of every store it writes.
 */
public class PostRevisionTriggerOrderTest {

	/** The name of the project. */
	private static final String PROJECT = "example";

	/** The scheduler. */
	private Scheduler scheduler;

	/** The scheduling pass of the scheduler. */
	private Scheduler.WorkAssignmentThread assignment;

	/** The jobs assigned to the workers in the order of their assignment. */
	private final List<JobDescriptor> assignedJobs = new ArrayList<>();

	/** The number of deltas written by the workers. */
	private int deltaCount = 0;

	/**
	 * In live analysis, the notification trigger that the scheduler runs for a new revision runs after all other jobs
	 * of that revision have completed.
	 */
	@Test
	public void testNotificationAfterAnalysisOfRevision() throws Exception {
		ProfileProjectRunner.startBundles();
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		MelnevoSpecificationLoader loader = ProfileProjectRunner.loader();
		new AnalysisProfileLoader().loadFile(new File("config/example.tsanalysisprofile"), storage, loader);
		new ProjectFileLoader().loadFile(new File("config/example.tsproject"), storage, loader);
		scheduler = new Scheduler();
		scheduler.runEmbedded(loader, storage);
		// An instance of the inner class bound to this scheduler. The test runs its scheduling
		// passes by calling it directly instead of on a thread.
		assignment = scheduler.new WorkAssignmentThread();
		// a worker registers after the start-up clean-up of leftover worker entries
		Thread.sleep(300);

		// The first revision has no parent; once its jobs are done the project should be in live
		// analysis.
		runRevision(new CommitDescriptor("default", 1000), null);
		AnalysisProgressIndex progress = new SchemaAwareStorageSystem(storage.getPartition(PROJECT))
				.openProjectIndex(AnalysisProgressIndex.class, null);
		assertEquals(EAnalysisState.LIVE_ANALYSIS, progress.getAnalysisState());

		CommitDescriptor revision = new CommitDescriptor("default", 2000);
		// Only the jobs assigned for the second revision should be checked.
		assignedJobs.clear();
		runRevision(revision, new CommitDescriptor("default", 1000));
		List<String> triggersOfRevision = new ArrayList<>();
		for (JobDescriptor job : assignedJobs) {
			if (revision.equals(job.getSchedulingCommit())) {
				triggersOfRevision.add(job.getTriggerName());
			}
		}
		// This makes sure the revision's analysis jobs actually ran, so the check on the last job
		// cannot pass on a list holding only the notification.
		assertTrue(triggersOfRevision.toString(), triggersOfRevision.contains("FindingsTracker")
				&& triggersOfRevision.contains("MetricDirectoryIndexSynchronizer"));
		// The last job assigned for the revision has to be the notification trigger.
		assertEquals(triggersOfRevision.toString(), List.of(NotificationTrigger.class.getName()),
				triggersOfRevision.subList(triggersOfRevision.size() - 1, triggersOfRevision.size()));
	}

	/**
	 * Lets the periodic jobs run, the repository change retriever finding the given revision, and the two workers
	 * complete the jobs assigned until none is left. Asserts that the notification trigger never runs alongside other
	 * jobs.
	 */
	private void runRevision(CommitDescriptor revision, CommitDescriptor parent) throws Exception {
		// The state is locked as the scheduler's own threads lock it while they use it.
		synchronized (scheduler.state) {
			scheduler.state.schedulePeriodicJobs(0);
		}
		List<String> workers = List.of("worker1", "worker2");
		for (String worker : workers) {
			// Publishing both statuses lets the scheduler see two workers to assign jobs to.
			scheduler.workerIndex.publishStatus(worker, new WorkerStatus(worker));
		}
		boolean revisionFound = false;
		// At most 1000 passes; if work still remains after them, the test fails below.
		for (int pass = 0; pass < 1000; pass++) {
			synchronized (scheduler.state) {
				assignment.performScheduling();
			}
			PairList<String, JobDescriptor> jobs = new PairList<>();
			for (String worker : workers) {
				JobDescriptor job = scheduler.workerIndex.getJob(worker);
				// Only NEW jobs are taken, so a job that stays assigned after it was completed is
				// not handled again.
				if (job != null && job.getState() == EJobState.NEW) {
					assignedJobs.add(job);
					jobs.add(worker, job);
				}
			}
			// The run ends only when no job was assigned in this pass and none is left to
			// schedule.
			if (jobs.isEmpty() && !scheduler.state.hasSchedulableJobs()) {
				return;
			}
			for (JobDescriptor job : jobs.extractSecondList()) {
				// With more than one job in a pass, none of them may be the notification trigger.
				assertTrue(jobs.toString(), jobs.size() == 1
						|| !job.getTriggerName().equals(NotificationTrigger.class.getName()));
				ITrigger trigger = scheduler.state.getOrCreateProjectState(PROJECT, scheduler.storageSystem)
						.getTrigger(job);
				// Only the first periodic config job reports the revision. Later periodic jobs
				// complete with no output commit, so the revision is found only once.
				if (trigger.isPeriodic() && job.getTriggerName().startsWith("config") && !revisionFound) {
					// the repository's change retriever finds the revision
					revisionFound = true;
					job.setOutputCommit(new ParentedCommitDescriptor(revision,
							parent == null ? List.of() : List.of(parent)));
					addOutputDeltas(job, trigger);
				} else if (!trigger.isPeriodic()) {
					// A non-periodic job produces output at the commit it was scheduled for.
					job.setOutputCommit(job.getSchedulingCommit());
					addOutputDeltas(job, trigger);
				}
				job.setState(EJobState.COMPLETED_SUCCESSFULLY);
			}
			// Completed jobs are reported only after the whole pass is handled, so the next
			// scheduling pass sees them all at once.
			for (int i = 0; i < jobs.size(); i++) {
				scheduler.workerIndex.updateAssignedJob(jobs.getFirst(i), jobs.getSecond(i));
			}
		}
		throw new AssertionError("The jobs of " + revision + " did not come to an end: " + assignedJobs);
	}

	/** Adds to the job a delta (one changed file) for each store its trigger writes. */
	private void addOutputDeltas(JobDescriptor job, ITrigger trigger) throws Exception {
		DeltaIndex deltas = scheduler.deltaIndex;
		for (String store : trigger.getWriteStores()) {
			// The counter runs across both revisions (delta0, delta1, ...), so no delta name is
			// reused.
			String delta = "delta" + deltaCount++;
			deltas.setValue(delta, KeyDelta.fromStrings(List.of("A.java"), List.of()));
			job.addOutputDeltaName(store, delta);
		}
	}
}
