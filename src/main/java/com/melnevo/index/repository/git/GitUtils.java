package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Helper methods for working with git objects
 */
public class GitUtils {

	/** The time out for remote operations in seconds. */
	static final int REMOTE_OPERATION_TIMEOUT_SECONDS = 60;

	/** Prefix for each repository not found exception. */
	private static final String REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE = "Can neither find a bare nor a cloned git "
			+ "repository along the path: ";

	/** Main branch that represent the latest revision. */
	public static final String MASTER_BRANCH = "master";

	/** Git separator (for all operation systems). */
	public static final String SEPARATOR = "/";

	/**
	 * Pattern to match a commit hash.
	 */
	public static final Pattern COMMIT_HASH_PATTERN = Pattern.compile("^[0-9a-f]{40}$");

	/**
	 * The head of the current branch.
	 */
	public static final String HEAD = "HEAD";

	/**
	 * Creates a new {@link Repository} object for a local or cloned git
	 * repository. The parameter can either be a path to a cloned local git
	 * repository, a bare repository, or a path inside a local git repository,
	 * like a sub folder. If the path does not belong to an existing git
	 * repository a {@link RepositoryException} will be thrown.
	 */
	public static Repository getExistingRepository(String localGitRepoPath) throws RepositoryException {
		File localGitRepo = new File(localGitRepoPath);
		FileRepositoryBuilder builder = new FileRepositoryBuilder();
		// do not search for a git repository above the parent directory
		File parentFile = localGitRepo.getParentFile();
		if (parentFile != null) {
			// The parent is a ceiling, so the search for a .git directory only checks the given
			// path and its parent.
			builder.addCeilingDirectory(localGitRepo.getParentFile());
		}
		builder.findGitDir(localGitRepo);
		try {
			if (builder.getGitDir() != null) {
				return builder.build();
			} else {
				// No cloned repository found, maybe it's a bare repository
				Optional<Repository> bareRepo = searchForBareRepositoryAlongPath(localGitRepo);
				if (bareRepo.isPresent()) {
					return bareRepo.get();
				} else {
					// Both "not found" and I/O failures report the same message with the requested
					// path.
					throw new RepositoryException(REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE + localGitRepo.getPath());
				}
			}
		} catch (IOException e) {
			throw new RepositoryException(REPOSITORY_NOT_FOUND_EXCEPTION_MESSAGE + localGitRepo.getPath(), e);
		}
	}

	/**
	 * Walks the path up and searches for a bare git repository, if found
	 * creates a repository instance.
	 */
	private static Optional<Repository> searchForBareRepositoryAlongPath(File repoPath) {
		while (repoPath != null) {
			Repository repo = openBareRepository(repoPath);
			if (repo != null) {
				return Optional.of(repo);
			}
			repoPath = repoPath.getParentFile();
		}
		return Optional.empty();
	}

	/**
	 * Tries to open a bare git repository and returns the associated repository
	 * instance or null if the given path does not contain or cannot be opened
	 * as git repository.
	 */
	private static Repository openBareRepository(File repoPath) {
		if (!repoPath.exists()) {
			return null;
		}

		try {
			// Any IOException means "not a repository here" and the walk continues with the
			// parent.
			return Git.open(repoPath).getRepository();
		} catch (IOException e) {
			// It is no bare repo, or at least the file descriptors don't
			// exist
			return null;
		}
	}

	/**
	 * Clones the repository at the specified location to the specified
	 * localDirectory or opens it if a clone of the repository already exists
	 * there.
	 */
	public static Repository cloneAndSetUpRepository(File localDirectory, URL location,
			CredentialsProvider credentials) throws RepositoryException {
		// An already openable repository is reused without fetching.
		if (localGitCloneExists(localDirectory)) {
			return getExistingRepository(localDirectory.getAbsolutePath());
		}
		try {
			return Git.cloneRepository().setBare(true).setCredentialsProvider(credentials)
					.setURI(location.toExternalForm()).setTimeout(REMOTE_OPERATION_TIMEOUT_SECONDS)
					.setDirectory(localDirectory).call().getRepository();
		} catch (GitAPIException e) {
			// remove unfinished local clone directory
			FileSystemUtils.deleteRecursively(localDirectory);
			throw new RepositoryException(e);
		}
	}

