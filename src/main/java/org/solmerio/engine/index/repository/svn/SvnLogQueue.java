package org.solmerio.engine.index.repository.svn;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * The log entries of one repository after a point in time, as changes of the working copy: the changed repository
 * paths are mapped to working copy paths by the targets (main repository or externals) of this repository. Entries
 * are read lazily in chunks and stored in the log cache.
 */
public class SvnLogQueue {

	/** Number of revisions read at once. */
	private static final long CHUNK_SIZE = 100;

	/** The identifier (root URL) of the repository, used for the entries and the cache. */
	private final String repositoryIdentifier;

	/** The repository (located at its root). */
	private final SVNRepository repository;

	/** The targets of this repository. */
	private final List<SvnExternalTarget> targets;

	/** Working copy paths of all externals. */
	private final List<String> allExternalWcPaths;

	/** The log cache. */
	private final SvnLogCacheIndex logCacheIndex;

	/** Entries after this time are returned. */
	private final long timestamp;

	/** Patterns of directories checked for externals (null to ignore externals). */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	/** Executor for parallel queries. */
	private final SvnRepositoryExecutor repositoryExecutor;

	/** The logger. */
	private final ILogger logger;

	/** Whether a working copy path is analyzed. */
	private final IPredicateWithException<String, RepositoryException> isPathIncluded;

	/** Whether paths below a working copy directory may be analyzed. */
	private final Predicate<String> canSubPathsBeIncluded;

	/** Entries read but not yet polled. */
	private final Deque<SvnChangeEntry> pending = new ArrayDeque<>();

	/** The next revision to read (-1 before the first read). */
	private long nextRevision = -1;

	/** The last revision to read. */
	private long headRevision;

	/** Constructor. */
	public SvnLogQueue(String repositoryIdentifier, SVNRepository repository, List<SvnExternalTarget> targets,
			List<String> allExternalWcPaths, SvnLogCacheIndex logCacheIndex, long timestamp,
			IncludeExcludeAntPatternSupport externalsPatternSupport, SvnRepositoryExecutor repositoryExecutor,
			ILogger logger, IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded) {
		this.repositoryIdentifier = repositoryIdentifier;
		this.repository = repository;
		// The targets are copied, but the external paths list is kept as given.
		this.targets = new ArrayList<>(targets);
		this.allExternalWcPaths = allExternalWcPaths;
		this.logCacheIndex = logCacheIndex;
		this.timestamp = timestamp;
		this.externalsPatternSupport = externalsPatternSupport;
		this.repositoryExecutor = repositoryExecutor;
		this.logger = logger;
		this.isPathIncluded = isPathIncluded;
		this.canSubPathsBeIncluded = canSubPathsBeIncluded;
	}

	/** Returns whether there are no further entries. */
	public boolean isEmpty() throws RepositoryException {
		fill();
		return pending.isEmpty();
	}

	/** Returns the next entry without removing it (null if there is none). */
	public SvnChangeEntry peekEntry() throws RepositoryException {
		fill();
		return pending.peekFirst();
	}

	/** Removes and returns the next entry (null if there is none). */
	public SvnChangeEntry pollEntry() throws RepositoryException {
		fill();
		return pending.pollFirst();
	}

	/** Reads chunks of revisions until an entry is pending or all revisions are read. */
	private void fill() throws RepositoryException {
		try {
			// Done on the first access only. The head is fixed then, so commits made afterwards
			// are not returned by this queue.
			if (nextRevision < 0) {
				nextRevision = SVNUtils.getRevisionForTimestamp(repository, timestamp) + 1;
				headRevision = repository.getLatestRevision();
			}
			// Keeps reading while whole chunks produce no entries, so an empty chunk does not end
			// the queue early.
			while (pending.isEmpty() && nextRevision <= headRevision) {
				long end = Math.min(headRevision, nextRevision + CHUNK_SIZE - 1);
				List<SVNLogEntry> logEntries = new ArrayList<>();
				// Logs the repository root path with changed paths.
				repository.log(new String[] { "" }, nextRevision, end, true, false, logEntries::add);
				// Advanced before conversion, so the same chunk is never read twice.
				nextRevision = end + 1;
				List<SvnChangeEntry> entries = new ArrayList<>();
				for (SVNLogEntry logEntry : logEntries) {
					SvnChangeEntry entry = convert(logEntry);
					// Entries with no relevant change, or not strictly after the timestamp, are
					// neither cached nor returned.
					if (!entry.isEmpty() && entry.getTimestamp() > timestamp) {
						entries.add(entry);
					}
				}
				logCacheIndex.insertLogEntries(entries);
				pending.addAll(entries);
			}
		} catch (SVNException | StorageException e) {
			throw new RepositoryException("Could not read the log of " + repositoryIdentifier, e);
		}
	}

