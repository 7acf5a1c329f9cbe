package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.LargeObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;

public abstract class GitRepositoryBase {

	/** Git configuration parameter for the remote URL. */
	private static final String GIT_CONFIGURATION_PARAMETER_URL = "url";

	/** Git configuration subsection for the origin remote. */
	private static final String GIT_CONFIGURATION_SUBSECTION_ORIGIN = "origin";

	/** Git configuration section for remote string. */
	private static final String GIT_CONFIGURATION_SECTION_REMOTE = "remote";

	/** Back link to the connection. */
	protected final GitRepositoryConnection connection;

	/** The location of the repository. */
	protected final URL location;

	/** The transport protocol of the repository. */
	protected final EGitProtocol protocol;

	/** The jgit repository. */
	protected final Repository repository;

	/** Registry for managing sub modules. */
	protected final ISubModuleRegistry subModuleRegistry;

	/** Creates a connection to the repository at the given location. */
	public GitRepositoryBase(GitRepositoryConnection connection, URL location) throws RepositoryException {
		this.connection = connection;
		this.location = location;
		// The registry is created before the repository field is set, so createSubModuleRegistry()
		// must not touch repository while building it.
		this.subModuleRegistry = createSubModuleRegistry();
		// The protocol comes from the URL scheme, case-insensitively. For example, "https" maps to
		// HTTPS and "file" maps to FILE.
		this.protocol = EnumUtils.valueOfIgnoreCase(EGitProtocol.class,
				location.getProtocol());
		// setUp() switches on protocol and reads location, subModuleRegistry and connection, so
		// those fields must be assigned above this line. setUpFileRepository() and
		// getLocalDirectory() therefore run from the constructor as well.
		this.repository = setUp();
	}

	/**
	 * Creates the sub module registry to use. This is called from the constructor
	 * so extending implementations must ensure that the returned class must not
	 * access attributes defined (or initialized) in the extending class.
	 */
	protected abstract ISubModuleRegistry createSubModuleRegistry();

	/**
	 * Creates a sub module object for the given entry <code>url</code> read
	 * from <code>.gitmodules</code> file.
	 * <p>
	 * The same sub module requires same URLs to recognize equality.
	 * 
	 * @param url
	 *            The url which is read from the submodule registry.
	 * @return Returns a sub repository connection or absent if the module could
	 *         not be opened.
	 */
	public Optional<GitSubModuleRepository> createSubModule(String url) {
		try {
			URL subModuleUrl = buildSubModuleUrl(url);
			// The submodule is fetched right after it is opened, so its history is available
			// before any commits are read from it.
			GitSubModuleRepository repository = new GitSubModuleRepository(connection, subModuleUrl);
			repository.synchronize();
			return Optional.of(repository);
		} catch (MalformedURLException | RepositoryException | URISyntaxException e) {
			// Failures are logged and turned into an empty result, so one unreadable submodule
			// does not abort processing of the parent.
			connection.getLogger().warn("Could not open submodule: " + e.getMessage());
			return Optional.empty();
		}
	}

	/**
	 * Build the URL for the submodule. For relative URLs being found in
	 * {@code .gitmodules} file, the URL is build based on the parent repositories' URL.
	 * Note, we assume that the sub module has the same visibility for the user as its
	 * parent.
	 */
	private URL buildSubModuleUrl(String url) throws MalformedURLException, URISyntaxException {
		// absolute urls carry their own protocol
		Optional<EGitProtocol> protocol = EGitProtocol.fromUrl(url);
		// An entry that carries a known protocol prefix is used verbatim and is not resolved
		// against the parent.
		if (protocol.isPresent()) {
			return new URL(url);
		}

		// Without the ensured "/", the base and the relative entry would be glued into one path
		// segment, such as "parentchild".
		String baseLocation = StringUtils.ensureEndsWith(this.location.toExternalForm(), "/");
		return new URI(baseLocation + url).normalize().toURL();
	}

	/** Returns the location of the module repository. */
	public URL getLocation() {
		return location;
	}

	/** Returns the protocol of this repository. */
	public EGitProtocol getProtocol() {
		return protocol;
	}

	/** Returns the connection used for this repository. */
	public GitRepositoryConnection getConnection() {
		return connection;
	}

