package org.solmerio.engine.service.shared.client;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * This class delegates/reroutes all calls to a Melnevo 2.0 instance.
 */
public class Melnevo20IdeServiceClient implements IIdeServiceClient {

	/**
	 * Melnevo 2.0 has no branch information, but we still need to provide a
	 * branch for the outside world. This branch name is used for that.
	 */
	private static final String FALLBACK_MAIN_BRANCH = "main";

	/** {@inheritDoc} */
	@Override
	public BranchesInfo getBranches(String projectName, ServerDetails server) {
		// The fallback is both the default branch and the only listed branch, so callers always
		// get exactly one branch.
		return new BranchesInfo(FALLBACK_MAIN_BRANCH, Collections.singletonList(FALLBACK_MAIN_BRANCH));
	}

	/** Creates time stamp option variable from a given commit. */
	/* package */ static ListMap<String, String> createMelnevo20TimestampOption(CommitDescriptor commitDescriptor) {

		// A null commit gives null options. A non-null commit always gives a map, which may be
		// empty.
		ListMap<String, String> options = null;
		if (commitDescriptor != null) {
			long timestamp = commitDescriptor.getTimestamp();
			options = new ListMap<>();
			// Long.MAX_VALUE marks HEAD. An empty map sends no timestamp, so no point in time is
			// requested.
			if (timestamp == Long.MAX_VALUE) {
				// no options for HEAD
				return options;
			}
			// Example: timestamp 1500 becomes the single option t=1500.
			options.add("t", String.valueOf(timestamp));
		}
		return options;
	}

	/** {@inheritDoc} */
	@Override
	public String getContent(CommitDescriptor commitDescriptor, String uniformPath, String projectName,
			ServerDetails server) throws ServiceCallException {
		ListMap<String, String> options = createMelnevo20TimestampOption(commitDescriptor);

		TokenElementInfo tokenElementInfo = new ServiceClient().getTokenElementInfo(uniformPath, projectName, server,
				options);
		// A null info from the service is passed on as null content.
		if (tokenElementInfo != null) {
			return tokenElementInfo.getText();
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public ContainerInfo getContainerInfo(String uniformPath, String projectName, CommitDescriptor commit,
			ServerDetails server) throws ServiceCallException {
		ListMap<String, String> options = createMelnevo20TimestampOption(commit);
		return ServiceClientUtils.uniformPathGetCall("dir", ContainerInfo.class, uniformPath,
				projectName, server, options);
	}

	/** {@inheritDoc} */
	@Override
	public List<TrackedFinding> getFindings(String uniformPath, String projectName, String baseline,
			CommitDescriptor commit, boolean includeChangedCodeFindings, ServerDetails server)
			throws ServiceCallException {
		ListMap<String, String> options = createMelnevo20TimestampOption(commit);
		// Sent explicitly as "false". getFindingsRecursive sends "true" to the same endpoint.
		options.add("recursive", Boolean.FALSE.toString());

		if (baseline != null) {
			options.add("baseline", baseline);
			// The changed-code flag is only sent together with a baseline and is dropped without
			// one.
			options.add("include-changed-code-findings", String.valueOf(includeChangedCodeFindings));
		}

		String resultXml = ServiceClientUtils.uniformPathGetCall("findings", String.class, uniformPath, projectName,
				server, options);
		// Birth tags in the old format are rewritten to the current format before parsing.
		return createFindingsFromMelnevo20XML(commit, resultXml);
	}

	/**
	 * Migrates findings XML in which the <code>birth</code> tag only holds a
	 * timestamp to the current format. We replace
	 * <code>&lt;birth&gt;†&lt;/birth&gt;</code> with
	 * <code>&lt;birth&gt;&lt;timestamp&gt;†&lt;/timestamp&gt;&lt;branchName&gt;†&lt;/branchName&gt;&lt;/birth&gt;</code>
	 * , using the branch of the given commit.
	 * 
	 * @param commitDescriptor
	 *            the commit whose branch name is inserted
	 * @param findingsListXml
	 *            the XML for the findings
	 * @return the XML with the replaced XML for the findings
	 */
	/* package */ static String migrateOldFindingsXml(CommitDescriptor commitDescriptor, String findingsListXml) {
		String branchName = commitDescriptor.getBranchName();
		// Example: <birth>1500</birth> on branch main becomes
		// <birth><timestamp>1500</timestamp><branchName>main</branchName></birth>. Only all-digit
		// birth contents match, and everything else stays unchanged.
		return findingsListXml.replaceAll("<birth>(\\d+)<\\/birth>",
				"<birth><timestamp>$1</timestamp><branchName>" + branchName + "</branchName></birth>");
	}

	/** Creates findings from the given XML and migrates it to current format. */
	/* package */ static List<TrackedFinding> createFindingsFromMelnevo20XML(CommitDescriptor commitDescriptor,
			String findingsListXml) throws ServiceCallException {
		findingsListXml = migrateOldFindingsXml(commitDescriptor, findingsListXml);
		try {
			return XmlSerializationUtils.deserializeFromXML(findingsListXml, List.class);
		} catch (IOException e) {
			// Only the message of the IOException is kept. The cause is not attached.
			throw new ServiceCallException(e.getMessage());
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<TrackedFinding> getFindingsRecursive(String uniformPath, String projectName, String baseline,
			boolean includeChangedCodeFindings, ServerDetails server, CommitDescriptor commit, boolean all)
			throws ServiceCallException {

		ListMap<String, String> options = createMelnevo20TimestampOption(commit);
		options.add("recursive", Boolean.TRUE.toString());

		if (baseline != null) {
			options.add("baseline", baseline);
			options.add("include-changed-code-findings", String.valueOf(includeChangedCodeFindings));
		}

		if (all) {
			// The option is only sent when requested. False is expressed by leaving it out.
			options.add("all", "true");
		}
		String result = ServiceClientUtils.uniformPathGetCall("findings", String.class, uniformPath, projectName,
				server, options);
		return createFindingsFromMelnevo20XML(commit, result);
	}

	/** {@inheritDoc} */
	@Override
	public void addFindingBlacklistInfo(String project, FindingBlacklistInfo findingBlacklistInfo,
			ServerDetails server) throws ServiceCallException {

		new ServiceClient().addFindingBlacklistInfo(project, findingBlacklistInfo, server);
	}

	@Override
	public String[] getProjectList(ServerDetails serverDetails) throws ServiceCallException {
		return new ServiceClient().getProjectList(serverDetails);
	}

}
