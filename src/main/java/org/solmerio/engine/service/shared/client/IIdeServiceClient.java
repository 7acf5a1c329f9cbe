package org.solmerio.engine.service.shared.client;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * Abstract interface for all service calls to a Melnevo server from within the Melnevo IDEs.
 */
public interface IIdeServiceClient {

	/**
	 * Returns the branch information of the given project on the given server. A server without
	 * branches may report a single fallback branch.
	 */
	BranchesInfo getBranches(String projectName, ServerDetails server) throws ServiceCallException;

	/**
	 * Retrieve the content with the given {@code uniformPath} at the revision for
	 * the given {@code commit}.
	 */
	String getContent(CommitDescriptor commit, String uniformPath, String projectName, ServerDetails server)
			throws ServiceCallException;

	/**
	 * Retrieve the container info for the given {@code uniformPath} at the revision
	 * for the given {@code CommitDescriptor}.
	 */
	ContainerInfo getContainerInfo(String uniformPath, String projectName, CommitDescriptor commit, ServerDetails server)
			throws ServiceCallException;

	/**
	 * Returns the findings for the given {@code uniformPath} at the revision for
	 * the given {@code commit}.
	 */
	List<TrackedFinding> getFindings(String uniformPath, String projectName, String baseline, CommitDescriptor commit,
			boolean includeChangedCodeFindings, ServerDetails server) throws ServiceCallException;

	/**
	 * Returns a list of recursive findings for a given folder. This is a recursive
	 * version of {@link #getFindings}.
	 */
	List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName, String baseline,
			boolean includeChangedCodeFindings, ServerDetails server, CommitDescriptor commit, boolean all)
			throws ServiceCallException;

	/**
	 * Stores the given blacklist information for a finding in the given project on the server.
	 */
	void addFindingBlacklistInfo(String project, FindingBlacklistInfo info, ServerDetails server)
			throws ServiceCallException;

	/**
	 * Returns the names of the projects known to the given server.
	 */
	String[] getProjectList(ServerDetails serverDetails) throws ServiceCallException;
}