	/** Sets up the repository depending on its protocol. */
	private Repository setUp() throws RepositoryException {
		switch (protocol) {
		case FILE:
			return setUpFileRepository();
		case HTTP:
		case HTTPS:
			return GitUtils.cloneAndSetUpRepository(getLocalDirectory(), location, connection.getCredentials());
		default:
			throw new RepositoryException("Unknown/unsupported protocol: " + protocol);
		}
	}

	/** Sets up a git repository at the given location. */
	protected abstract Repository setUpFileRepository() throws RepositoryException;

	/** Returns the directory to use for a local clone of the repository. */
	public abstract File getLocalDirectory();

	/**
	 * Initializes and synchronizes sub modules.
	 * 
	 * @param revisions     The list of commit ids defining the history, thus the
	 *                      sub-module repositories should be synchronized to this point
	 *                      in history, too.
	 * @param recursionDepth The depth of the recursive processing of sub modules.
	 *                      <code>0</code> means to process no sub modules at all,
	 *                      <code>1</code> processing only direct sub modules,
	 *                      <code>2</code> for sub modules of the sub module and so on.
	 * @throws RepositoryException
	 *                     if the initialization or synchronization failed
	 */
	public void initAndSynchronizeSubModules(Collection<String> revisions, int recursionDepth) throws RepositoryException {
		subModuleRegistry.initAndSynchronizeSubModules(revisions, recursionDepth);
	}

	/**
	 * Updates the local copy of the repository.
	 */
	public void synchronize() {
		synchronize(Optional.empty());
	}

	/**
	 * Updates the local copy of the repository.
	 */
	public void synchronize(Optional<RefSpec> refSpec) {
		// File-based repositories, and clones without a URL for the "origin" remote, have nothing
		// to fetch, so the call is a no-op for them.
		if (!hasRemoteConfiguration()) {
			return;
		}
		try {
			// The timeout is in seconds. A command can be called only once, so the second call
			// builds a new command with the same timeout and credentials.
			FetchCommand fetchCommand = createGit().fetch().setTimeout(60).setCredentialsProvider(connection
					.getCredentials());
			// The first call fetches with the configured default ref specs. The optional ref spec
			// is fetched in a second call, so it comes on top of the default fetch rather than
			// replacing it.
			fetchCommand.call();
			if (refSpec.isPresent()) {
				// additionally fetch the given ref spec explicitly
				createGit().fetch().setTimeout(60).setCredentialsProvider(connection.getCredentials())
						.setRefSpecs(refSpec.get()).call();
			}
		} catch (GitAPIException e) {
			// Fetch failures are only logged, so callers continue with whatever the local clone
			// already holds.
			connection.getLogger().warn("Could not synchronize repository: " + e.getMessage());
		}
	}

	/**
	 * Checks whether there's a remote configuration for the repository (i.e. this is
	 * not a pure file based repository).
	 */
	private boolean hasRemoteConfiguration() {
		if (protocol == EGitProtocol.FILE) {
			return false;
		}
		String remoteUrl = repository.getConfig().getString(GIT_CONFIGURATION_SECTION_REMOTE,
				GIT_CONFIGURATION_SUBSECTION_ORIGIN, GIT_CONFIGURATION_PARAMETER_URL);
		return remoteUrl != null;
	}

	/** Returns the JGIT repository object. */
	public Repository getRepository() {
		return repository;
	}

	/** Returns a JGIT git object for this repository. */
	private Git createGit() {
		return new Git(repository);
	}

