/*
 * Builds the progress list that analysis progress services report, pairing each commit in a
 * project's progress index with its repository log entry to form an AnalysisProgressDescriptor.
 */
package org.solmerio.engine.service.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;

/**
 * Base class for services that use progress information about the analysis.
 */
public abstract class AnalysisProgressServiceBase extends SolmeRioServiceBase {

	/** Returns the work list of analysis for given revisions */
	protected List<AnalysisProgressDescriptor> createProgressDescriptors(AnalysisProgressIndex progressIndex,
			RepositoryLogIndex logIndex) throws StorageException {
		List<AnalysisProgressDescriptor> result = new ArrayList<>();
		for (RevisionAnalysisProgress progress : progressIndex.getProgress()) {
			if (Scheduler.isOnIgnoredBranch(progress.getCommit())) {
				// if on ignored branch
				continue;
			}
			RepositoryLogEntry logEntry = logIndex.getEntry(progress.getCommit());
			// A commit without a log entry is logged as an error and left out, so the result can
			// be shorter than the progress list without the request failing.
			if (logEntry == null) {
				getLogger().error("Could not find log entry for commit: " + progress.getCommit());
				continue;
			}
			result.add(new AnalysisProgressDescriptor(progress, logEntry));
		}

		return result;
	}
}
