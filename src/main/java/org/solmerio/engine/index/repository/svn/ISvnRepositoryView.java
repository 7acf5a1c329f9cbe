package org.solmerio.engine.index.repository.svn;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryException;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * A repository view presents a single persistent view on the entries of an SVN
 * repository. Most importantly, it allows iterating through the log entries in
 * chunks.
 */
public interface ISvnRepositoryView extends Closeable {

	/**
	 * Determines the next log entries for this SVN repository, starting at the
	 * later of the given scan timestamp and startTimestamp. If there is
	 * currently no newer revision, the method returns an empty list.
	 * <p>
	 * At most <code>maximumChunkSize</code> log entries are returned.
	 * 
	 * @param previousResult
	 *            timestamp from which the scan should continue.
	 */
	public List<SvnChangeEntry> getNextLogEntries(long previousResult, long startTimestamp, int maximumChunkSize)
			throws RepositoryException;

	/**
	 * Returns the SVN log entry for a given revision.
	 * 
	 * @param revision
	 *            The revision in a repository local notation (see
	 *            {@link SvnChangeEntry#createCompositeRevision(long, String)}).
	 * @throws RepositoryException
	 *             in case of an clientManager exception
	 */
	public SvnChangeEntry getLogEntry(String revision) throws RepositoryException;

	/**
	 * Returns the content of multiple paths at once (where the paths are
	 * relative to the repository root). In general the call should be prepared
	 * for the case of some paths in the list not existing. In such cases, the
	 * result has to contain null for these entries.
	 * 
	 * @param revision
	 *            the repository revision in the form 'revision#rootUrl' for
	 *            which the content should be returned.
	 * @throws RepositoryException
	 *             in case of an SVN exception
	 */
	public List<byte[]> getContent(List<String> paths, String revision) throws RepositoryException;

	/**
	 * Crawls through the repository starting from a certain path.
	 * 
	 * @param path
	 *            is the path in the repository at which the crawling should
	 *            start. The path does not allow the beginning nor the ending '/' character.
	 * @param revision
	 *            is the revision in the repository in which the crawling should
	 *            occur in the form 'revision#rootUrl'
	 * @throws RepositoryException
	 *             in case of an SVN exception
	 */
	public Set<String> crawl(String path, String revision) throws RepositoryException;

	/**
	 * Returns an {@link SVNClientManager}, which is used for client operations
	 * on this repository. Multiple calls of this method (even from different
	 * threads) to the same instance of a repository view must result in the
	 * same instance of an {@link SVNClientManager}.
	 */
	public SVNClientManager getClientManager();

	/**
	 * Determines the HEAD timestamp for a given list of paths, which are
	 * relative to the root of the main repository. The resulting map is of the
	 * form repository path -> HEAD timestamp. If a value cannot be found, the
	 * timestamp for that entry is set to -1.
	 */
	public Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException;

	/**
	 * Resolves the given main repository revision to a composite SVN revision
	 * of the main repository, so that it can be used as an argument for
	 * {@link #getContent(List, String)} or {@link #crawl(String, String)}.
	 * 
	 * @throws RepositoryException
	 *             in case of an SVN exception.
	 */
	public String resolveMainRepositoryRevision(long mainRevision) throws RepositoryException;
}
