package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.SolmeRioDirectoryScanner;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Repository connection for all revisions present on the filesystem in a
 * specified base directory.
 *
 * The direct subdirectories of the specified base directory are treated as
 * revisions and must be named by its timestamp. Within these subdirectories
 * there are the files at their specified state at the timestamp of the
 * directories name. Optionally, the subdirectory name might be prefixed by
 * <code>${branch_name}_</code> to denote that the file belongs to the specified
 * branch. Files are allowed to be shared amongst revisions/branches by
 * symlinking them in the different revisions/([branch_]timestamp)
 * subdirectories.
 */
public class MultiVersionFileSystemRepositoryConnection extends RepositoryConnectionBase {

    /** Name of the main branch. */
    public static final String MAIN_BRANCH_NAME = "default";

    /** Map of all revisions per branch sorted by their timestamp in ascending order. */
    private final ListMap<String, MultiVersionFileSystemCommit> commits = new ListMap<>();

    /**
     * Normalized path to the base directory (i.e. separators were replaced and
     * <code>.</code> path segments were removed).
     */
    private final String normalizedBaseDirectoryPath;

    /**
     * Constructor.
     */
    public MultiVersionFileSystemRepositoryConnection(String connectionIdentifier, File baseDirectory,
                                                      IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision,
                                                      String endDateOrRevision, boolean branchingEnabled,
                                                      IncludeExcludeRegexSupport branchPatternSupport) throws RepositoryException {
        super(connectionIdentifier, codePatternSupport, startDateOrRevision, endDateOrRevision,
                branchingEnabled, branchPatternSupport);

        try {
            // Canonical form resolves symlinks and relative segments so the location description
            // and all joined paths start from one fixed root.
            normalizedBaseDirectoryPath = FileSystemUtils.normalizeSeparators(baseDirectory.getCanonicalPath());
        } catch (IOException e) {
            throw new RepositoryException("Unable to normalize base path: " + e.getMessage(), e);
        }

        for (String directoryName : MultiVersionFileSystemRepositoryConnectorDescriptor
                .getRevisionDirectoryNames(baseDirectory)) {
            MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(directoryName);
            // Each branch keeps its own list; a merge directory is filed under its own branch
            // only, not under its parents' branches.
            commits.add(commit.getBranchName(), commit);
        }

        // sort revisions
        for (String branchName : commits.getKeys()) {
            // Sorting by timestamp is what lets getPredecessorCommit treat the previous list entry
            // as the parent.
            Collections.sort(commits.getCollection(branchName));
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocationDescription() {
        return normalizedBaseDirectoryPath;
    }

    /** Adds available revisions to the commit tree. */
    @Override
    public void expandCommitTree(ICommitTree commitTree) throws RepositoryException {

        List<ICommitTreeNode> allNodes;
        try {
            allNodes = commitTree.getAllNodes();
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
        Set<String> knownRevisions = new HashSet<>(
                CollectionUtils.map(allNodes, node -> node.getRevision().getRevision()));

        // Nodes are added in global timestamp order so that a parent, being older, is normally
        // added before its children across all branches.
        for (MultiVersionFileSystemCommit commit : CollectionUtils.sort(commits.getValues(),
                Comparator.comparingLong(MultiVersionFileSystemCommit::getTimestamp))) {
            // Excluded branches are skipped entirely; the main branch is always imported.
            if (!isBranchNameIncludedOrMainBranch(commit.getBranchName())) {
                continue;
            }
            String revision = commit.toCommitName();
            // Revisions already in the tree are skipped, so repeated expansion only adds new
            // directories.
            if (knownRevisions.contains(revision)) {
                continue;
            }

            commitTree.addNode(new CommitTreeRevision(revision, commit.getBranchName()), commit.getTimestamp(),
                    getParentRevisions(commit));
        }
    }

    /** Returns a list of the parent revisions of the given commit. */
    private List<CommitTreeRevision> getParentRevisions(MultiVersionFileSystemCommit commit)
            throws RepositoryException {
        List<CommitTreeRevision> parentRevisions = new ArrayList<>();
        PairList<String, Long> additionalCommits = commit.getAdditionalParentCommits();
        if (additionalCommits.isEmpty()) {
            // Without explicit parents the parent is the previous commit on the same branch, or
            // none for the first commit of a branch.
            MultiVersionFileSystemCommit parentCommit = getPredecessorCommit(commit);
            if (parentCommit != null) {
                parentRevisions.add(new CommitTreeRevision(parentCommit.toCommitName(), parentCommit.getBranchName()));
            }
        } else {
            for (int i = 0; i < additionalCommits.size(); i++) {
                String branchName = additionalCommits.getFirst(i);
                // Parents on excluded branches are dropped, so a merge may end up with fewer
                // parents than its directory name lists.
                if (isBranchNameIncludedOrMainBranch(branchName)) {
                    String parentRevision = branchName + ":" + additionalCommits.getSecond(i);
                    parentRevisions.add(new CommitTreeRevision(parentRevision, branchName));
                }
            }
        }
        return parentRevisions;
    }

    /** {@inheritDoc} */
    @Override
    public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
            throws RepositoryException {
        // The revision string is "branch:timestamp", which the commit constructor accepts because
        // ":" is a valid branch separator.
        MultiVersionFileSystemCommit commit = getStoredCommit(revision.getRevision());

        String revisionPath = FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath, commit.getDirectoryName());

        return createChangeset(commit, revisionPath);
    }

    /** Returns the {@link MultiVersionFileSystemCommit} for the given revision. */
    private MultiVersionFileSystemCommit getStoredCommit(String revision) throws RepositoryException {
        // A temporary commit is built only to reuse parsing and equals; the stored instance is
        // returned because it carries the real directory name and parents.
        MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(revision);
        List<MultiVersionFileSystemCommit> branchCommits = commits.getCollection(commit.getBranchName());
        // Matching uses equals on branch and timestamp only, so parents written in the directory
        // name do not affect the lookup.
        int index = branchCommits.indexOf(commit);
        if (index < 0) {
            throw new RepositoryException("Could not resolve directory for revision " + revision);
        }
        return branchCommits.get(index);
    }

    /**
     * Creates the {@link RepositoryChangeSet} for the given commit
     *
     * @param revisionPath file path to the given commit
     */
    private RepositoryChangeSet createChangeset(MultiVersionFileSystemCommit revision, String revisionPath)
            throws RepositoryException {
        RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision.toCommitName(),
                revision.toCommitDescriptor(), "Melnevo",
                "File system import " + revision.toCommitName(), codePatternSupport, 0);
        List<String> filesToInclude = getFilesToInclude(revisionPath);
        appendChangesSinceLastRevision(revision, filesToInclude, repositoryChangeset);
        return repositoryChangeset;
    }

    /**
     * Returns a list of file paths for the given commit that passed the
     * pattern filter.
     */
    private List<String> getFilesToInclude(String revisionPath) throws RepositoryException {
        String[] includePatterns = CollectionUtils.toArray(codePatternSupport.getIncludePatterns(),
                String.class);
        String[] excludePatterns = CollectionUtils.toArray(codePatternSupport.getExcludePatterns(),
                String.class);
        try {
            String[] files = SolmeRioDirectoryScanner.scan(revisionPath, true, includePatterns, excludePatterns);
            // Paths are normalized so files from two revisions compare equal as strings in the set
            // operations.
            return CollectionUtils.map(Arrays.asList(files), FileSystemUtils::normalizeSeparators);
        } catch (SolmeRioException e) {
            throw new RepositoryException("Failure in directory scan: " + e.getMessage(), e);
        }
    }

    /**
     * Fills the given repositoryChangeset with the changes to the given
     * revision. The method assumes that the repositoryChangeset is empty, and
     * thus no change types were added yet.
     *
     * @param filesToInclude list of file paths of the given revision that passed the pattern filter
     */
    private void appendChangesSinceLastRevision(MultiVersionFileSystemCommit revision, List<String> filesToInclude,
                                                RepositoryChangeSet repositoryChangeset) throws RepositoryException {
        // The first commit of a branch without explicit parents has no predecessor, so this
        // returns null and all files are reported as added.
        MultiVersionFileSystemCommit previousRevision = getPredecessorCommit(revision);
        if (previousRevision == null) {
            addChangeTypes(repositoryChangeset, filesToInclude, revision, new ArrayList<>(), null);
            return;
        }
        List<String> previousRevisionFilesToInclude = getFilesToInclude(FileSystemUtils.concatenatePaths(
                normalizedBaseDirectoryPath, previousRevision.getDirectoryName()));
        addChangeTypes(repositoryChangeset, filesToInclude, revision, previousRevisionFilesToInclude,
                previousRevision);
    }

    /**
     * Returns the {@link MultiVersionFileSystemCommit} of the predecessor of
     * the given commit.
     */
    private MultiVersionFileSystemCommit getPredecessorCommit(MultiVersionFileSystemCommit revision)
            throws RepositoryException {
        List<MultiVersionFileSystemCommit> branchCommits = commits.getCollection(revision.getBranchName());
        int index = branchCommits.indexOf(revision);
        // Index 0 means first on its branch; index -1 (not stored) also falls through to the
        // parent check.
        if (index > 0) {
            return branchCommits.get(index - 1);
        } else if (!revision.getAdditionalParentCommits().isEmpty()) {
            // Only the first listed parent is used for diffing; further merge parents do not
            // affect the change set.
            return getStoredCommit(revision.getAdditionalParentCommits().getFirst(0)
                    + ":" + revision.getAdditionalParentCommits().getSecond(0));
        } else {
            return null;
        }
    }

    /**
     * Adds to the given repositoryChangeset the types of files changes defined
     * by the given list of currently relevant file paths and the list of file
     * paths of the previous commit. The method assumes that the
     * repositoryChangeset is empty, and thus no change types were added yet.
     */
    private void addChangeTypes(RepositoryChangeSet repositoryChangeset, List<String> filesToInclude,
                                MultiVersionFileSystemCommit revision, List<String> previousRevisionFilesToInclude,
                                MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
        // Files only in the current revision are additions, files only in the previous one
        // deletions, and files in both are edits only if their bytes differ.
        for (String addedFile : CollectionUtils.differenceSet(filesToInclude, previousRevisionFilesToInclude)) {
            repositoryChangeset.addChange(addedFile, ERepositoryChangeType.ADD);
        }
        for (String deletedFile : CollectionUtils.differenceSet(previousRevisionFilesToInclude, filesToInclude)) {
            repositoryChangeset.addChange(deletedFile, ERepositoryChangeType.DELETE);
        }
        for (String commonFile : CollectionUtils.intersectionSet(filesToInclude, previousRevisionFilesToInclude)) {
            if (hasChanged(commonFile, revision, previousRevision)) {
                repositoryChangeset.addChange(commonFile, ERepositoryChangeType.EDIT);
            }
        }
    }

    /**
     * Returns true if the given file path present in two given revisions
     * differs in contents.
     */
    private boolean hasChanged(String potentiallyEditedFile, MultiVersionFileSystemCommit revision,
                               MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
        File file = new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath, revision.getDirectoryName(),
                potentiallyEditedFile));
        File previousRevisionFile = new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
                previousRevision.getDirectoryName(), potentiallyEditedFile));
        // Whole contents are read and compared byte by byte, so large shared files cost two full
        // reads even when symlinked to the same target.
        return !Arrays.equals(getFileContents(file), getFileContents(previousRevisionFile));
    }

    /**
     * Tries to get the file contents for the given {@link File} and wraps
     * {@link IOException} in {@link RepositoryException}.
     *
     * @param file file to read
     */
    private static byte[] getFileContents(File file) throws RepositoryException {
        try {
            return FileSystemUtils.readFileBinary(file);
        } catch (IOException e) {
            throw new RepositoryException(
                    "The file " + file.getAbsolutePath() + "could not be read from the filesystem.", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
        return getFileContents(new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
                getStoredCommit(revision.getRevision()).getDirectoryName(), path)));
    }

    /** {@inheritDoc} */
    @Override
    public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
        return new HashSet<>(getFilesToInclude(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
                getStoredCommit(revision.getRevision()).getDirectoryName())));
    }

    /**{@inheritDoc }*/
    @Override
    public String getMainBranchName() {
        return MAIN_BRANCH_NAME;
    }

}
