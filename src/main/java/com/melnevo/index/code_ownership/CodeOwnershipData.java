package com.melnevo.index.code_ownership;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** The authors who changed a file: by own commits and by merge commits. */
public class CodeOwnershipData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Authors of (non-merge) commits. */
	private final HashSet<String> committers;

	/** Authors of merge commits. */
	private final HashSet<String> mergers;

	/** Constructor. */
	public CodeOwnershipData(Set<String> committers, Set<String> mergers) {
		// Copied so later changes to the caller's sets do not alter stored data.
		this.committers = new HashSet<>(committers);
		this.mergers = new HashSet<>(mergers);
	}

	/** Returns a copy of the authors of non-merge commits. */
	public Set<String> getCommitters() {
		// A fresh copy on each call, so callers may modify the result freely.
		return new HashSet<>(committers);
	}

	/** Returns a copy of the authors of all commits, including merges. */
	public Set<String> getCommittersAndMergers() {
		// Built on a copy, so adding the mergers never changes the committers field.
		Set<String> result = getCommitters();
		result.addAll(mergers);
		return result;
	}
}
