package org.solmerio.engine.index.repository.svn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/** Utility methods for SVN. */
public class SVNUtils {

	/** The number of retries for a single scan. */
	private static final int MAX_RETRIES = 3;

	/** The delay between retries in seconds. */
	private static final int RETRY_DELAY_SECONDS = 10;

	/** The number of entries in the SVN root url cache */
	private static final int ROOT_REPOSITORY_CACHE_SIZE = 200;

	/** Initializes the protocol factories for HTTP, HTTPS, SVN, and filesystem. */
	private static void initializeProtocols() {
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	/** Map for caching root urls for repositories. We do not clear it regularly, as
	 *  <ul>
	 *    <li>only very few aliases can ever be found</li>
	 *    <li>this information does not change</li>
	 *  </ul>
	 *  Still we use a simple LRU map to ensure that no memory problems can occur. */
	private static Map<String, SVNURL> ROOT_REPOSITORY_CACHE = Collections
			.synchronizedMap(
					new LinkedHashMap<String, SVNURL>(2 * ROOT_REPOSITORY_CACHE_SIZE, 0.6f, true) {
						// The map uses access order, so get moves an entry to the end. Once a put
						// pushes the size past 200, the least recently used entry is evicted. The
						// synchronized wrapper guards single calls only, so two threads may both
						// resolve the same key.
						@Override
						protected boolean removeEldestEntry(Map.Entry<String, SVNURL> eldest) {
							return size() > ROOT_REPOSITORY_CACHE_SIZE;
						}
					});

	/** Creates an {@link SVNRepository} for the given URL. */
	public static SVNRepository createRepository(SVNURL url, String userName, String password) throws SVNException {
		initializeProtocols();

		SVNRepository repository = SVNRepositoryFactory.create(url);

		File defaultConfigurationDirectory = SVNWCUtil.getDefaultConfigurationDirectory();
		ISVNAuthenticationManager authManager;

		// With a user name, password must not be null. Without a user name, the manager is created
		// with an empty password.
		if (userName != null) {
			authManager = SVNWCUtil.createDefaultAuthenticationManager(
					defaultConfigurationDirectory, userName,
					password.toCharArray(), false);
		} else {
			authManager = SVNWCUtil.createDefaultAuthenticationManager(
					defaultConfigurationDirectory, null, new char[0], false);
		}
		// set default authentication manager
		repository.setAuthenticationManager(authManager);
		return repository;
	}

	/** Get the timestamp for the given revision in SVN. Can be -1 if unknown. */
	public static long obtainTimestampForRevision(Long revision, SVNRepository repository)
			throws RepositoryException {
		// A null revision yields -1 without contacting the repository.
		if (revision == null) {
			return -1;
		}

		try {
			CollectingSvnLogEntryHandler handler = new CollectingSvnLogEntryHandler();
			// Fetch at most one log entry of exactly the given revision
			repository.log(new String[0], revision, revision, false, false, 1, handler);
			Optional<SVNLogEntry> logEntry = handler.getFirstEntry();
			// A revision without a log entry, or one whose entry has no date, also yields -1
			// rather than an error.
			if (!logEntry.isPresent() || logEntry.get().getDate() == null) {
				return -1L;
			}
			return logEntry.get().getDate().getTime();
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** Creates an {@link SVNRepository} for the given URL. */
	public static SVNRepository createRepository(String url, String userName, String password) throws SVNException {
		return createRepository(SVNURL.parseURIEncoded(url), userName, password);
	}

	/**
	 * Checks if the path points to a file at the given revision in the repository.
	 * If the log entry path has no known node kind, the repository is queried, to
	 * support SVN versions that do not return node kinds when reading log
	 * entries.
	 */
	public static boolean isFile(SVNLogEntryPath path, long revision, SVNRepository repository) {
		SVNNodeKind nodeKind = path.getKind();
		// && binds tighter than ||, so the repository is queried only when the kind is UNKNOWN.
		// FILE is accepted directly.
		return nodeKind == SVNNodeKind.FILE || nodeKind == SVNNodeKind.UNKNOWN
				&& fileExists(path.getPath(), revision, repository);
	}

	/** Check if a file exists. */
	public static boolean fileExists(String path, long revision, SVNRepository repository) {
		try {
			// Every SVNException maps to false, including connection problems, so those also read
			// as "not a file".
			return repository.checkPath(path, revision) == SVNNodeKind.FILE;
		} catch (SVNException e) {
			// in case the file does not exist, an exception is thrown as well
			return false;
		}
	}

	/**
	 * Checks if the path points to a directory at the given revision in the
	 * repository. If the log entry path has no known node kind, the repository is
	 * queried, to support SVN versions that do not return node kinds when reading
	 * log entries.
	 */
	public static boolean isDirectory(SVNLogEntryPath path, long revision, SVNRepository repository) {
		try {
			SVNNodeKind nodeKind = path.getKind();
			// Same precedence as in isFile: only an UNKNOWN kind triggers checkPath, and any
			// SVNException reads as "not a directory".
			return nodeKind == SVNNodeKind.DIR || nodeKind == SVNNodeKind.UNKNOWN && repository
					.checkPath(path.getPath(), revision) == SVNNodeKind.DIR;
		} catch (SVNException e) {
			return false;
		}
	}

	/** Returns the SVN repository location with a trailing slash. */
	public static String getSVNRepositoryLocation(SVNRepository repository) {
		return repository.getLocation().toDecodedString() + '/';
	}

	/**
	 * Returns the content of the provided file in the given revision as byte array.
	 *
	 * @throws SVNException
	 *             repository file could not be read
	 */
	public static byte[] getBinaryContent(String path, long revision, SVNRepository repository)
			throws SVNException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			repository.getFile(path, revision, new SVNProperties(), baos);
			return baos.toByteArray();
		} catch (IOException e) {
			// Can never happen, as we are in memory
			throw new AssertionError("Can never happen, as we are in memory!", e);
		}
	}

	/**
	 * Returns highest revision created before or at given timestamp.
	 *
	 * @throws SVNException
	 *             failed to read repository.
	 */
	public static long getRevisionForTimestamp(SVNRepository repository, long timestamp) throws SVNException {
		// The revision found by SVN is the first, at which the date is greater
		// than the timestamp, so add 1 to get the previous or the same
		// revision. Of course this could be a revision that does not exist
		// anymore, and this is handled below by not returning the found
		// revision, if no log entry is returned for it.
		//
		// If this resolves to 0, then we are already in the most left revision.
		// Unfortunately we have to handle this as a special case, as this call
		// would produce an unintended result, if the repository begins with
		// "empty" contents.
		//
		// To handle the special case of not existing revisions, we check if
		// something is returned by a query with that exact revision as
		// parameter. In case nothing is returned, we return the found revision.
		long revision = repository.getDatedRevision(new Date(timestamp + 1));
		// Timestamps before the first commit end here too, so callers receive 0 rather than a
		// negative revision.
		if (revision == 0) {
			return 0;
		}

		Collection<SVNLogEntry> logEntries;
		try {
			logEntries = repository.log(null, null, revision, revision, false, false);
		} catch (SVNException e) {
			// FS_NOT_FOUND means the found revision no longer exists, so it is returned unchecked.
			// All other errors propagate.
			if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
				return revision;
			}
			throw e;
		}

		if (logEntries.isEmpty()) {
			return revision;
		}
		CCSMAssert.isTrue(logEntries.size() == 1,
				"Expected exactly one log entry for returned revision " + revision + " Entries: " + logEntries);

		SVNLogEntry logEntry = CollectionUtils.getAny(logEntries);

		// A revision dated after the timestamp is stepped back by one: timestamp 1000 with
		// revision 7 dated 1001 gives 6. A missing date keeps the revision.
		if (logEntry.getDate() != null && logEntry.getDate().getTime() > timestamp) {
			return revision - 1;
		}
		return revision;
	}

