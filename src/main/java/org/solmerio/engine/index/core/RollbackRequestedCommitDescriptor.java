package org.solmerio.engine.index.core;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * A {@link CommitDescriptor} for a rollback request. Rollback requests can be
 * recognized by {@link #ROLLBACK_REQUEST_BRANCH_NAME}.
 */
public class RollbackRequestedCommitDescriptor extends RichCommitDescriptor {

	/**
	 * Serial version UID. Do not forget to increase the version if the class
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	/** Pseudo branch name for rollback requests. */
	public static final String ROLLBACK_REQUEST_BRANCH_NAME = "###rollback-to###";

	/** Constructor. */
	public RollbackRequestedCommitDescriptor(List<CommitDescriptor> rollbackCommits) {
		// No parents, so this is a start commit; the fixed pseudo branch and timestamp 1 mark a
		// rollback request, and the rollback targets travel as scheduling hints.
		super(new CommitDescriptor(ROLLBACK_REQUEST_BRANCH_NAME, 1), Collections.emptyList(), rollbackCommits);
	}

}
