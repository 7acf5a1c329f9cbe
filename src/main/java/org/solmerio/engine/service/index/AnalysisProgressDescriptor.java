package org.solmerio.engine.service.index;

import java.io.Serializable;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;

/**
 * Contains data to show description for progress.
 */
public class AnalysisProgressDescriptor implements Serializable {

	/** Version for serialization */
	private static final long serialVersionUID = 1L;

	/** Denotes the work already done */
	private final int workDone;

	/** Denotes the work not yet done */
	private final int workOpen;

	/** Denotes the repository identifier. */
	private final String repositoryIdentifier;

	/** Denotes the revision */
	private final String revision;

	/** Denotes the branch. */
	private final String branchName;

	/** Denotes the timestamp. */
	private final long timestamp;

	/** Constructor */
	public AnalysisProgressDescriptor(RevisionAnalysisProgress singleProgress, RepositoryLogEntry logEntry) {
		// All values are copied at construction, so the descriptor is an immutable snapshot that
		// can be serialized without the index objects it came from.
		workDone = singleProgress.getWorkDone();
		workOpen = singleProgress.getWorkOpen();
		repositoryIdentifier = logEntry.getRepositoryIdentifier();
		revision = logEntry.getRevision();
		branchName = singleProgress.getCommit().getBranchName();
		timestamp = singleProgress.getCommit().getTimestamp();
	}

	/** Returns the work already done */
	public int getWorkDone() {
		return workDone;
	}

	/** Returns the work not yet done */
	public int getWorkOpen() {
		return workOpen;
	}

	/** Returns the repository identifier */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/** Returns the revision */
	public String getRevision() {
		return revision;
	}

	/** Returns the branch */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the time stamp. */
	public long getTimestamp() {
		return timestamp;
	}

}
