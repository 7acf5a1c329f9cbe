package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/** Represents a commit in the multi-version file system. This is a representation of the directory name. */
public class MultiVersionFileSystemCommit implements Comparable<MultiVersionFileSystemCommit> {

    /**
     * Regular expression describing the pattern for a single revision with an
     * optional branch name. Examples:
     * <ul>
     * <li><code>123</code> -&gt; No branch name, timestamp is <code>123</code></li>
     * <li><code>Feature-1_123</code> -&gt; Branch name is <code>Feature-1</code>,
     * timestamp is <code>123</code></li>
     * </ul>
     */
    private static final Pattern SINGLE_REVISION_PATTERN = Pattern.compile("(?:([-a-zA-Z0-9#]+)[_:])?(\\d+)");

    /**
     * Regular expression describing the pattern for a directory name.
     *
     * The parent commit is denoted with <code>_</code> when more than one commit exists in a tree. Example:
     * <ul>
     * <li><code>Feature-1_123_Branch#13_567</code> -&gt; Branch name is <code>Feature-1</code>, timestamp is
     * <code>123</code>, parent commit on branch <code>Branch#13</code> with
     * timestamp <code>567</code></li>
     * </ul>
     */
    private static final Pattern REVISION_DIRECTORY_PATTERN = Pattern
            .compile(SINGLE_REVISION_PATTERN.toString() + "(_" + SINGLE_REVISION_PATTERN + ")*");

    /** Directory name. */
    private final String directoryName;

    /** Branch name. Will never be <code>null</code>. */
    private final String branchName;

    /** Timestamp. */
    private final long timestamp;

    /** Additional parent commits. Map values always contain {@link Long}. */
    private final PairList<String, Long> additionalParentCommits = new PairList<>();

    /**
     * Constructor.
     *
     * @param directoryName directory name
     */
    public MultiVersionFileSystemCommit(String directoryName) throws RepositoryException {
        this.directoryName = directoryName;

        // check format
        if (!REVISION_DIRECTORY_PATTERN.matcher(directoryName).matches()) {
            // The full-name check runs before any group is read, so every later find() is known to
            // succeed and the first find() result need not be checked.
            throw new RepositoryException("Invalid revision directory: " + directoryName + "! Must match "
                    + REVISION_DIRECTORY_PATTERN.pattern());
        }

        // find matches
        Matcher matcher = SINGLE_REVISION_PATTERN.matcher(directoryName);

        // extract and store information
        matcher.find();
        // The first revision in the name is the commit itself; each later one is a parent, so
        // "Feature-1_123_Branch#13_567" yields branch Feature-1, timestamp 123 and one parent
        // (Branch#13, 567).
        branchName = extractBranchName(matcher);
        timestamp = extractTimestamp(matcher);
        // A branch name may itself contain digits, so find() only splits the name the same way as
        // the full pattern because the branch group is greedy and requires a separator before the
        // timestamp.
        while (matcher.find()) {
            additionalParentCommits.add(extractBranchName(matcher), extractTimestamp(matcher));
        }

    }

    /** Extracts the branch name from the given matcher. */
    private static String extractBranchName(Matcher matcher) {
        String branchPart = matcher.group(1);
        if (branchPart == null) {
            // An unnamed revision such as "123" belongs to the main branch, which keeps the branch
            // name non-null.
            return MultiVersionFileSystemRepositoryConnection.MAIN_BRANCH_NAME;
        }
        return branchPart;
    }

    /** Extracts the timestamp from the given matcher. */
    private static Long extractTimestamp(Matcher matcher) {
        // The pattern admits any run of digits, so a timestamp above Long.MAX_VALUE throws
        // NumberFormatException here rather than a RepositoryException.
        return Long.parseLong(matcher.group(2));
    }

    /** Returns the directory name. */
    public String getDirectoryName() {
        return directoryName;
    }

    /**
     * Returns the branch name. Will never be <code>null</code>.
     */
    public String getBranchName() {
        return branchName;
    }

    /** Returns the timestamp. */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns additional parent commits. Empty if this commit does not
     * represent a merge. If this commit does not represent a merge a
     * {@link MultiVersionFileSystemCommit} instance for the parent may be
     * retrieved from the {@link MultiVersionFileSystemRepositoryConnection}.
     */
    public PairList<String, Long> getAdditionalParentCommits() {
        // The returned list is the live internal list, so changes by a caller alter this commit's
        // parents.
        return additionalParentCommits;
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(MultiVersionFileSystemCommit other) {
        // the revisions are only ordered by timestamp
        return Long.compare(getTimestamp(), other.getTimestamp());
    }

    /** Returns the commit name as "branchName:timestamp". */
    public String toCommitName() {
        // This "branch:timestamp" form is what the connection parses back through the constructor,
        // relying on ":" being accepted as separator.
        return branchName + ":" + timestamp;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return toCommitName() + additionalParentCommits;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MultiVersionFileSystemCommit)) {
            return false;
        }
        MultiVersionFileSystemCommit other = (MultiVersionFileSystemCommit) obj;

        // Parents and the directory name are ignored, so two directories with the same branch and
        // timestamp are equal; indexOf lookups then find whichever comes first.
        return branchName.equals(other.branchName) && timestamp == other.timestamp;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(branchName, timestamp);
    }

    /** Convert to a commit descriptor for commit tree building. */
    public CommitDescriptor toCommitDescriptor() {
        return new CommitDescriptor(branchName, timestamp);
    }
}
