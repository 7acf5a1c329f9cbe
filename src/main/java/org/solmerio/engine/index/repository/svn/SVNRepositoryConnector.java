/*
 * Builds an SVN repository connection from settings filled in through the annotated fields and
 * pattern methods, together with state inherited from the account-based base class. The externals
 * pattern methods collect into one pattern support object that is later passed to the connection.
 * createConnection adds default patterns before building the connection. Repeat calls add no more
 * defaults, because both lists are then non-empty.
 */
package org.solmerio.engine.index.repository.svn;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates an SVN repository connection. */
@ASolmeRioProcessor(description = "Creates an SVN repository connection.")
public class SVNRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** Default excluded directories if branching is disabled. */
	private static final List<String> DEFAULT_EXCLUDED_DIRECTORIES_IF_BRANCHING_DISABLED = Arrays.asList("tags",
			"branches");

	/** Whether svn:externals should be followed */
	@ASolmeRioFieldParameter(parameter = "enable-externals", attribute = "value", optional = false, description = "Whether to enable externals support")
	public boolean enableExternals = false;

	/** Cache for the log entries */
	@ASolmeRioFieldParameter(parameter = "svn-log-cache", attribute = "rw-index", optional = false, description = "Log cache index.")
	public SvnLogCacheIndex logCacheIndex;

	/** Patterns for svn:external includes. */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport = new IncludeExcludeAntPatternSupport();

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioParameter(name = "externals-include", description = "Add a pattern for directories checked for svn:externals.")
	public void addExternalsIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as "
					+ "defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		// Patterns only accumulate here; they are first used when createConnection runs.
		externalsPatternSupport.addIncludePattern(pattern);
	}

	/** {@link SolmeRioParamDoc} */
	@ASolmeRioParameter(name = "externals-exclude", description = "Add a pattern for directories to exclude for svn:externals.")
	public void addExternalsExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as "
					+ "defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		externalsPatternSupport.addExcludePattern(pattern);
	}

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection() throws RepositoryException {
		// With no user include pattern, "**" is added so that every directory is matched.
		if (externalsPatternSupport.getIncludePatterns().isEmpty()) {
			externalsPatternSupport.addIncludePattern("**");
		}

		// Defaults apply only when branching is off and the user set no code excludes; any user
		// exclude replaces both defaults entirely.
		if (!branchingEnabled && codePatternSupport.getExcludePatterns().isEmpty()) {
			for (String previousDefault : DEFAULT_EXCLUDED_DIRECTORIES_IF_BRANCHING_DISABLED) {
				codePatternSupport.addExcludePattern("**/" + previousDefault + "/**");
			}
		}

		AccountCredentialsOption accountCredentials = getAccountCredentials();
		// Joins the URL and suffix with exactly one slash: url "svn/repo" and pathSuffix "/trunk"
		// give "svn/repo/trunk", and so does url "svn/repo/" with the same suffix.
		return new SVNRepositoryConnection(connectionIdentifier,
				StringUtils.ensureEndsWith(accountCredentials.url, "/")
						+ StringUtils.stripPrefix(pathSuffix, "/"),
				accountCredentials.username, accountCredentials.password,
				codePatternSupport, startDateOrRevision, endDateOrRevision,
				branchingEnabled, enableExternals, externalsPatternSupport,
				branchPatternSupport, logCacheIndex, getLogger());
	}
}