	/** Converts SVN revision to timestamp. Provided revision is the first one at or after its timestamp.*/
	public static Optional<Long> convertRevisionToTimestamp(String revision, SVNRepository repository)
			throws RepositoryException {
		// Empty input and "0" return an empty Optional without a repository call. Other
		// non-numeric text fails in parseLong.
		if (StringUtils.isEmpty(revision) || revision.equals("0")) {
			// no timestamp for an empty revision or revision 0
			return Optional.empty();
		}

		try {
			long integerRevision = Long.parseLong(revision);

			// The lookup moves forward to the first revision with a log entry, so the timestamp
			// may belong to a later revision than the one given.
			Optional<SVNLogEntry> firstLogEntryByRevision = getFirstLogEntryByRevision(repository, integerRevision);
			// An entry without a date is an error here, not an empty result.
			if (firstLogEntryByRevision.filter(entry -> entry.getDate() == null).isPresent()) {
				throw new RepositoryException("No date set on revision " + revision + " on repository "
						+ repository.getLocation().toDecodedString());
			}
			
			Optional<Long> timestamp = firstLogEntryByRevision.map(entry -> entry.getDate().getTime());
			if (!timestamp.isPresent())
				throw new RepositoryException(
						"Invalid revision " + integerRevision + " provided for URL " + repository.getLocation().toDecodedString());
			return timestamp;

		} catch (NumberFormatException e) {
			throw new RepositoryException("Invalid revision number: " + revision);
		} catch (SVNException e) {
			// FS_NOT_FOUND from the forward search, which means no entry up to the latest
			// revision, is reported as an invalid revision.
			throw new RepositoryException("Invalid revision number: " + revision, e);
		}
	}

