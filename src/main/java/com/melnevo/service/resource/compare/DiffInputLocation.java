package com.melnevo.service.resource.compare;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** One side of a diff: a uniform path at a commit, optionally with a line to show (-1 for none). */
public class DiffInputLocation {

	/** The uniform path. */
	private final String uniformPath;

	/** The commit. */
	private final CommitDescriptor commit;

	/** The line to show, -1 for none. */
	private final int line;

	/** Constructor without line. */
	public DiffInputLocation(String uniformPath, CommitDescriptor commit) {
		// This passes -1, the same marker the three-argument constructor takes for "no line".
		this(uniformPath, commit, -1);
	}

	/** Constructor. */
	public DiffInputLocation(String uniformPath, CommitDescriptor commit, int line) {
		this.uniformPath = uniformPath;
		this.commit = commit;
		// The line is not range-checked, so 0 or other negative values are stored unchanged.
		this.line = line;
	}
}
