/*
 * Keeps, for each file a commit touches, the set of authors who committed to it and the set who
 * merged into it. Deleted keys are dropped first. Then the commit's author is read from the
 * repository log and the commit descriptor tells whether the commit is a merge. For each added or
 * changed path, the stored data is loaded, the author is added to one of the two sets, and all
 * paths are written back together.
 */
package com.melnevo.index.code_ownership;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Records the author of the commit as committer (or, for a merge commit, as merger) of each file the commit added or
 * changed; deleted files lose their code ownership data.
 */
@ASolmeRioProcessor(description = "Records which authors changed which files (code ownership).")
public class CodeOwnershipSynchronizer extends ContentIndexInputProcessorBase {

	/** The code ownership index. */
	@ASolmeRioFieldParameter(parameter = CodeOwnershipIndex.INDEX_NAME, attribute = "rw-index", description = "The code ownership index.")
	public CodeOwnershipIndex ownershipIndex;

	/** The repository log providing the authors. */
	@ASolmeRioFieldParameter(parameter = RepositoryLogIndex.INDEX_NAME, attribute = "r-index", description = "The repository log.")
	public RepositoryLogIndex logIndex;

	/** The commit descriptors providing the parents of the commit. */
	@ASolmeRioFieldParameter(parameter = CommitDescriptorIndex.NAME, attribute = "r-index", description = "The commit descriptors.")
	public CommitDescriptorIndex commitIndex;

	/** The commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// This runs before the author check, so deleted files lose their data even when the log
		// has no author for the commit.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			ownershipIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		}
		RepositoryLogEntry logEntry = logIndex.getEntry(commit);
		List<String> paths = contentDelta.getAddedOrChangedKeysAsStrings();
		// With no log entry, no author or no added or changed paths, nothing is written.
		if (logEntry == null || logEntry.getAuthor() == null || paths.isEmpty()) {
			return null;
		}
		ParentedCommitDescriptor parented = commitIndex.getCommit(commit);
		// A commit with no stored descriptor counts as a non-merge commit.
		boolean merge = parented != null && parented.isMergeCommit();

		// The loop reads stored.get(i) as the entry for paths.get(i) and treats null as a file
		// with no data yet.
		List<CodeOwnershipData> stored = ownershipIndex.getValues(new ArrayList<>(paths));
		PairList<String, CodeOwnershipData> updated = new PairList<>();
		for (int i = 0; i < paths.size(); i++) {
			CodeOwnershipData data = stored.get(i);
			Set<String> committers = new HashSet<>();
			Set<String> mergers = new HashSet<>();
			if (data != null) {
				committers = data.getCommitters();
				// The union minus the committers leaves the authors who only merged; for example,
				// committers {a} and stored mergers {a, b} give mergers {b}.
				mergers = data.getCommittersAndMergers();
				mergers.removeAll(committers);
			}
			// A committer who now merges is put into mergers as well, but the next update of this
			// file removes it from mergers again in the step above.
			if (merge) {
				mergers.add(logEntry.getAuthor());
			} else {
				committers.add(logEntry.getAuthor());
			}
			updated.add(paths.get(i), new CodeOwnershipData(committers, mergers));
		}
		// All updated entries are written in one batch.
		ownershipIndex.setValues(updated);
		return null;
	}
}
