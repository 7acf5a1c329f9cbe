package org.solmerio.engine.index.run;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.driver.util.PropertyUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Executes a config file within a worker. */
class WorkerBlockExecutor extends IndexAwareBlockExecutorBase {
	/** The job. */
	private final JobDescriptor job;

	/** The temporary directory. */
	private final File tempDir;

	/** The delta index. */
	private final DeltaIndex deltaIndex;

	/**
	 * Constructor.
	 */
	public WorkerBlockExecutor(JobDescriptor job, String triggerDescriptor, File tempDir,
			DeltaIndex deltaIndex, SchemaAwareStorageSystem projectStorageSystem)
			throws IOException, StorageException {
		super(job.getTriggerName(), triggerDescriptor, PropertyUtils
				.parseCqProperties(StringUtils.splitLinesAsList(triggerDescriptor)));
		this.job = job;
		this.tempDir = tempDir;
		this.deltaIndex = deltaIndex;

		// The commit is resolved once at construction, so the whole trigger run uses the same
		// commit.
		setCommit(resolveExecutionCommit(job, projectStorageSystem));

	}

	/**
	 * Returns the commit descriptor which should be used for job execution:
	 * <p>
	 * If the commit is contained in the project repository, this
	 * {@link ParentedCommitDescriptor} will be returned. If the commit is not
	 * contained in the repository, e.g. since it is a custom commit injected by
	 * a user, this is the commit itself. If there is no commit for the job
	 * {@code null} will be returned.
	 * <p>
	 * This is a static method so we can use it in the constructor.
	 *
	 * @return The resolved commit or {@code null}.
	 */
	private static CommitDescriptor resolveExecutionCommit(JobDescriptor job,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		CommitDescriptor commit = job.getSchedulingCommit();
		if (commit == null) {
			return null;
		}

		ParentedCommitDescriptor verifiedCommit = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null).getCommit(commit);
		// A commit the repository knows is replaced by its parented form; an unknown commit, such
		// as a custom one, is used as given.
		if (verifiedCommit != null) {
			return verifiedCommit;
		}
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	protected KeyDelta getDeltaForIndex(String indexName)
			throws StorageException {
		List<String> deltaIds = job.getInputDeltaNamesForStore(indexName);

		// A store with no input deltas gets KeyDelta.EMPTY and no lookup is made.
		if (deltaIds.isEmpty()) {
			return KeyDelta.EMPTY;
		}

		List<KeyDelta> storedDeltas = deltaIndex.getValues(deltaIds);
		for (int i = 0; i < storedDeltas.size(); i++) {
			// A missing delta means the job refers to data no longer in the store; the run is
			// aborted rather than continuing with partial input.
			if (storedDeltas.get(i) == null) {
				throw new AssertionError("The delta for " + indexName
						+ " with ID " + deltaIds.get(i) + " was not found in "
						+ "the store! (" + System.currentTimeMillis() + ")");
			}
		}
		// A single delta is returned as is, with no merge step.
		if (storedDeltas.size() == 1) {
			return storedDeltas.get(0);
		}
		return KeyDelta.mergeDeltas(storedDeltas);
	}

	/** {@inheritDoc} */
	@Override
	protected File getTempDir() {
		return tempDir;
	}
}
