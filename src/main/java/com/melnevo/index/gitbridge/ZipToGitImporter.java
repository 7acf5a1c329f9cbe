package com.melnevo.index.gitbridge;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.zip.ZipFile;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Acts as a facade for everything which can go wrong during importing revisions from ZIP files into Git.
 * It handles the working tree and gives control over it.
 * It acts as the low level frontend for {@link Git} as well as the working tree.
 * It wraps all {@link GitAPIException}s in a more speaking {@link GitBridgeException}.
 * Furthermore it provides some higher level methods which are composed of several low level methods like resetting the git to a given commit.
 */
public class ZipToGitImporter implements AutoCloseable {

	/** Excludes elements within the git-directory from file scanning */
	private static final String[] DOT_GIT_EXCLUDE = { ".git/**" };

	/**
	 * Owned by this importer and released in close().
	 */
	private final Git git;

	/** Name of the commit to reset to, or null if no commit exists yet. */
	private String resetRevisionCommitName;
	/**
	 * True while the repository has no commit. It becomes false after the first successful commit
	 * and is never set back to true.
	 */
	private boolean isInitialRepository;

	/** Transformation applied to paths extracted from zip files. */
	private Function<String, String> pathTransformation = Function.identity();

	/** Creates a new importer for accessing the git located at the given path. */
	public ZipToGitImporter(CanonicalFile gitRepositoryLocation) throws GitBridgeException {
		// The reset revision and the initial flag depend on the repository opened here, so initGit
		// must run first.
		this.git = initGit(gitRepositoryLocation);
		useHeadAsResetRevision();
		this.isInitialRepository = getLastCommit() == null;
	}

	/** Sets the given path transformation. The transformation can be used to transform paths during zip extraction. */
	public void setPathTransformation(Function<String, String> pathTransformation) {
		this.pathTransformation = pathTransformation;
	}

	/** Initializes the git repository at the given location. */
	private static Git initGit(File gitRepositoryLocation) throws GitBridgeException {
		File repositoryFolder = null;
		try {
			// A repository is created only if none exists, so an existing history is kept.
			if (!ZipToGitImporterUtils.isExisitingRepository(gitRepositoryLocation)) {
				Git.init().setDirectory(gitRepositoryLocation).call();
			}
			repositoryFolder = new File(gitRepositoryLocation.getAbsoluteFile(), ".git");
			Repository repository = FileRepositoryBuilder.create(repositoryFolder);
			return new Git(repository);
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to initialize git repository at " + gitRepositoryLocation, e);
		} catch (IOException e) {
			// repositoryFolder may still be null here if the failure happened before it was
			// assigned.
			throw new GitBridgeException("Can not access repository " + repositoryFolder, e);
		}
	}

	@Override
	public void close() {
		git.close();
	}

	/**
	 * Performs a commit to git with the given committer name and mail using the given commit message to describe the commit.
	 * If nothing to commit, no commit is performed.
	 *
	 * @param commitAll - if set, any uncommited changes are also committed even if not added using git add.
	 * @return Whether or not a commit was done.
	 */
	public boolean commit(String committerName, String committerMail, Instant commitTime, String message,
			boolean commitAll) throws GitBridgeException {
		try {
			// Returns false without committing when nothing changed, so an import step with
			// identical content produces no commit.
			if (!git.status().call().hasUncommittedChanges()) {
				return false;
			}
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error during retreival of git status.", e);
		}
		CommitCommand commit = git.commit();
		// The committer uses the given instant but the JVM default time zone.
		commit.setCommitter(new PersonIdent(committerName, committerMail, Date.from(commitTime), TimeZone.getDefault()));
		commit.setMessage(message);
		commit.setAll(commitAll);
		try {
			commit.call();
			// Set only after the commit succeeds, so a failed commit leaves the initial state
			// unchanged.
			isInitialRepository = false;
			return true;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error during git commit.", e);
		}
	}

	/** Adds all given paths to the git index (if possible.) */
	public void add(List<String> pathsToAdd) throws GitBridgeException {
		// Returns early on an empty list, so no add command is issued without file patterns.
		if (pathsToAdd.isEmpty()) {
			return;
		}

		AddCommand add = git.add();
		for (String path : pathsToAdd) {
			// Duplicate slashes are collapsed, e.g. "a//b///c" becomes "a/b/c".
			String cleanedPath = cleanPath(path);
			add.addFilepattern(cleanedPath);
		}
		try {
			add.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException(
					"Error during adding zip content: Can't add content to working tree " + getWorkTree(), e);
		}
	}

	/** Extracts the given zip content to the git's work tree. */
	public List<String> extractZipToWorkTree(ZipFile zip, String entryPrefix) throws GitBridgeException {
		try {
			List<String> extractedPaths = FileSystemUtils.unzip(zip, getWorkTree(), entryPrefix);
			// Returned paths are the transformed ones. Extracted files whose transformed path
			// differs are moved within the work tree and the index.
			extractedPaths = applyTransformation(extractedPaths);
			return extractedPaths;
		} catch (IOException e) {
			throw new GitBridgeException(
					"Error during extracting zip content: Can't unzip " + zip + " to " + getWorkTree(), e);
		}
	}