	/** Retrieves a list of all local and remote branches. */
	public List<Ref> getAllBranches() throws RepositoryException {
		try {
			return createGit().branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
		} catch (GitAPIException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the list of change references present in the repository. */
	public Collection<Ref> getChangeRefs() throws RepositoryException {

		try {
			return getRepository().getRefDatabase().getRefs("refs/changes/").values();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}

	}

	/** Returns the list of all commits in this repository. */
	public Iterable<RevCommit> getAllCommits() throws RepositoryException {
		try {
			return createGit().log().all().call();
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Retrieves a single commit. */
	public RevCommit getCommit(String revision) throws RepositoryException {
		return GitUtils.getCommit(repository, revision);
	}

	/**
	 * Retrieves a commit or absent if it does not exist.
	 */
	public Optional<RevCommit> getOptionalCommit(String revision) {
		try {
			// Every RepositoryException maps to empty here, not only a missing revision.
			return Optional.of(getCommit(revision));
		} catch (RepositoryException e) {
			return Optional.empty();
		}
	}

	/** Retrieves the content of a file from the given commit. */
	public Optional<String> getTextContent(RevCommit commit, String path, ILogger logger) throws RepositoryException {
		Optional<byte[]> raw = getBinaryContent(commit, path, logger);
		if (!raw.isPresent()) {
			return Optional.empty();
		}
		try {
			// The bytes are always decoded as UTF-8, whatever encoding the file actually uses.
			String textContent = new String(raw.get(), "UTF-8");
			return Optional.of(textContent);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 should always be supported, so this should not happen.
			throw new RepositoryException("Could not encode as UTF-8");
		}
	}

	/** Retrieves the content of a file from the given commit. */
	public Optional<byte[]> getBinaryContent(RevCommit commit, String path, ILogger logger)
			throws RepositoryException {
		RevTree tree = commit.getTree();
		TreeWalk treewalk;
		try {
			treewalk = TreeWalk.forPath(repository, path, tree);
		} catch (MissingObjectException e1) {
			return Optional.empty();
		} catch (IOException e) {
			throw new RepositoryException(
					"In commit " + commit.toString() + "  the object " + path + " could not be found.", e);
		}
		// the path does not exist in this commit
		if (treewalk == null) {
			return Optional.empty();
		}
		try {
			ObjectId objectId = treewalk.getObjectId(0);
			byte[] data = repository.open(objectId).getBytes();
			return Optional.of(data);
		} catch (LargeObjectException e) {
			logger.error("Encountered large object, returning dummy content. Probably this file should be ignored: "
					+ path, e);
			// Oversized blobs still yield present content, so callers cannot tell this placeholder
			// text from real file content. The text is encoded with the platform default charset.
			return Optional.of("This file is too big to retrieve from Git, it should probably be excluded.".getBytes());
		} catch (IOException e) {
			throw new RepositoryException("Could not load content for path: " + path, e);
		}
	}

	/** Retrieves the id of an object with the given path. */
	public Optional<ObjectId> getId(RevCommit commit, String path) throws RepositoryException {
		return GitUtils.getId(repository, commit, path);
	}

	/** Retrieves all paths containing content. */
	public Set<String> crawl(RevCommit commit, String basePath, int recursionDepth) throws RepositoryException {
		try {
			Set<String> paths = new HashSet<>();

			TreeWalk treeWalk = GitUtils.createTreeWalk(repository);
			treeWalk.addTree(commit.getTree());
			while (treeWalk.next()) {
				// basePath is prefixed without a separator, so it must be empty or end with "/".
				// For example, "sub/" + "a/b.txt" gives "sub/a/b.txt".
				String newPath = basePath + treeWalk.getPathString();
				// A path is kept only if both its file mode and its path pass the connection's
				// filters.
				if (connection.isIncludedMode(treeWalk.getRawMode(0)) && connection.isIncluded(newPath)) {
					paths.add(newPath);
				}
			}
			// Submodule paths are merged in after the top-level walk, and the set drops any
			// duplicates.
			paths.addAll(subModuleRegistry.crawl(commit, basePath, recursionDepth));
			return paths;
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Retrieves the content of a file from the given commit. If the content can
	 * not be found at this place, we search for the same content in sub modules.
	 */
	public Optional<byte[]> getContent(String path, String revision, int recursionDepth, ILogger logger) throws
	RepositoryException {

		RevCommit commit = getCommit(revision);
		Optional<byte[]> fileContent = getBinaryContent(commit, path, logger);
		if (fileContent.isPresent()) {
			return fileContent;
		}
		// The submodules are consulted only when the path is absent from this repository's own
		// tree at the commit.
		return subModuleRegistry.getContent(path, commit, recursionDepth, logger);
	}

	/**
	 * Compares the given commit to the given parent commit, adding all changes to
	 * <code>changeSet</code>. This also processes potential sub modules (if the
	 * <code>recursionDepth</code> allows it).
	 * 
	 * @param recursionDepth
	 *            is used to only go "n" levels deep into a "repository in a
	 *            repository ... in a repository" structure
	 */
	public void createChangeEntries(RevCommit commit, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath, int recursionDepth) throws RepositoryException {

		DiffFormatter diffFormatter = GitUtils.createDiffFormatter(repository);

		try {
			List<DiffEntry> diffs = diffFormatter.scan(parentCommit.getTree(), commit.getTree());
			for (DiffEntry diff : diffs) {
				createChangeFromDiffEntry(diff, parentCommit, changeSet, branchName, basePath);
			}
			subModuleRegistry.createChangeEntries(commit, parentCommit, changeSet, branchName, basePath, recursionDepth);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Changes the format of the path to Melnevo conventions. */
	private static String sanitizeGitPath(String path) {
		return path.replace('°', '/');
	}

	/** Creates a change set entry for the given diff entry. */
	public void createChangeFromDiffEntry(DiffEntry diff, RevCommit parentCommit, RepositoryChangeSet changeSet,
			String branchName, String basePath) throws RepositoryException {

		Optional<DiffEntry.ChangeType> changeType = connection.determineChangeType(diff);
		// Diff entries for which the connection yields no change type are skipped entirely.
		if (!changeType.isPresent()) {
			return;
		}

		// The paths are sanitized before the base path is prepended, so only the
		// repository-relative part is rewritten.
		Optional<String> originPath = prependBasePath(sanitizeGitPath(diff.getOldPath()), basePath);
		Optional<String> newPath = prependBasePath(sanitizeGitPath(diff.getNewPath()), basePath);

		if (changeType.get().equals(DiffEntry.ChangeType.DELETE)) {
			if (originPath.isPresent()) {
				changeSet.addChange(originPath.get(), ERepositoryChangeType.DELETE);
			}
		} else {
			if (newPath.isPresent()) {
				// originCommit stays null for MODIFY and ADD. It is set only on the RENAME and
				// COPY path, and only when the parent is recent enough.
				CommitDescriptor originCommit = null;
				switch (changeType.get()) {
				case MODIFY:
					changeSet.addChange(newPath.get(), ERepositoryChangeType.EDIT);
					break;
				// The order matters: RENAME records the DELETE of the old path, then falls into
				// COPY to compute the origin commit, then into ADD to record the new path. For
				// example, a rename a.txt→b.txt yields DELETE a.txt followed by ADD b.txt with
				// origin a.txt.
				case RENAME:
					// A rename is modeled as delete + add, where the add keeps the origin
					// information.
					changeSet.addChange(originPath.orElse(null), ERepositoryChangeType.DELETE);
					// fall through
				case COPY:
					// The origin commit is referenced only when the parent's timestamp is at or
					// after the connection's start timestamp. With a start of 1000, a parent at
					// 999 gives an ADD carrying the origin path but no origin commit.
					long originTimestamp = new GitCommitGraphNode(parentCommit).getCommitTimestamp();
					if (originTimestamp >= connection.getStartTimestamp()) {
						originCommit = new CommitDescriptor(branchName, originTimestamp);
					}
					// fall through
				case ADD:
					changeSet.addChange(newPath.get(), ERepositoryChangeType.ADD, originPath.orElse(null), originCommit);
					break;
				// This branch is reached only for change types other than MODIFY, RENAME, COPY,
				// ADD and DELETE.
				default:
					throw new RepositoryException("Unexpected change type: " + changeType.get());
				}
			}
		}
	}

	/** Helper method to prepend a base path. */
	private static Optional<String> prependBasePath(String path, String basePath) {
		// A null path yields empty, and the caller then records no change for that side.
		if (path == null) {
			return Optional.empty();
		}

		return Optional.of(basePath + path);
	}

	@Override
	public int hashCode() {
		// The hash uses only the location, which keeps it consistent with equals().
		return location.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GitRepositoryBase) {
			GitRepositoryBase other = (GitRepositoryBase) obj;
			// Two instances are equal when their locations are equal, regardless of subclass,
			// connection or local clone directory.
			return this.location.equals(other.location);
		}
		return false;
	}

}
