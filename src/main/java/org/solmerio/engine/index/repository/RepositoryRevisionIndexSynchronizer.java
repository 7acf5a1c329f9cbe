/*
 * Copies the revision, commit and repository identifier of each new repository log entry into the
 * revision index. The base class supplies the entries of the log delta with missing ones already
 * dropped, so every entry here has a stored log record.
 */
package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * Records the revisions of new repository log entries in the {@link RepositoryRevisionIndex}.
 */
@ASolmeRioProcessor(description = "Records the revisions of new repository log entries in the revision index.")
public class RepositoryRevisionIndexSynchronizer extends RepositoryLogDeltaProcessorBase {

	/** The revision index to update. */
	@ASolmeRioFieldParameter(parameter = RepositoryRevisionIndex.INDEX_NAME, attribute = "rw-index", description = "The revision index.")
	public RepositoryRevisionIndex revisionIndex;

	/** {@inheritDoc} */
	@Override
	protected void processDelta(List<CommitDescriptor> commits, List<RepositoryLogEntry> logEntries)
			throws SolmeRioException {
		// A revision shared by several commits gets one stored key per commit, because addCommit
		// builds its key from the revision plus the commit.
		for (RepositoryLogEntry entry : logEntries) {
			revisionIndex.addCommit(entry.getRevision(), entry.getCommit(), entry.getRepositoryIdentifier());
		}
	}
}
