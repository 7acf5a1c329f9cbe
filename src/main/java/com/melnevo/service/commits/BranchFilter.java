/*
 * Narrows a list of commit-associated entries to those on a growing set of branches. The wrapped
 * filter runs first, and its result is walked from last to first. Each kept entry whose commit has
 * parents adds the parents' branches to the set, so older entries on merged-in branches are kept
 * too. The set is stored as given and extended in place, so it keeps growing across calls.
 */
package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A commit filter that keeps all the commits of a branch.
 */
public class BranchFilter<T extends CommitAssociatedObjectBase> implements ICommitFilter<T> {

	private final Set<String> branches;
	private final ICommitFilter<T> commitFilter;
	private CommitDescriptorIndex commitDescriptorIndex;

	BranchFilter(Set<String> branches, ICommitFilter<T> commitFilter,
				 CommitDescriptorIndex commitDescriptorIndex) {
		this.branches = branches;
		this.commitFilter = commitFilter;
		this.commitDescriptorIndex = commitDescriptorIndex;
	}

	@Override
	public List<? extends T> filter(List<? extends T> entries) throws StorageException {
		List<? extends T> filteredEntries = commitFilter.filter(entries);
		List<ParentedCommitDescriptor> parentedCommits = commitDescriptorIndex
				.getCommits(CollectionUtils.map(filteredEntries, entry -> entry.getCommit()));
		List<T> newFilteredEntries = new ArrayList<>();
		// For example, with branches {main} and entries [A on feature, B on main with a parent on
		// feature], B is kept and adds feature, then A is kept, giving [A, B] after the reverse.
		for (int i = filteredEntries.size() - 1; i >= 0; i--) {
			T entry = filteredEntries.get(i);
			if (branches.contains(entry.getCommit().getBranchName())) {
				if (parentedCommits.get(i) != null) {
					ParentedCommitDescriptor parentedEntry = parentedCommits.get(i);
					for (CommitDescriptor commitDescriptor : parentedEntry.getParentCommits()) {
						branches.add(commitDescriptor.getBranchName());
					}
				}
				newFilteredEntries.add(entry);
			}
		}
		return CollectionUtils.reverse(newFilteredEntries);
	}
}
