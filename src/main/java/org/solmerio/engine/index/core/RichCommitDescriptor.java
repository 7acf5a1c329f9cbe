package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A {@link CommitDescriptor} with parent commits and additional scheduling
 * hints.
 * 
 * In particular, this commit descriptor for a rollback request can refer to
 * commits that are the target of the rollback.
 */
public class RichCommitDescriptor extends ParentedCommitDescriptor {

	/**
	 * Serial version UID. Do not forget to increase the version if the class
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Copied from the caller's list at construction and exposed only read-only.
	 */
	private final List<CommitDescriptor> schedulingHints = new ArrayList<>();

	/** Create a rich commit descriptor from the given data. */
	public RichCommitDescriptor(CommitDescriptor commitDescriptor, List<CommitDescriptor> parentCommits,
			List<CommitDescriptor> schedulingHints) {
		super(commitDescriptor, parentCommits);

		// Unlike parents, hints are kept as given, including any subclass instances.
		this.schedulingHints.addAll(schedulingHints);
	}

	/**
	 * Returns the scheduling hints for this commit.
	 */
	public UnmodifiableList<CommitDescriptor> getSchedulingHints() {
		return CollectionUtils.asUnmodifiable(schedulingHints);
	}

}
