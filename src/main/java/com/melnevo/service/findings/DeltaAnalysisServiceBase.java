/*
 * Gives time-range resource services a way to find the commits in a range that touched a path.
 * getRelevantCommits resolves the end commit to an actual commit and collects its parent commits
 * back to the start timestamp. It expands the path into architecture-free source paths as seen at
 * both the start and the end commit, then queries the repository log file index once per path. The
 * commits from all matching log file entries are sorted and deduplicated.
 */
package com.melnevo.service.findings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Subclasses of this service only support time ranges and resolve the provided time range into one or more commits.
 */
public abstract class DeltaAnalysisServiceBase extends TimeRangeResourceServiceBase {

	/**
	 * Returns all commits between {@code startCommit} and {@code endCommit} that affected the given
	 * {@code uniformPath}.
	 */
	protected List<CommitDescriptor> getRelevantCommits(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath) throws StorageException {
		// Empty when no actual commit is found before the end commit.
		List<CommitDescriptor> commits = getParentCommits(startCommit, endCommit);

		// Paths resolved at both ends of the range are united, so a path present at only one end
		// is still queried.
		Set<String> uniformPaths = resolveArchitecturePath(startCommit, endCommit, uniformPath);

		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());

		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		for (String path : uniformPaths) {
			logFileEntries.addAll(logFileIndex.getEntriesByCommitsAndPath(commits, path));
		}

		// A commit touching several of the paths appears once after distinct; sorted relies on the
		// natural ordering of CommitDescriptor.
		return logFileEntries.stream().map(entry -> entry.getCommit())
				.sorted().distinct().collect(Collectors.toList());
	}

	private List<CommitDescriptor> getParentCommits(CommitDescriptor start, CommitDescriptor end)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		// Looks for an actual commit before the end commit, bounded by the start timestamp;
		// without one there are no parents to walk.
		Optional<CommitDescriptor> actualEnd = commitDescriptorIndex.getFirstActualCommitBefore(end,
				start.getTimestamp());
		if (!actualEnd.isPresent()) {
			return Collections.emptyList();
		}
		// Walks the parents of the resolved end commit back to the start timestamp.
		return commitDescriptorIndex.getAllParentCommits(actualEnd.get(), start.getTimestamp());
	}

	private Set<String> resolveArchitecturePath(CommitDescriptor startCommit, CommitDescriptor endCommit,
			String uniformPath) throws StorageException {
		return CollectionUtils.unionSet(getArchitectureFreePathsInBranch(startCommit, uniformPath),
				getArchitectureFreePathsInBranch(endCommit, uniformPath));
	}

	private List<String> getArchitectureFreePathsInBranch(CommitDescriptor commit, String uniformPath)
			throws StorageException {
		// Reads at the commit's own branch and timestamp, so each end of the range is resolved
		// within its own branch.
		return ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath, getProjectStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
	}

}
