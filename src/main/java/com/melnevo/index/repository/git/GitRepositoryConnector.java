package com.melnevo.index.repository.git;

import java.net.MalformedURLException;
import java.net.URL;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Creates a Git repository connection.
 *
 *
 * @see GitRepositoryConnection
 */
@ASolmeRioProcessor(description = "Creates a GIT repository connection.")
public class GitRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/**
	 * The optional id of the project.
	 */
	@ASolmeRioFieldParameter(parameter = "project-id", attribute = "value", optional = true, description = "Id of the project")
	public String projectId = null;

	/** Repository URL. */
	@ASolmeRioFieldParameter(parameter = "root", attribute = "url", description = "Repository root URL", optional = false)
	public String url;

	/**
	 * The branch name that should be imported into the Melnevo repository.
	 * May be <code>null</code>. The <code>null</code> case is implicitly treated
	 * as "master".
	 *
	 * In particular, no "fall-back" branches are currently supported, e.g. try
	 * to import "develop" and in case this fails import "master".
	 */
	@ASolmeRioFieldParameter(parameter = "remote-git-repository", attribute = "branch", optional = true, description = "Branch name for Git remote repository.")
	public String branchName = null;

	/** Whether to include all submodules. */
	@ASolmeRioFieldParameter(parameter = "include-sub-modules", attribute = "value", optional = true, description = "Whether to include submodules.")
	public boolean includeSubModules = false;

	/** The recursion depth while importing submodules. */
	@ASolmeRioFieldParameter(parameter = "sub-module-recursion-depth", attribute = "value", optional = true, description = "The recursion depth while analyzing submodules.")
	public int subModuleRecursionDepth = 10;

	/** Index used for storing Git repository specific meta-information */
	@ASolmeRioFieldParameter(parameter = "git-repository-infos", attribute = "rw-index", description = "Index used for storing meta-information.")
	public GitRepositoryInfoIndex gitInfoIndex;

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection() throws RepositoryException {
		AccountCredentialsOption accountCredentials = getAccountCredentials();

		String userName = null;
		String password = null;

		// Without account credentials both user name and password stay null and are passed on as
		// such.
		if (accountCredentials != null) {
			userName = accountCredentials.username;
			password = accountCredentials.password;
		}

		return new GitRepositoryConnection(connectionIdentifier, codePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport, getRepositoryURL(), userName, password,
				branchName, getWorkingDirectory(), projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth,
				getLogger());
	}

	/** Returns the working directory. */
	protected String getWorkingDirectory() throws RepositoryException {
		try {
			// The working directory comes from the server option; a storage failure aborts
			// connection creation, while an empty value makes the connection fall back to the
			// workspace directory.
			MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry.getInstance().getServerOption(
					"ts.working.directory", MelnevoWorkingDirectoryOption.class, optionIndex);
			return workingDirectoryOption.workingDirectory;
		} catch (StorageException e) {
			throw new RepositoryException(
					"No working directory configured. Please configure one under Admin > Settings", e);
		}
	}

	/** Returns repository URL. */
	protected URL getRepositoryURL() throws RepositoryException {
		try {
			// A malformed root URL is turned into a RepositoryException so configuration errors
			// surface through the normal repository error path.
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new RepositoryException(e);
		}
	}

}
