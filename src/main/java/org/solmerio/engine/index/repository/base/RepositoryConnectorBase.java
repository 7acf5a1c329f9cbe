package org.solmerio.engine.index.repository.base;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.core.IShutdownHook;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryException;

/** General base class for all {@link IRepositoryConnection} processors. */
public abstract class RepositoryConnectorBase extends SolmeRioProcessorBase {

	/**
	 * Path suffix relative to base path of URL or SVN repository, e.g. 'trunk'.
	 */
	@ASolmeRioFieldParameter(parameter = "suffix", attribute = "url-suffix", description = "Path suffix that is to be appended to the repository's base path.", optional = true)
	public String pathSuffix = "";

	/** Human-readable string describing the starting date or revision number. */
	@ASolmeRioFieldParameter(parameter = "start-revision", attribute = "value", description = "String describing the start revision", optional = true)
	public String startDateOrRevision = null;

	/**
	 * Human-readable string describing the latest date or revision number. If not set, the latest revision is used.
	 */
	@ASolmeRioFieldParameter(parameter = "end-revision", attribute = "value", description = "String describing the end revision.", optional = true)
	public String endDateOrRevision = null;

	/** Whether branch support should be enabled. */
	@ASolmeRioFieldParameter(parameter = "branching-enabled", attribute = "value", description = "Whether branch support should be enabled.", optional = true)
	public boolean branchingEnabled = false;

	/** Optional path suffix of branch folder, e.g. 'SRC' or 'trunk'. */
	@ASolmeRioFieldParameter(parameter = "branch-suffix", attribute = "value", description = "Path suffix that is to be appended each branch denoting the relevant sub directory within the branch directory.", optional = true)
	public String branchPathSuffix = "";

	/** The shared code pattern support. */
	protected final IncludeExcludeAntPatternSupport codePatternSupport = new IncludeExcludeAntPatternSupport();

	/** Pattern support for branches. */
	protected final IncludeExcludeRegexSupport branchPatternSupport = new IncludeExcludeRegexSupport();

	/** The identifier of this connection */
	@ASolmeRioFieldParameter(parameter = "connection", attribute = "identifier", description = "A unique identifier for this connection. This is used for dealing with Melnevo projects that contain code from different version control repositories.")
	public String connectionIdentifier;

	/** Adds a pattern for code to include. */
	@ASolmeRioParameter(name = "code-include", minOccurrences = 1, description = "Add a pattern for elements to include during scope creation. At least one pattern is required. If everything should be included, use '**'.")
	public void addCodeIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		// At least one include pattern is required. Use '**' to include everything.
		codePatternSupport.addIncludePattern(pattern);
	}

	/** Adds a pattern for code to exclude. */
	@ASolmeRioParameter(name = "code-exclude", description = "Add a pattern for elements to exclude during scope creation.")
	public void addCodeExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		codePatternSupport.addExcludePattern(pattern);
	}

	/** Adds a pattern for branches to include. */
	@ASolmeRioParameter(name = "branch-include", minOccurrences = 0, description = "Add a pattern for branches to include.")
	public void addBranchIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		branchPatternSupport.addIncludePattern(pattern);
	}

	/** Adds a pattern for branches to exclude. */
	@ASolmeRioParameter(name = "branch-exclude", description = "Add a pattern for branches to exclude.")
	public void addBranchExcludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		// Excludes are kept separately from includes. Both go into the same branch pattern support
		// that the connection later consults.
		branchPatternSupport.addExcludePattern(pattern);
	}

	/** {@inheritDoc} */
	@Override
	public final IRepositoryConnection process() throws SolmeRioException {
		// The shutdown hook is registered only after createConnection succeeds, so a failed
		// creation leaves nothing to close.
		try {
			IRepositoryConnection result = createConnection();
			getProcessorInfo().registerShutdownHook(new ConnectionCloser(result), false);
			return result;
		} catch (RepositoryException e) {
			// A RepositoryException from createConnection is wrapped, so callers of process see
			// only SolmeRioException.
			throw new SolmeRioException(e);
		}
	}

	/** Creates the actual connection. */
	protected abstract IRepositoryConnection createConnection() throws RepositoryException;

	/**
	 * Shutdown hook that closes connections.
	 */
	private final class ConnectionCloser implements IShutdownHook {

		/** The connection to close. */
		private final IRepositoryConnection connection;

		/** Constructor. */
		public ConnectionCloser(IRepositoryConnection connection) {
			// The connection is captured at creation time. Each hook closes exactly the connection
			// returned by the process call that registered it.
			this.connection = connection;
		}

		/** {@inheritDoc} */
		@Override
		public void performShutdown() {
			// A close failure is logged and swallowed so that shutdown can continue.
			try {
				connection.close();
			} catch (RepositoryException e) {
				getLogger().error("Error while closing repository connection: " + e.getMessage(), e);
			}
		}
	}

}