	/** Returns the first relevant file log entry. */
	public static Optional<SVNLogEntry> getFirstLogEntry(SVNRepository repository,
			long startTimestamp) throws RepositoryException {
		try {
			// getRevisionForTimestamp can return 0, so the search starts at revision 1 at the
			// earliest.
			long startRevision = Math.max(1,
					SVNUtils.getRevisionForTimestamp(repository, startTimestamp));
			return getFirstLogEntryByRevision(repository, startRevision);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the first relevant file log entry by revision. */
	public static Optional<SVNLogEntry> getFirstLogEntryByRevision(SVNRepository repository,
			long startRevision) throws SVNException {
		final ArrayList<SVNLogEntry> entries = new ArrayList<>();
		long latestRevision = repository.getLatestRevision();

		// Searches the revision range starting at the whole range. If the end
		// revision is missing, the range is shrunk towards the start revision;
		// if the range contains no entry, it is moved forward.
		long endRevision = latestRevision;
		// Example with start 1 and latest 100 where revision 100 is missing: the first call fails,
		// latestRevision becomes 100 and the end becomes min(99, 1 + 99 / 2) = 50.
		while (endRevision >= startRevision) {
			try {
				repository.log(new String[] { "" }, startRevision, endRevision, false, true, 1,
						new ISVNLogEntryHandler() {
							@Override
							public void handleLogEntry(SVNLogEntry logEntry) {
								entries.add(logEntry);
							}
						});
			} catch (SVNException e) {
				SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
				if (errorCode == SVNErrorCode.FS_NOT_FOUND) {
					// As revisions can be missing, the svn log command may fail
					// for the current end revision. In this case move the end
					// revision back towards the start revision and retry.
					latestRevision = endRevision;
					endRevision = Math.min(endRevision - 1,
							startRevision + (endRevision - startRevision) / 2);
					continue;
				} else {
					throw e;
				}
			}

			// The limit of 1 keeps at most the first entry in the range. Entries are never
			// cleared, which is fine because the method returns as soon as one arrives.
			if (!entries.isEmpty()) {
				return Optional.of(entries.get(0));
			}

			startRevision = endRevision + 1;
			// Forward steps are single revisions. For example, end 50 with latest 100 gives start
			// 51 and end min(51, 75) = 51. When fewer than two revisions remain below
			// latestRevision, the end stays, start passes it and the loop ends.
			endRevision = Math.min(endRevision + 1,
					endRevision + (latestRevision - endRevision) / 2);
		}

		// An empty Optional is never returned. Exhausting the range always throws.
		throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND));
	}