	private List<String> applyTransformation(List<String> extractPaths) throws GitBridgeException {
		List<String> transformedPaths = new ArrayList<>();
		for (String path : extractPaths) {
			String transformedPath = pathTransformation.apply(path);
			// Unchanged paths are left alone, so an identity transformation causes no moves.
			if (!transformedPath.equals(path)) {
				move(path, transformedPath);
			}
			transformedPaths.add(transformedPath);
		}
		return transformedPaths;
	}

	/** Returns the work tree (the checked out version) of this importer. */
	public File getWorkTree() {
		return git.getRepository().getWorkTree();
	}

	/** Deletes the given path within the working tree */
	public void delete(String deleteFilePath) throws GitBridgeException {
		String cleanDeleteFilePath = cleanPath(deleteFilePath);

		File file = new File(getWorkTree(), cleanDeleteFilePath);
		// Directories and missing paths are rejected before any git call.
		if (!file.isFile()) {
			throw new GitBridgeException("File '" + cleanDeleteFilePath
					+ "' which should be deleted does not exist in the work tree or is not a file.");
		}

		RmCommand rm = git.rm().addFilepattern(cleanDeleteFilePath);
		try {
			rm.call();
			// The uncleaned path is used here, while the rm above used the cleaned one.
			removeWorkTreeDirectoryIfEmpty(deleteFilePath);
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error when deleting " + deleteFilePath + " from git", e);
		}
	}

	/**
	 * Whether or not we are performing the first import to the git repository.
	 * <p>
	 * Becomes false after the first commit is done.
	 */
	public boolean isInitialRepository() {
		return isInitialRepository;
	}

	/** Finds the paths within the work tree which match the given ant include patterns. */
	public String[] findPathsInWorkTree(String... includePatterns) throws GitBridgeException {
		String[] matches;
		try {
			matches = AntPatternDirectoryScanner.scan(getWorkTree().getPath(), true, includePatterns,
					DOT_GIT_EXCLUDE);
		} catch (IOException e) {
			throw new GitBridgeException("Can't scan working tree at " + getWorkTree().getPath(), e);
		}
		// Matches are normalized in place so they use the same separators as the other paths.
		for (int i = 0; i < matches.length; i++) {
			matches[i] = FileSystemUtils.normalizeSeparators(matches[i]);
		}
		return matches;
	}

	/** Moves the file or directory from the from path to the to path. */
	public void move(String fromPath, String toPath) throws GitBridgeException {
		File from = new File(getWorkTree(), fromPath);
		File to = new File(getWorkTree(), toPath);

		try {
			// Comparing canonical paths catches aliases such as "a/../b" against "b", which would
			// otherwise delete the source.
			if (from.getCanonicalPath().equals(to.getCanonicalPath())) {
				// do nothing
				return;
			}

			FileSystemUtils.ensureParentDirectoryExists(to);
			// Any existing target is deleted first so the rename cannot fail because the
			// destination exists.
			FileSystemUtils.deleteFile(to);
			FileSystemUtils.renameFileTo(from, to);
		} catch (IOException e) {
			throw new GitBridgeException("Can't move work tree path from " + from + " to " + to, e);
		}
		try {
			// The file system move comes first, then git records the old path's removal and the
			// new path's addition.
			git.rm().addFilepattern(cleanPath(fromPath)).call();
			removeWorkTreeDirectoryIfEmpty(fromPath);
			git.add().addFilepattern(cleanPath(toPath)).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error when performing git move from " + fromPath + " to " + toPath, e);
		}
	}

	/** Returns the time of the last commit. If there was no commit performed yet this method throws an exception. */
	public Instant getLastCommitTime() throws GitBridgeException {
		RevCommit lastCommit = getLastCommit();
		if (lastCommit == null) {
			throw new GitBridgeException("Unable to get time of last commit since no commit exists.");
		}
		return lastCommit.getCommitterIdent().getWhen().toInstant();
	}

	/** Returns the last git commit. If there was no commit performed yet this method returns null. */
	private RevCommit getLastCommit() throws GitBridgeException {
		Iterable<RevCommit> commitIterator;
		try {
			// Only the newest commit is fetched. A repository without HEAD has no commits, so null
			// is returned.
			commitIterator = git.log().setMaxCount(1).call();
		} catch (NoHeadException e) {
			// no commit exists yet
			return null;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to retrieve last commit", e);
		}
		return CollectionUtils.getAny(commitIterator);
	}

	/** Deletes the work tree directory at the given path if its empty. */
	private void removeWorkTreeDirectoryIfEmpty(String path) throws GitBridgeException {
		try {
			FileSystemUtils.recursivelyRemoveDirectoryIfEmpty(new File(getWorkTree(), path));
		} catch (IOException e) {
			throw new GitBridgeException("Unable to recusivly delete empty directory " + path, e);
		}
	}

