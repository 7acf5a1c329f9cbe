/*
 * Builds the Gerrit repository connection from configured parameters. The framework fills in the
 * project name, read timeout, authentication mode and cookies, and createConnection passes them to
 * GerritRepositoryConnection along with the inherited Git settings. Credentials are optional, but
 * a project name is required. The repository URL handed over is the base URL with a trailing
 * slash; the connection appends the Gerrit project name for Git and gives the base to its REST
 * client.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Repository connector that creates a {@link GerritRepositoryConnection}.
 */
@ASolmeRioProcessor(description = "Creates a Gerrit repository connection.")
public class GerritRepositoryConnector extends GitRepositoryConnector {

	/**
	 * These are the parameter and attribute names under which projectName is configured.
	 */
	public static final String GERRIT_PROJECT_PARAMETER_NAME = "gerrit";

	public static final String GERRIT_PROJECT_ATTRIBUTE_NAME = "project";

	@ASolmeRioFieldParameter(parameter = "project-repositorychanges", attribute = "rw-index", description = "Index used for storing project meta-information.")
	public ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	@ASolmeRioFieldParameter(parameter = GERRIT_PROJECT_PARAMETER_NAME, attribute = GERRIT_PROJECT_ATTRIBUTE_NAME, description = "The name of the Gerrit project to analyze.")
	public String projectName;

	/**
	 * Optional; if it is not configured, the field keeps 360, and that value is forwarded as the
	 * REST client's read timeout in seconds.
	 */
	@ASolmeRioFieldParameter(optional = true, parameter = "read", attribute = "timeout", description = "Read timeout (seconds, default = 300).")
	public int readTimeoutSeconds = 360;

	/**
	 * If it is not configured, BASIC authentication is used.
	 */
	@ASolmeRioFieldParameter(optional = true, parameter = "authentication", attribute = "mode", description = "Read timeout (seconds, default = 300).")
	public ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/**
	 * Filled by addCookie in the order the cookie parameters appear, then handed to the
	 * connection.
	 */
	private final List<String> cookieStringList = new ArrayList<>();

	@Override
	protected IRepositoryConnection createConnection() throws RepositoryException {
		AccountCredentialsOption accountCredentials = getAccountCredentials();
		// If no account credentials are configured, both values stay null and are passed on that
		// way.
		String userName = null;
		String password = null;
		if (accountCredentials != null) {
			userName = accountCredentials.username;
			password = accountCredentials.password;
		}

		// A null or empty project name fails here, before any URL is built or any connection is
		// created.
		if (StringUtils.isEmpty(projectName)) {
			throw new RepositoryException("No project given, cannot create Gerrit connection!");
		}

		try {
			return new GerritRepositoryConnection(connectionIdentifier, codePatternSupport, startDateOrRevision,
					endDateOrRevision, branchingEnabled, branchPatternSupport, getRepositoryURL(), userName, password,
					branchName, getWorkingDirectory(), projectId, projectName, gitInfoIndex, includeSubModules,
					subModuleRecursionDepth, cookieStringList, readTimeoutSeconds, authenticationMode, getLogger());
		} catch (MalformedURLException e) {
			throw new RepositoryException("Could not create Git repository connection", e);
		}
	}

	/** Adds a cookie. */
	@ASolmeRioParameter(name = "cookie", description = "Adds a cookie.")
	public void addCookie(
			@ASolmeRioAttribute(name = "cookie-string", description = "Cookie string to be parsed") String cookieString) {
		// The string is stored as given; duplicates are kept, and parsing is left to the consumer.
		cookieStringList.add(cookieString);
	}

	@Override
	protected URL getRepositoryURL() throws RepositoryException {
		URL baseUrl = super.getRepositoryURL();
		String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(), "/");
		try {
			return new URL(projectUrl);
		} catch (MalformedURLException e) {
			// A malformed result is reported as a RepositoryException, matching this method's
			// declared failure type.
			throw new RepositoryException(e);
		}
	}
}