	/** Converts a log entry to the changes of the working copy. */
	private SvnChangeEntry convert(SVNLogEntry logEntry) throws SVNException, RepositoryException {
		long revision = logEntry.getRevision();
		SvnChangeEntry entry = new SvnChangeEntry(repositoryIdentifier, revision, logEntry.getDate().getTime(),
				logEntry.getAuthor(), logEntry.getMessage());
		for (SVNLogEntryPath changedPath : logEntry.getChangedPaths().values()) {
			// Log paths start with "/", and target lookups use trimmed paths.
			String serverPath = SvnExternalTarget.trimSlashes(changedPath.getPath());
			SvnExternalTarget target = findTarget(serverPath);
			if (target == null) {
				continue;
			}
			String wcPath = target.resolveServerToWcPath(serverPath);
			// Paths inside an external nested below this target are not reported for this target.
			if (isInOtherExternal(wcPath, target)) {
				continue;
			}
			char type = changedPath.getType();
			long kindRevision = revision;
			// A deleted node no longer exists at this revision, so its kind is looked up one
			// revision earlier.
			if (type == SVNLogEntryPath.TYPE_DELETED) {
				kindRevision = revision - 1;
			}
			SVNNodeKind kind = changedPath.getKind();
			// The log may report an unknown kind, in which case the server is asked.
			if (kind != SVNNodeKind.DIR && kind != SVNNodeKind.FILE) {
				kind = repository.checkPath(serverPath, kindRevision);
			}
			if (kind == SVNNodeKind.DIR) {
				convertDirectoryChange(entry, changedPath, target, serverPath, wcPath);
			} else if (isPathIncluded.test(wcPath)) {
				entry.addChange(wcPath, getFileChangeType(changedPath), getOriginPath(changedPath, target),
						getOriginCommit(changedPath));
			}
		}
		return entry;
	}

	/** Returns the change type of a changed file. */
	private static ERepositoryChangeType getFileChangeType(SVNLogEntryPath changedPath) {
		switch (changedPath.getType()) {
		case SVNLogEntryPath.TYPE_ADDED:
			return ERepositoryChangeType.ADD;
		case SVNLogEntryPath.TYPE_DELETED:
			return ERepositoryChangeType.DELETE;
		// Replaced and modified files both count as edits.
		default:
			return ERepositoryChangeType.EDIT;
		}
	}

