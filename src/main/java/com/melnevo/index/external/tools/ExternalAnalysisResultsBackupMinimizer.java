/*
 * Shrinks the stored deltas of the external analysis result store in a backup by replaying its
 * commits, branch by branch, into a fresh output store. For each commit, minimizeStore reads the
 * commit info at that commit's timestamp and drops the commit if its partition or timestamp is
 * excluded by the options. Otherwise it rewires the parent to the last copied commit and hands the
 * commit to ExternalAnalysisResultIndexUtils.copyCommit, which recomputes the delta from what
 * actually changed. The relinking state, lastAddedCommitDescriptor, is kept per branch and starts
 * empty for each one. Input and output commit summaries are printed to standard output.
 */
package com.melnevo.index.external.tools;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.options.AOption;

/**
 * Minimizes the delta size of an external analysis result index of a Melnevo backup.
 */
public class ExternalAnalysisResultsBackupMinimizer extends ExternalUploadMinimizerBase {

	/** The schema of the element result index. */
	@SuppressWarnings("deprecation")
	private static final SchemaEntry EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA = new SchemaEntry(
			ExternalAnalysisResultIndex.class);

	/** The timestamps to ignore. */
	private final Set<Long> ignoredTimestamps = new HashSet<>();

	/** The partitions to ignore. */
	private final Set<String> ignoredPartitions = new HashSet<>();

	/** The timestamp from which the copying starts. */
	private long startTimestamp = 0;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getChangedStoreName() {
		return "external-analysis-results";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void minimizeStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {

		for (Map.Entry<String, List<ParentedCommitDescriptor>> entry : commitsByBranch.entrySet()) {
			List<ParentedCommitDescriptor> commits = entry.getValue();
			int count = 0;

			// Reset for each branch, so a branch's first copied commit never points to a commit
			// copied on another branch.
			ParentedCommitDescriptor lastAddedCommitDescriptor = null;
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				System.out.println("  Commit " + (++count) + " of " + commits.size() + " (branch: " + entry.getKey()
						+ ")");
				ExternalAnalysisResultIndex index = new ExternalAnalysisResultIndex(
						HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(),
								commitDescriptor.getTimestamp())
								.createStore(inputStore, EXTERNAL_ANALYSIS_RESULT_INDEX_SCHEMA));
				ExternalAnalysisCommitInfo commit = index.getCommitInfo();

				// Skipped commits leave lastAddedCommitDescriptor unchanged, so the next kept
				// commit is relinked past them.
				if (!isIncluded(commit)) {
					System.out.println("    Skipping ignored commit: " + commit);
					continue;
				}

				// Must run before lastAddedCommitDescriptor is updated, so the commit is compared
				// with the previously copied one.
				commitDescriptor = fixParentCommits(lastAddedCommitDescriptor, commitDescriptor);

				printlnCommit("in:  ", commit);

				lastAddedCommitDescriptor = commitDescriptor;

				// Copying reads the input as of the commit's own timestamp and writes to the
				// output with the possibly rewritten parent.
				printlnCommit("out: ", ExternalAnalysisResultIndexUtils.copyCommit(commitDescriptor, inputStore,
						outputStore));
			}
		}
	}

	/**
	 * Fixes a {@link ParentedCommitDescriptor} to only point to the last copied commit, so that the copied
	 * history forms one linear line.
	 */
	private static ParentedCommitDescriptor fixParentCommits(ParentedCommitDescriptor lastAddedCommitDescriptor,
			ParentedCommitDescriptor commitDescriptor) throws AssertionError {
		// Example: commits A, B (parent A) and C (parent B), with B ignored. C's parent B differs
		// from the last copied A, so C is relinked to A. If A were ignored instead, B would get no
		// parent at all because nothing had been copied yet.
		CommitDescriptor parentCommit = commitDescriptor.getFirstParentCommit();

		// Merge commits are not expected; more than one parent fails the assertion.
		CCSMAssert.isTrue(commitDescriptor.getParentCommits().size() <= 1,
				"did not expect more than one parent in an external commit.");

		// A commit without a parent, or whose parent is the last copied commit, is returned
		// unchanged.
		if (parentCommit != null && !parentCommit.equals(lastAddedCommitDescriptor)) {
			if (lastAddedCommitDescriptor == null) {
				return new ParentedCommitDescriptor(commitDescriptor, Collections.emptyList());
			} else {
				return new ParentedCommitDescriptor(commitDescriptor, Arrays.asList(lastAddedCommitDescriptor));
			}
		}
		return commitDescriptor;
	}

	/**
	 * Prints a debug string of the given commit with a given prefix.
	 */
	private static void printlnCommit(String prefix, ExternalAnalysisCommitInfo commit) {
		// Prints the timestamp, its date, the partition, then the number of added or changed keys
		// and of deleted keys in the file delta.
		System.out.println("    " + prefix + commit.getTimestamp() + " (" + new Date(commit.getTimestamp()) + "): "
				+ commit.getPartition() + ", +" + commit.getFileDelta().getAddedOrChangedKeys().size() + ", -"
				+ commit.getFileDelta().getDeletedKeys().size());
	}

	/**
	 * Returns whether the given commit should be copied for analysis results.
	 */
	private boolean isIncluded(ExternalAnalysisCommitInfo commit) {
		// The partition filter is checked first. A commit is then kept only if its timestamp is
		// not on the ignore list and lies in the inclusive range from startTimestamp to
		// endTimestamp.
		if (ignoredPartitions.contains(commit.getPartition())) {
			return false;
		}
		long timestamp = commit.getTimestamp();
		return !ignoredTimestamps.contains(timestamp) && timestamp >= startTimestamp
				&& timestamp <= endTimestamp;
	}

	@AOption(shortName = 's', longName = "start", description = "The timestamp to start from.")
	public void setStartTimestamp(long timestamp) {
		// 0 is both the default, which admits every non-negative timestamp, and the marker that
		// the option was not given yet.
		exitIfFalse(startTimestamp == 0, "May only set start timestamp once!");
		this.startTimestamp = timestamp;
	}

	@AOption(shortName = 'i', longName = "ignore", description = "Adds a timestamp to be ignored.")
	public void addIgnoredTimestamp(long timestamp) {
		// The option can be repeated; each use adds one timestamp, and duplicates collapse in the
		// set.
		ignoredTimestamps.add(timestamp);
	}

	@AOption(shortName = 'p', longName = "partition", description = "Adds a partition to be ignored.")
	public void addIgnoredPartition(String partition) {
		ignoredPartitions.add(partition);
	}
}
