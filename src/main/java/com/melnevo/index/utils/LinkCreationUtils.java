package com.melnevo.index.utils;

import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** Collection of utility methods for creating absolute links for various uses in this project. */
public class LinkCreationUtils {
	/** Creates a link pointing at the delta perspective at the given commits */
	public static String createDeltaPerspectiveLink(String melnevoRootUrl, CommitDescriptor firstCommit,
			ParentedCommitDescriptor lastCommit, String projectAlias) {
		return melnevoRootUrl + "delta.html#findings/" + projectAlias + "/?from=" + firstCommit.toServiceCallFormat()
				+ "&to=" + lastCommit.toServiceCallFormat();
	}

	/** Creates a link pointing at the details of the given finding at the given commit */
	public static String createFindingsDetailLink(String melnevoRootUrl, String projectAlias, String findingsId,
			ParentedCommitDescriptor commit) {
		// The commit goes into the "t" parameter in service-call format, the same format used for
		// "from" and "to" in the delta link.
		return melnevoRootUrl + "findings.html#details/" + projectAlias + "/?id=" + findingsId + "&t="
				+ commit.toServiceCallFormat();
	}
}
