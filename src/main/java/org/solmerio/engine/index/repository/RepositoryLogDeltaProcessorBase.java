package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * Base class of processors that work on the new entries of the {@link RepositoryLogIndex}.
 */
public abstract class RepositoryLogDeltaProcessorBase extends SolmeRioProcessorBase {

	/** The repository log index. */
	private RepositoryLogIndex logIndex;

	/** The delta of the repository log index. */
	private KeyDelta logDelta;

	/** Sets the repository log index and its delta. */
	@ASolmeRioParameter(name = RepositoryLogIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "The repository log index and its delta.")
	public void setLogIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") RepositoryLogIndex logIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta logDelta) {
		this.logIndex = logIndex;
		this.logDelta = logDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Commit descriptors are derived from the keys of the log index delta.
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(logDelta);
		// Sorting gives the commit order promised to processDelta; it relies on the natural order
		// of CommitDescriptor.
		Collections.sort(commits);
		// Copied into an ArrayList so removeIf works whatever list type getEntries returns.
		List<RepositoryLogEntry> entries = new ArrayList<>(logIndex.getEntries(commits));
		// Commits without a log entry yield null and are dropped, so logEntries may be shorter
		// than commits and is not index-aligned with it.
		entries.removeIf(Objects::isNull);
		processDelta(commits, entries);
		// Always null; subclasses report nothing through the return value.
		return null;
	}

	/** Processes the new log entries (and their commits, in commit order). */
	protected abstract void processDelta(List<CommitDescriptor> commits, List<RepositoryLogEntry> logEntries)
			throws SolmeRioException;
}