	/**
	 * Returns true if the given directory contains an ready to use git
	 * repository.
	 */
	public static boolean localGitCloneExists(File localDir) {
		try {
			// Any IOException when opening counts as "no clone here".
			return Git.open(localDir) != null;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Creates a {@link CredentialsProvider} for the given user name and
	 * password.
	 */
	public static CredentialsProvider createCredentialsProvider(String userName, String password) {
		// Null is returned unless both user name and password are non-empty, so the operation runs
		// without credentials.
		if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
			return null;
		}
		return new UsernamePasswordCredentialsProvider(userName, password);
	}

	/**
	 * Gets the root path of the repository. For a bare repository this is the
	 * repository directory, otherwise the work tree directory.
	 *
	 * @throws RepositoryException
	 *             if the canonical path cannot be determined.
	 */
	public static String getRootPathFromLocalRepository(Repository repository) throws RepositoryException {
		try {
			if (repository.isBare()) {
				return repository.getDirectory().getCanonicalPath();
			} else {
				return repository.getWorkTree().getCanonicalPath();
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Gets the {@link RevCommit}. */
	public static RevCommit getCommit(Repository repository, String revisionBranchOrTag) throws RepositoryException {
		try {
			RevWalk revWalk = new RevWalk(repository);
			// Names are first resolved as refs; the leaf is used so symbolic refs such as HEAD
			// reach the actual commit.
			Ref head = repository.getRef(revisionBranchOrTag);
			if (head != null) {
				return revWalk.parseCommit(head.getLeaf().getObjectId());
			}
			// Otherwise the string must be a full object id; a branch name that does not exist
			// fails here.
			return revWalk.parseCommit(ObjectId.fromString(revisionBranchOrTag));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Gets the {@link ObjectId} for a given path in the given commit. */
	public static Optional<ObjectId> getId(Repository repository, RevCommit commit, String path)
			throws RepositoryException {
		try {
			TreeWalk walk = new TreeWalk(repository);
			walk.addTree(commit.getTree());
			walk.setFilter(PathFilter.create(path));
			// Only the first entry matching the path filter is used.
			if (!walk.next()) {
				return Optional.empty();
			}

			return Optional.of(walk.getObjectId(0));
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates new {@link DiffFormatter}.
	 */
	public static DiffFormatter createDiffFormatter(Repository repository) {
		// Output is discarded; the formatter is only used to compute diff entries.
		DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
		diffFormatter.setRepository(repository);
		diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
		// Rename detection makes a moved file show up as a rename rather than a delete plus an
		// add.
		diffFormatter.setDetectRenames(true);
		return diffFormatter;
	}

	/**
	 * Creates new {@link TreeWalk}.
	 */
	public static TreeWalk createTreeWalk(Repository repository) {
		TreeWalk treeWalk = new TreeWalk(repository);
		// Only entries that differ between the added trees are visited, recursing into
		// subdirectories.
		treeWalk.setFilter(TreeFilter.ANY_DIFF);
		treeWalk.setRecursive(true);
		return treeWalk;
	}

	/**
	 * Create a valid Git Protocol object from the given url.
	 *
	 * @param url
	 *            with one of the supported protocols and a valid sub path
	 * @return the git protocol object or <code>null</code> if no valid protocol
	 *         could be created.
	 */
	public static EGitProtocol getProtocolFromUrl(String url) {
		try {
			// A malformed URL gives null; a well-formed URL whose protocol matches no EGitProtocol
			// is assumed to also give null.
			return EnumUtils.valueOfIgnoreCase(EGitProtocol.class, new URL(url).getProtocol());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Returns the timestamp of a given revision / branch name in milliseconds
	 * or empty, if the revision / branch does not exist.
	 */
	public static Optional<Long> getTimestampFromRevision(Repository repository, String revision) {
		ObjectId commitId;
		try {
			// Accepts any revision string git can resolve, such as a branch name or abbreviated
			// hash.
			commitId = repository.resolve(revision);
			if (commitId == null) {
				return Optional.empty();
			}
			RevWalk revWalk = new RevWalk(repository);
			RevCommit commit = revWalk.parseCommit(commitId);
			// Committer time rather than author time, in milliseconds since the epoch.
			return Optional.of(commit.getCommitterIdent().getWhen().getTime());
		} catch (IOException e) {
			// Read errors are reported the same as a missing revision.
			return Optional.empty();
		}
	}

	/**
	 * Returns true when the given string looks like a commit hash or matches
	 * {@link #HEAD}.
	 */
	public static boolean isCommitHash(String revision) {
		// Only full 40-character lowercase hex hashes or the literal "HEAD" match; abbreviated or
		// uppercase hashes do not.
		return revision.equals(HEAD) || COMMIT_HASH_PATTERN.matcher(revision).matches();
	}
}
