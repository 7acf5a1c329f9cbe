package com.melnevo.index.repository.git;

import java.util.Objects;

import org.solmerio.engine.index.repository.RepositoryException;
import org.eclipse.jgit.revwalk.RevCommit;

/** Reference to a commit in a submodule repository. */
public class GitSubModuleCommitReference {

	private final GitSubModuleRepository subModule;

	private final String revision;

	/**
	 * Both arguments must be non-null, as equals and commitExists dereference them.
	 */
	public GitSubModuleCommitReference(GitSubModuleRepository subModule, String revision) {
		this.subModule = subModule;
		this.revision = revision;
	}

	/** Returns whether the referenced commit exists in the submodule repository it references. */
	public boolean commitExists() {
		// Checks existence without throwing, unlike getCommit.
		return subModule.getOptionalCommit(revision).isPresent();
	}

	public GitSubModuleRepository getSubModule() {
		return subModule;
	}

	/** Returns the referenced revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the referenced commit. */
	public RevCommit getCommit() throws RepositoryException {
		return subModule.getCommit(revision);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal references hash equally.
		return Objects.hash(subModule, revision);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GitSubModuleCommitReference) {
			GitSubModuleCommitReference other = (GitSubModuleCommitReference) obj;
			return revision.equals(other.revision) && subModule.equals(other.subModule);
		}
		return false;
	}
}