	/** Records the changes of the files below a changed directory (and its externals definition). */
	private void convertDirectoryChange(SvnChangeEntry entry, SVNLogEntryPath changedPath, SvnExternalTarget target,
			String serverPath, String wcPath) throws SVNException, RepositoryException {
		long revision = entry.getRevision();
		char type = changedPath.getType();
		// Externals are re-read for every changed directory that is not deleted, even on
		// property-only changes. An empty result is still recorded.
		if (type != SVNLogEntryPath.TYPE_DELETED && externalsPatternSupport != null
				&& externalsPatternSupport.isIncluded(wcPath)) {
			List<SvnExternalTarget> definitions = new ArrayList<>();
			for (SvnExternalTarget external : SvnExternalsRetriever.readExternals(repository, serverPath, revision,
					logger)) {
				definitions.add(external.copyWithPrefixedLocalPath(wcPath));
			}
			entry.setExternalsDefinition(wcPath, definitions);
		}
		// A modified directory only had property changes, so no file below it changed. It is
		// recorded only for the main repository.
		if (type == SVNLogEntryPath.TYPE_MODIFIED) {
			if (target.getLocalPath().isEmpty()) {
				entry.addRootRepoModifiedDirectory(wcPath);
			}
			return;
		}

		// Added, replaced and deleted directories are compared by their included files before and
		// after. Files present in both count as edits.
		Set<String> oldFiles = new HashSet<>();
		if (type != SVNLogEntryPath.TYPE_ADDED) {
			oldFiles = crawlWcPaths(serverPath, revision - 1, target);
		}
		Set<String> newFiles = new HashSet<>();
		if (type != SVNLogEntryPath.TYPE_DELETED) {
			newFiles = crawlWcPaths(serverPath, revision, target);
		}
		for (String file : oldFiles) {
			if (!newFiles.contains(file)) {
				entry.addChange(file, ERepositoryChangeType.DELETE, null, null);
			}
		}
		String originDirectory = getOriginPath(changedPath, target);
		CommitDescriptor originCommit = getOriginCommit(changedPath);
		for (String file : newFiles) {
			ERepositoryChangeType changeType = ERepositoryChangeType.ADD;
			if (oldFiles.contains(file)) {
				changeType = ERepositoryChangeType.EDIT;
			}
			String originPath = null;
			if (originDirectory != null) {
				// Example: wcPath "a/new", file "a/new/x/F.java" and origin "a/old" give
				// "a/old/x/F.java".
				originPath = originDirectory + file.substring(wcPath.length());
			}
			entry.addChange(file, changeType, originPath, originCommit);
		}
	}

	/** Returns the working copy paths of the included files below the repository directory at the revision. */
	private Set<String> crawlWcPaths(String serverPath, long revision, SvnExternalTarget target) throws SVNException {
		Set<String> result = new HashSet<>();
		for (String path : SvnRepositoryViewBase.crawl(repository, serverPath, revision, repositoryExecutor,
				path -> isPathIncluded.test(target.resolveServerToWcPath(path)),
				path -> canSubPathsBeIncluded.test(target.resolveServerToWcPath(path)), logger)) {
			result.add(target.resolveServerToWcPath(path));
		}
		return result;
	}

	/** Returns the working copy path the change was copied from (null if it is no copy from the target). */
	private static String getOriginPath(SVNLogEntryPath changedPath, SvnExternalTarget target) {
		// Copies from outside the target have no working copy path, so no origin path is given.
		if (changedPath.getCopyPath() == null || !target.containsServerPath(changedPath.getCopyPath())) {
			return null;
		}
		return target.resolveServerToWcPath(changedPath.getCopyPath());
	}

	/** Returns the commit the change was copied from (null if it is no copy). */
	private CommitDescriptor getOriginCommit(SVNLogEntryPath changedPath) throws RepositoryException {
		if (changedPath.getCopyPath() == null) {
			return null;
		}
		// The origin commit is identified only by the time of the copy revision.
		return CommitDescriptor.createUnbranchedDescriptor(
				SVNUtils.obtainTimestampForRevision(changedPath.getCopyRevision(), repository));
	}

	/** Returns the target with the longest repository path containing the path (null if none). */
	private SvnExternalTarget findTarget(String serverPath) {
		SvnExternalTarget best = null;
		for (SvnExternalTarget target : targets) {
			// The longest matching suffix wins, so an external taken from a subdirectory of this
			// repository is preferred over the main target, whose empty suffix matches all.
			if (target.containsServerPath(serverPath) && (best == null || SvnExternalTarget
					.trimSlashes(target.getRepositorySuffix()).length() > SvnExternalTarget
							.trimSlashes(best.getRepositorySuffix()).length())) {
				best = target;
			}
		}
		return best;
	}

	/** Returns whether the working copy path lies in an external nested in the target. */
	private boolean isInOtherExternal(String wcPath, SvnExternalTarget target) {
		for (String externalPath : allExternalWcPaths) {
			// Only externals with a longer local path than the target's are considered, so the
			// target itself never excludes its own paths.
			if (externalPath.length() > target.getLocalPath().length() && wcPath.startsWith(externalPath + "/")) {
				return true;
			}
		}
		return false;
	}
}