	/** Removes multiple '/' from the given path. */
	private static String cleanPath(String path) {
		// The argument is a regular expression: two or more slashes are replaced by one.
		return path.replaceAll("//+", "/");
	}

	/** Gets the git status and checks whether the working tree is clean. */
	public void checkCleanWorkTree(String description) throws GitBridgeException {
		Status status;
		try {
			status = git.status().call();
		} catch (NoWorkTreeException | GitAPIException e) {
			throw new GitBridgeException("Unable to get git status", e);
		}
		// Any non-empty category fails, and the error names only the first one found, in this
		// order.
		checkEmptyStatusSet("added", status.getAdded(), description);
		checkEmptyStatusSet("changed", status.getChanged(), description);
		checkEmptyStatusSet("conflicting", status.getConflicting(), description);
		checkEmptyStatusSet("ignored not in index", status.getIgnoredNotInIndex(), description);
		checkEmptyStatusSet("missing", status.getMissing(), description);
		checkEmptyStatusSet("modified", status.getModified(), description);
		checkEmptyStatusSet("removed", status.getRemoved(), description);
		checkEmptyStatusSet("uncomitted changes", status.getUncommittedChanges(), description);
		checkEmptyStatusSet("untracked", status.getUntracked(), description);
		checkEmptyStatusSet("untracked folders", status.getUntrackedFolders(), description);
		checkEmptyStatusSet("conflicting stage state", status.getConflictingStageState().keySet(), description);
	}

	/**
	 * Checks whether the given set is empty. If it is not a {@link GitBridgeException} with the given description is thrown.
	 */
	private static void checkEmptyStatusSet(String statusSetName, Set<String> statusSet, String description)
			throws GitBridgeException {
		if (!statusSet.isEmpty()) {
			throw new GitBridgeException(
					"Dirty work tree after commit (" + description + ") " + statusSetName + " = " + statusSet);
		}
	}

	/** Resets the git to the head of the import. (either the last commit or the beginning). */
	public void resetGit() throws GitBridgeException {

		// Without a reset revision, the work tree is deleted and a repository is created again at
		// the same location.
		if (resetRevisionCommitName == null) {
			// we are importing the very first commit.
			// just remove all files and directories and reinit the repository
			File repositoryLocation = getWorkTree();
			FileSystemUtils.deleteRecursively(repositoryLocation);
			if (repositoryLocation.exists()) {
				throw new GitBridgeException("Unable to clear git repositroy directory at reset to initial.");
			}
			// The returned Git is discarded and the existing git field is kept. The reset below
			// then runs with a null ref.
			initGit(repositoryLocation);
		}

		ResetCommand reset = git.reset();
		// A hard reset drops both index and work tree changes back to the recorded revision.
		reset.setRef(resetRevisionCommitName).setMode(ResetCommand.ResetType.HARD);
		try {
			reset.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to perform Git reset to revision " + resetRevisionCommitName, e);
		}
	}

	/** Uses the name of the git last commit as the revision to come back to on reset. */
	public void useHeadAsResetRevision() throws GitBridgeException {
		RevCommit lastCommit = getLastCommit();
		if (lastCommit != null) {
			// Records the current HEAD as the rollback point for resetGit.
			this.resetRevisionCommitName = lastCommit.getName();
		} else {
			this.resetRevisionCommitName = null;
		}
	}

	/** Deletes all files from the work tree except the ".git" file. */
	public void deleteWorkTreeContent() throws GitBridgeException {
		String[] workTreeChidren = getWorkTree().list();
		CCSMAssert.isNotNull(workTreeChidren, "The work tree must be a directory once we arrive here.");

		// Everything except ".git" at the top level is deleted, so the repository data itself is
		// kept.
		Set<String> childrenToDelete = CollectionUtils.asHashSet(workTreeChidren);
		childrenToDelete.remove(".git");

		for (String fileToDelete : childrenToDelete) {
			File file = new File(getWorkTree(), fileToDelete);
			if (file.isDirectory()) {
				FileSystemUtils.deleteRecursively(file);
			} else {
				try {
					FileSystemUtils.deleteFile(file);
				} catch (IOException e) {
					throw new GitBridgeException("Unable to delete file " + file + " from work tree", e);
				}
			}
		}

		// Fails if anything besides ".git" remains. The error lists the children seen before
		// deletion.
		if (!isEmptyWorkTree()) {
			throw new GitBridgeException(
					"Unexptected files/directories in work tree after emptying: " + Arrays.toString(workTreeChidren));
		}
	}

	/**
	 * Updates the index for all files already tracked in the working tree.
	 */
	public void update() throws GitBridgeException {
		try {
			// With update set, only files already tracked are staged, including deletions. New
			// files are not added.
			git.add().addFilepattern(".").setUpdate(true).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to update index.", e);
		}
	}

	private boolean isEmptyWorkTree() {
		String[] children = getWorkTree().list();
		// Empty means ".git" is the only child. A missing work tree, where list returns null,
		// counts as not empty.
		return children != null && children.length == 1 && children[0].equals(".git");
	}
}
