package com.melnevo.index.external.tools;

import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;

import java.util.ArrayList;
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
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.options.AOption;

/**
 * Reads a backup and removes all duplicate information from the external-architecture-uploads store. Does not touch
 * any other stores in the project.
 * <p>
 * Since the uploaded architecture information from external sources is stored as a diff against the last upload, we need
 * to recreate this diff when disregarding the data we're not interested in. For that, we keep track of the "current
 * state" of the architecture for every path and update that as we process the commits. This leads to a subtle
 * limitation: if multi-parent merges occur in the imported data, it may lead to confusing side effects, since
 * currently, no diff between two branches is calculated. We only look at the last uploaded state of the architecture in
 * question.
 */
public class ExternalArchitectureUploadIndexMinimizer extends ExternalUploadMinimizerBase {

	private static final SchemaEntry EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA = new SchemaEntry(
			ExternalArchitectureUploadIndex.class);

	private final Set<String> includedArchitectures = new HashSet<>();

	@Override
	protected String getChangedStoreName() {
		return "external-architecture-uploads";
	}

	@Override
	protected void minimizeStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException {
		// Last kept architecture per branch and path; shared across all branches while they are
		// processed.
		TwoDimHashMap<String, String, String> architectureByBranchAndPath = new TwoDimHashMap<>();

		// This does not work in general since branches within the index may be pointing at different parts of the branch
		// (merged from elsewhere).
		for (List<ParentedCommitDescriptor> commits : commitsByBranch.values()) {
			int count = 0;
			for (ParentedCommitDescriptor commitDescriptor : commits) {
				// The progress counter restarts for each branch.
				System.out.println("  Commit " + (++count) + " of " + commits.size());
				ExternalArchitectureUploadIndex index = new ExternalArchitectureUploadIndex(
						HistoryAccessOption.readTimestamp(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp())
								.createStore(inputStore, EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));

				ArchitectureUploadInfo commit = index.getCommitInfo();
				printlnCommit("in:  ", commit);
				// Reads a timestamp snapshot of the input and writes at the same branch and
				// timestamp, so the output keeps the input's commit layout.
				printlnCommit("out: ", rewriteCommit(commit, commitDescriptor, outputStore, architectureByBranchAndPath));
			}
		}
	}

	/** Updates the commit according to the current configuration */
	private ArchitectureUploadInfo rewriteCommit(ArchitectureUploadInfo uploadInfo, ParentedCommitDescriptor commit,
			CompressingStore outputStore, TwoDimHashMap<String, String, String> architectureByBranchAndPath)
			throws StorageException {
		String branchName = commit.getBranchName();
		// Only the parent's branch is used; its state is whatever was stored last for that branch,
		// not the state at the parent commit.
		String parentBranchName = getParentBranchName(commit);
		List<String> deletedArchitectures = calculateDeletedArchitectures(uploadInfo, architectureByBranchAndPath,
				branchName, parentBranchName);

		ArchitectureUploadInfo newCommit = createMinimizedArchitectureUploadCommit(uploadInfo,
				architectureByBranchAndPath, branchName, parentBranchName, deletedArchitectures);

		ExternalArchitectureUploadIndex outputIndex = new ExternalArchitectureUploadIndex(
				HistoryAccessOption.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp())
						.createStore(outputStore, EXTERNAL_ARCHITECTURE_UPLOAD_INDEX_SCHEMA));
		outputIndex.setCommitInfo(newCommit);

		return newCommit;
	}

	/** Returns the branch name of the parent commit. Careful, this is really the branch, not an exact commit! */
	private static String getParentBranchName(ParentedCommitDescriptor commit) {
		CommitDescriptor firstParentCommit = commit.getFirstParentCommit();
		if (firstParentCommit != null) {
			return firstParentCommit.getBranchName();
		}
		return null;
	}

	/** Constructs a {@link ArchitectureUploadInfo} with the really deleted and changed/added architectures. */
	private ArchitectureUploadInfo createMinimizedArchitectureUploadCommit(ArchitectureUploadInfo commit,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath, String branchName, String parentBranchName,
			List<String> deletedArchitectures) {
		List<String> architectures = new ArrayList<>();
		List<String> uniformPaths = new ArrayList<>();
		List<String> uniformPathsInCommit = commit.getUniformPaths();
		for (int i = 0; i < uniformPathsInCommit.size(); i++) {
			String path = uniformPathsInCommit.get(i);
			String architecture = commit.getArchitectures().get(i);
			// Paths that are not kept are dropped from both lists, which stay aligned by index.
			if (!isArchitectureIncluded(path)) {
				continue;
			}

			// A root commit (no parent) keeps every included path. Otherwise a path is kept only
			// if it differs from the parent branch's last value.
			if (parentBranchName != null
					&& !architectureHasChanged(architecture, path, parentBranchName, architectureByBranchAndPath)) {
				architectureByBranchAndPath.putValue(branchName, path, architecture);
				continue;
			}

			uniformPaths.add(path);
			architectures.add(architecture);
			// Updates the commit's own branch; if it is the same as the parent branch, later
			// commits compare against this value.
			architectureByBranchAndPath.putValue(branchName, path, architecture);
		}

		ArchitectureUploadInfo newCommit = new ArchitectureUploadInfo(commit.getUsername(), commit.getMessage(),
				uniformPaths, architectures, deletedArchitectures);
		return newCommit;
	}

	/**
	 * Returns true if the architecture differs between the parent branch last stored data and the architecture in the
	 * given upload commit.
	 */
	private static boolean architectureHasChanged(String architecture, String path, String parentBranchName,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath) {
		// A path with no tracked value compares as changed, so the first upload of a path is
		// always kept.
		return !architecture.equals(architectureByBranchAndPath.getValue(parentBranchName, path));
	}

	/**
	 * Calculates and returns the really deleted architectures in the upload and removes these from the tracked
	 * architecture state.
	 */
	private List<String> calculateDeletedArchitectures(ArchitectureUploadInfo commit,
			TwoDimHashMap<String, String, String> architectureByBranchAndPath, String branchName, String parentBranchName) {
		List<String> deletedArchitectures = new ArrayList<>();
		for (String deletedArchitecturePath : commit.getDeletedArchitectures()) {
			if (!isArchitectureIncluded(deletedArchitecturePath)) {
				continue;
			}

			// Deletes without a parent, and deletes of paths the parent branch never had, are
			// dropped as having no effect.
			if (parentBranchName == null
					|| architectureByBranchAndPath.getValue(parentBranchName, deletedArchitecturePath) == null) {
				continue;
			}

			// Removed from the commit's own branch, which can differ from the parent branch that
			// was checked.
			architectureByBranchAndPath.remove(branchName, deletedArchitecturePath);
			deletedArchitectures.add(deletedArchitecturePath);
		}
		return deletedArchitectures;
	}

	private boolean isArchitectureIncluded(String architecturePath) {
		// An empty set keeps every architecture.
		return includedArchitectures.isEmpty() || includedArchitectures.contains(architecturePath);
	}

	@AOption(shortName = 'a', longName = "architecture", description = "Adds an architecture uniform path that should be kept.")
	public void addIncludedArchitecture(String architecturePath) {
		includedArchitectures.add(architecturePath);
	}

	/** Prints the content of the given {@link ArchitectureUploadInfo}. */
	private static void printlnCommit(String prefix, ArchitectureUploadInfo commit) {
		System.out.println("    " + prefix + commit.getUniformPaths() + " - " + commit.getDeletedArchitectures());
	}
}