	/**
	 * Runs the given runnable and handles failures appropriately by the given
	 * callbacks.
	 */
	public static void runWithRetry(ISvnRunnable runnable, Consumer<SVNException> warningHandler,
			CollectionUtils.ConsumerWithException<SVNException, SVNException> fatalHandler)
			throws SVNException {
		// With MAX_RETRIES 3 there are at most three attempts and two waits of 10 seconds. The
		// last failure goes to fatalHandler only, never to warningHandler.
		int retriesLeft = MAX_RETRIES;
		while (retriesLeft > 0) {
			retriesLeft--;

			try {
				runnable.run();
				return;
			} catch (SVNException e) {
				// Fatal errors skip retrying entirely. Exceptions thrown by fatalHandler propagate
				// to the caller.
				if (isFatal(e) || retriesLeft <= 0) {
					fatalHandler.accept(e);
					return;
				}

				warningHandler.accept(e);
				ThreadUtils.sleep(RETRY_DELAY_SECONDS * 1000);
			}
		}
	}

	/** Returns true for errors that we consider fatal. */
	private static boolean isFatal(SVNException e) {
		SVNErrorCode errorCode = e.getErrorMessage().getErrorCode();
		return errorCode == SVNErrorCode.FS_NOT_FOUND;
	}

	/**
	 * Determines the repository root for the SVN repository. This caches aggressive
	 * in order to avoid too many calls to the repository version. It finds the
	 * "real" root by first checking the URL of the repository, and then checks for
	 * results by walking down the hierarchy from root, till it is able to connect
	 * with the repository.
	 *
	 * This behavior is necessary, because SVNRepository.getRepositoryRoot(boolean)
	 * does NOT work for every known repository :(
	 *
	 * @throws SVNException
	 *             if the repository cannot be accessed
	 */
	public static SVNURL determineRepositoryRoot(SVNRepository repository, boolean forceConnection) throws SVNException {
		// The key includes the identity of the authentication manager, so the same URL under
		// different managers is resolved and cached separately.
		String hashKey = getSVNRepositoryLocation(repository) + ":"
				+ System.identityHashCode(repository.getAuthenticationManager());
		SVNURL rootUrl = ROOT_REPOSITORY_CACHE.get(hashKey);
		if (rootUrl != null) {
			return rootUrl;
		}

		rootUrl = repository.getRepositoryRoot(forceConnection);
		if (hasUrlAccess(rootUrl, repository.getAuthenticationManager())) {
			ROOT_REPOSITORY_CACHE.put(hashKey, rootUrl);
			return rootUrl;
		}

		String[] localPathParts = StringUtils
				.stripPrefix(repository.getLocation().toDecodedString(), rootUrl.toDecodedString() + "/").split("/");
		for (int i = 0; i < localPathParts.length; i++) {
			rootUrl = rootUrl.appendPath(localPathParts[i], false);
			if (hasUrlAccess(rootUrl, repository.getAuthenticationManager())) {
				ROOT_REPOSITORY_CACHE.put(hashKey, rootUrl);
				return rootUrl;
			}
		}

		throw new SVNAuthenticationException(SVNErrorMessage.create(SVNErrorCode.CLIENT_FORBIDDEN_BY_SERVER,
				"Seems like the client has no access to " + repository.getLocation().toDecodedString()));
	}

	/**
	 * Check for a SVNURL if a meaningful connection can be made. While the
	 * getRepositoryRoot(boolean) involves a getLatestRevision() call, this can lead
	 * to false negatives, if the revision was deleted.
	 */
	private static boolean hasUrlAccess(SVNURL url, ISVNAuthenticationManager authenticationManager)
			throws SVNException {
		SVNRepository repository = null;
		try {
			repository = SVNRepositoryFactory.create(url);
			repository.setAuthenticationManager(authenticationManager);

			repository.testConnection();

			return true;
		} catch (SVNAuthenticationException e) {
			return false;
		} finally {
			// The probe session is closed whether or not the test succeeded.
			if (repository != null) {
				repository.closeSession();
			}
		}
	}

	/** Functional interface for call with exception. */
	@FunctionalInterface
	public interface ISvnRunnable {

		/** The run method. */
		void run() throws SVNException;
	}

	/** Collects log entries. */
	private static class CollectingSvnLogEntryHandler implements ISVNLogEntryHandler {

		/** The collected entries. */
		private final List<SVNLogEntry> entries = new ArrayList<>();

		/** {@inheritDoc} */
		@Override
		public void handleLogEntry(SVNLogEntry entry) {
			entries.add(entry);
		}

		/** Returns the first entry if one exists. */
		public Optional<SVNLogEntry> getFirstEntry() {
			return entries.stream().findFirst();
		}
	}
}
