package org.solmerio.engine.index.repository.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * This class connects to the file system in order to get the current modified
 * files of each crawling call and provides each file content.
 */
public class FileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** Name of the main branch. */
	private static final String MAIN_BRANCH_NAME = "default";

	/**
	 * Defines the author name used in the ChangeSets.
	 */
	public static final String CHANGE_SET_AUTHOR = "Melnevo";

	/**
	 * Prefix to the commit message for the first import, i.e. if there is no
	 * timestamp in the repository log yet.
	 */
	public static final String NEW_CHANGE_SET_MESSAGE = "File system import ";

	/** Prefix to the commit message for the commits after the first index run. */
	private static final String CHANGE_SET_MESSAGE = "File system update ";
	/** First timestamp for which the project will be initialized. */
	protected final long timestamp;
	/** Root path of the project. */
	protected final File baseDirectory;

	/** Index where the logged information about the file system is stored. */
	private final RepositoryLogIndex repositoryLogIndex;

	/** Raw store of the file system cache index. */
	private final IStore rawCacheIndex;

	/** Holds the ChangeSet calculated during the initialization. */
	private RepositoryChangeSet changeSet;

	/**
	 * Flag which is <code>false</code> if this connection is the connection for
	 * analysis code, <code>true</code> if it is a hidden files connection.
	 */
	private final boolean hiddenElementConnector;

	/**
	 * This constructor expects the repository location, the connection
	 * identifier name and the raw cache store. Additionally, all the other
	 * regular RepositoryConnection parameters are expected; they are all
	 * forwarded to the super-class.
	 */
	public FileSystemRepositoryConnection(String connectionIdentifier,
			File baseDirectory, IncludeExcludeAntPatternSupport codePatternSupport,
			String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled,
			IncludeExcludeRegexSupport branchPatternSupport, long timestamp,
			IStore fileSystemCacheIndex, RepositoryLogIndex repositoryLogIndex,
			boolean hiddenElementConnector) {
		super(connectionIdentifier, codePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.baseDirectory = baseDirectory;
		this.timestamp = timestamp;
		this.rawCacheIndex = fileSystemCacheIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.hiddenElementConnector = hiddenElementConnector;
	}

	/** {@inheritDoc} */
	@Override
	public void expandCommitTree(ICommitTree commitTree)
			throws RepositoryException {

		// Null when the commit tree holds no revision yet on the main branch, which is the case on
		// the first run.
		String latestRevision = commitTree.getLatestContainedRevisionByBranch()
				.get(getMainBranchName());
		long usedTimestamp = timestamp;
		// For a hidden element connector with no revision so far, the first revision is the fixed
		// timestamp 2 rather than the current time.
		if (latestRevision == null && hiddenElementConnector) {
			// a hidden element connector without any revision starts at
			// timestamp 2
			usedTimestamp = 2;
		}

		// This fills changeSet and writes the cache at usedTimestamp, and both must happen before
		// the checks below. changeSet is null when nothing changed.
		updateCache("" + usedTimestamp);

		try {
			long newestTimestamp = repositoryLogIndex.getNewestTimestamp();
			// already initialized and nothing changed
			if (newestTimestamp != 0 && changeSet == null) {
				return;
			}

			CommitTreeRevision revision = new CommitTreeRevision(
					Long.toString(usedTimestamp), getMainBranchName());
			List<CommitTreeRevision> parentRevisions = createParentRevisionsList(latestRevision);
			// Stops the same revision from being added as its own child when the latest revision
			// equals usedTimestamp.
			if (!parentRevisions.contains(revision)) {
				commitTree.addNode(revision, timestamp, parentRevisions);
			}

		} catch (StorageException e) {
			throw new RepositoryException(e);
		}

	}

	/** Returns a list of the parent revision. */
	private List<CommitTreeRevision> createParentRevisionsList(String revision) {
		if (revision == null) {
			return Collections.emptyList();
		}

		return Arrays.asList(new CommitTreeRevision(revision,
				getMainBranchName()));
	}

	/** Updates the file system cache with the current revision. */
	private void updateCache(String revision) throws RepositoryException {

		try {
			FileSystemCacheIndex cacheIndex = openCacheIndex(revision, true);

			// The change set is replaced on every run, so changes from an earlier call never carry
			// over.
			changeSet = createEmptyChangeSet();

			List<FileSystemCacheEntry> cacheEntries = cacheIndex
					.getEntriesForBasepath(connectionIdentifier,
							baseDirectory.getAbsolutePath());
			Set<String> relativeFilePathsFromCache = new HashSet<>();
			for (FileSystemCacheEntry entry : cacheEntries) {
				relativeFilePathsFromCache.add(entry.getPath());
			}

			// New files are added first, and only paths that are not already cached count as
			// added. Cached entries are then checked for edits or deletions, and that pass uses
			// the list loaded before this one, so files just added are not checked a second time.
			cacheNewFiles(relativeFilePathsFromCache, cacheIndex);
			cacheModifiedOrDeletedFiles(cacheEntries, cacheIndex);

		} catch (StorageException e) {
			// A failed update leaves no change set behind that was only partly built.
			changeSet = null;
			throw new RepositoryException(e);
		}

		// an empty change set is represented by null
		if (changeSet.isEmpty()) {
			changeSet = null;
		}

	}

	/** Creates empty change set for the given <code>timestamp</code>. */
	private RepositoryChangeSet createEmptyChangeSet() throws StorageException,
			RepositoryException {

		// The revision name, the date and the value passed last are all taken from the connector's
		// timestamp, not from usedTimestamp.
		return new RepositoryChangeSet(String.valueOf(timestamp), timestamp,
				getAuthor(), getCommitMessage(), codePatternSupport, timestamp);
	}

	/** Returns the author used in the change sets. */
	protected String getAuthor() throws RepositoryException {
		return CHANGE_SET_AUTHOR;
	}

	/** Returns the commit message used in the change sets. */
	protected String getCommitMessage() throws StorageException,
			RepositoryException {

		String readableDate = new Date(timestamp).toString();
		long newestTimestamp = repositoryLogIndex.getNewestTimestamp();

		String commitMessage = CHANGE_SET_MESSAGE;
		// A newest timestamp of 0 means the log is still empty, so this is the first import.
		if (newestTimestamp == 0) {
			commitMessage = NEW_CHANGE_SET_MESSAGE;
		}
		return commitMessage + "<" + readableDate + ">.";
	}

	/**
	 * Reads files from the file system and adds them to the cache.
	 */
	private void cacheNewFiles(Set<String> relativeFilePathsFromCache,
			FileSystemCacheIndex cacheIndex) throws StorageException {

		List<File> filesFromFileSystem = getIncludedFiles();
		for (File file : filesFromFileSystem) {
			String filename = getRelativePath(file, baseDirectory);
			// Paths that are already cached are handled by cacheModifiedOrDeletedFiles.
			if (relativeFilePathsFromCache.contains(filename)) {
				continue;
			}

			try {
				byte[] content = FileSystemUtils.readFileBinary(file);
				addChangeToCache(filename, ERepositoryChangeType.ADD, content,
						file.lastModified(), cacheIndex);
			} catch (IOException e) {
				throw new StorageException(e);
			}

		}
	}

	/**
	 * Adds files to the cache which have changed on the file system or deletes
	 * entries from the cache which have been removed from the file system.
	 */
	private void cacheModifiedOrDeletedFiles(
			List<FileSystemCacheEntry> cachedEntries,
			FileSystemCacheIndex cacheIndex) throws StorageException {

		for (FileSystemCacheEntry entry : cachedEntries) {
			try {
				File fileFromFS = new File(baseDirectory, entry.getPath());
				// A cached path that no longer exists on disk is recorded as a DELETE and removed
				// from the cache.
				if (!fileFromFS.exists()) {
					addChangeToCache(entry.getPath(),
							ERepositoryChangeType.DELETE, null, null,
							cacheIndex);
					continue;
				}

				cacheModifiedFile(entry, fileFromFS, cacheIndex);

			} catch (IOException e) {
				throw new StorageException(e);
			}
		}

	}

	/**
	 * Adds files to the cache which have changed since the last retrieval.
	 */
	private void cacheModifiedFile(FileSystemCacheEntry entry, File fileFromFS,
			FileSystemCacheIndex cacheIndex) throws IOException,
			StorageException {

		// Content is read only when the mtime differs, and it is compared before an EDIT is
		// recorded. Touching a file without changing its content therefore produces no change, and
		// the stored mtime is left as it was.
		if (fileFromFS.lastModified() != entry.getLastModified()) {
			byte[] content = FileSystemUtils.readFileBinary(fileFromFS);

			// Compare the content of the cache entry and content of the real
			// file. Last modified timestamp can change if the modified date is
			// changed.
			if (!Arrays.equals(content, entry.getContents())) {
				addChangeToCache(entry.getPath(), ERepositoryChangeType.EDIT,
						content, fileFromFS.lastModified(), cacheIndex);
			}
		}
	}

	/**
	 * Updates or removes (delete case) the cache and updates the ChangeSet for
	 * the given relative file path
	 */
	private void addChangeToCache(String relativeFilePath,
			ERepositoryChangeType changeType, byte[] content,
			Long lastModified, FileSystemCacheIndex cacheIndex)
			throws StorageException {

		if (changeType == ERepositoryChangeType.DELETE) {
			cacheIndex.removeValue(connectionIdentifier,
					baseDirectory.getAbsolutePath(), relativeFilePath);
		} else {
			cacheIndex.setValue(connectionIdentifier,
					baseDirectory.getAbsolutePath(), relativeFilePath,
					new FileSystemCacheEntry(relativeFilePath, content,
							lastModified));
		}

		// The change set must be non-null here. updateCache creates it before it scans any files.
		changeSet.addChange(relativeFilePath, changeType);
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return baseDirectory.getAbsolutePath();
	}

	/** Returns a list of files included by the code patterns. */
	private List<File> getIncludedFiles() {

		return FileSystemUtils.listFilesRecursively(baseDirectory,
				new FileFilter() {
					@Override
					public boolean accept(File file) {
						// Directories are rejected, so only regular files are listed, and only
						// when the code patterns include their relative path.
						return file.isFile()
								&& isIncluded(getRelativePath(file,
										baseDirectory));
					}
				});
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) {
		List<File> files = getIncludedFiles();
		Set<String> result = new HashSet<>();
		for (File file : files) {
			result.add(getRelativePath(file, baseDirectory));
		}
		return result;
	}

	/** Returns the relative file path. */
	public static String getRelativePath(File file, File baseDirectory) {

		Path absolutePath = file.toPath();
		Path basePath = baseDirectory.toPath();
		try {
			// Resolving both paths to real paths makes symlinked bases relativize correctly. If
			// either one fails, both unresolved paths are used.
			absolutePath = absolutePath.toRealPath();
			basePath = basePath.toRealPath();
		} catch (IOException ignore) {
			// fall back to the unresolved paths
		}

		Path relativePath = basePath.relativize(absolutePath);
		// Separators are normalized so the cache keys and the pattern matching look the same on
		// every platform.
		return FileSystemUtils.normalizeSeparators(relativePath.toString());
	}

	/**
	 * Return the cache index. If readWrite is set to <code>true</code> this
	 * index will be opened for reading and writing, in case of
	 * <code>false</code> for reading only, at the given revision.
	 */
	private FileSystemCacheIndex openCacheIndex(String revision,
			boolean readWrite) throws StorageException {

		HistoryAccessOption historyAccess;
		if (readWrite) {
			// Reads see the head of the main branch, while writes are stored at the revision
			// timestamp, so revision must parse as a long.
			historyAccess = HistoryAccessOption.readHeadWriteTimestamp(
					getMainBranchName(), Long.valueOf(revision));
		} else {
			historyAccess = HistoryAccessOption.readTimestamp(getMainBranchName(),
					Long.valueOf(revision));
		}

		return new FileSystemCacheIndex(historyAccess.createStore(
				rawCacheIndex, new SchemaEntry(FileSystemCacheIndex.class)));
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision)
			throws RepositoryException {
		try {
			FileSystemCacheIndex cacheIndex = openCacheIndex(
					revision.getRevision(), false);
			FileSystemCacheEntry entry = cacheIndex.getValue(
					connectionIdentifier, baseDirectory.getAbsolutePath(),
					path);
			// Fails as an assertion, not as a RepositoryException, when the file is not cached at
			// that revision.
			CCSMAssert.isNotNull(entry, "File " + path + " not found at "
					+ "revision " + revision + ".");
			return entry.getContents();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		// Returns the set from the last expandCommitTree, whatever arguments are passed. It is
		// null if nothing changed.
		return changeSet;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The default branch name is "default".
	 */
	@Override
	public String getMainBranchName() {
		return MAIN_BRANCH_NAME;
	}

}
