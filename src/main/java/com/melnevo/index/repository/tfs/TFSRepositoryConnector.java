/*
 * Turns the connector's configured parameters into a TFSRepositoryConnection. The engine fills the
 * annotated fields, and addBranchLookupPath collects the repeatable lookup paths into a list.
 * createConnection then reads the account credentials, parses their URL, and passes these values
 * together with the settings inherited from the base connector to the new connection.
 */
package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;

/**
 * Creates an {@link TFSRepositoryConnection}.
 */
@ASolmeRioProcessor(description = "Creates a TFS repository connection.")
public class TFSRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** Path casing index */
	@ASolmeRioFieldParameter(parameter = "path-casing", attribute = "rw-index", description = "The path casing index.")
	public UniformPathCasingIndex uniformPathCasingIndex;

	/** Index holding repository information shared between runs of the connector. */
	@ASolmeRioFieldParameter(parameter = "tfs-repository-infos", attribute = "rw-index", description = "Index holding repository information shared between runs of the connector.")
	public TfsRepositoryInfoIndex repositoryInfoIndex;

	/** The name of the main branch. */
	@ASolmeRioFieldParameter(parameter = "main-branch", attribute = "name", description = "The name of the main branch.", optional = true)
	public String mainBranch;

	/**
	 * Whether or not to disable the association between commits and TFS work
	 * items.
	 */
	@ASolmeRioFieldParameter(parameter = "disable-work-item-association", attribute = "value", description = "Indicates whether to disable appending the work item numbers to the commit messages. "
			+ "This can be used to increase analysis performance if no linking between commits and work items is needed.", optional = true)
	public boolean disableWorkItemAssociation = false;

	/** Branch Lookup paths relative to the base path suffix */
	private final List<String> branchLookupPaths = new ArrayList<>();

	/**
	 * Branch Lookup Paths relative to the base path suffix.
	 */
	@ASolmeRioParameter(name = "branch-lookup-path", description = "", minOccurrences = 0, maxOccurrences = -1)
	public void addBranchLookupPath(@ASolmeRioAttribute(name = "value", description = "") String lookupPath) {
		// Each call appends one path, so the order of the configured values is kept and duplicates
		// are not removed.
		branchLookupPaths.add(lookupPath);
	}

	@Override
	protected IRepositoryConnection createConnection() throws RepositoryException {
		// The URL, user name and password used below all come from this one credentials option.
		AccountCredentialsOption accountCredentials = getAccountCredentials();

		URI serverAddress;
		try {
			// The configured URL string is used as the server address exactly as given; nothing
			// here adds to it or normalizes it.
			serverAddress = new URI(accountCredentials.url);
		} catch (URISyntaxException e) {
			// A URL that is not valid URI syntax, such as one containing a space, stops connection
			// creation with a RepositoryException that names the offending URL.
			throw new RepositoryException("Invalid URI: " + accountCredentials.url);
		}

		// Fields not declared in this class, such as connectionIdentifier, pathSuffix,
		// startDateOrRevision and branchingEnabled, are inherited from the base connector, while
		// the lookup paths, main branch, both indexes and the work item flag come from this class.
		return new TFSRepositoryConnection(connectionIdentifier, serverAddress, pathSuffix, branchPathSuffix,
				branchLookupPaths, mainBranch,
				new UsernamePasswordCredentials(accountCredentials.username, accountCredentials.password),
				codePatternSupport,
				startDateOrRevision, endDateOrRevision,
				branchingEnabled, branchPatternSupport,
				uniformPathCasingIndex, repositoryInfoIndex, disableWorkItemAssociation, getLogger());
	}
}
