/*
 * Turns each repository change of a batch into a log-file entry holding its commit, uniform path
 * and a deleted flag, and writes the batch to the log-file index, which keys entries by commit and
 * path for later per-commit lookups.
 */
package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;

/**
 * Updates a repository log file index with new changes.
 */
@ASolmeRioProcessor(description = "Updates a repository log file index with new changes.")
public class RepositoryLogFileSynchronizer extends
		RepositoryChangesProcessorBase<Object> {

	/** The index to update. */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "rw-index", description = "The index storing repository log/file relations.")
	public RepositoryLogFileIndex logFileIndex;

	@Override
	protected Object processChangedEntries(List<RepositoryChangeEntry> entries)
			throws SolmeRioException {
		List<RepositoryLogFileEntry> repositoryLogFileEntries = new ArrayList<RepositoryLogFileEntry>();
		for (RepositoryChangeEntry entry : entries) {
			// Only DELETE sets the flag; every other change type is stored as not deleted.
			boolean deleted = entry.getChangeType() == ERepositoryChangeType.DELETE;
			repositoryLogFileEntries.add(new RepositoryLogFileEntry(entry
					.getCommit(), getUniformPath(entry), deleted));
		}

		// The whole batch goes to the store in one insertEntries call, even when the list is
		// empty.
		logFileIndex.insertEntries(repositoryLogFileEntries);
		return null;
	}

}
