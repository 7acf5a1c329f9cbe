package org.solmerio.engine.index.repository;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Object holding information about a commit in a repository.
 */
public class RepositoryChangeSet extends CommitAssociatedObjectBase {

	/** Version */
	private static final long serialVersionUID = 1L;

	/** The ADD and DELETE change types. */
	private static final Set<ERepositoryChangeType> ADD_DELETE_CHANGE_TYPES = EnumSet.of(ERepositoryChangeType.ADD,
			ERepositoryChangeType.DELETE);

	/** Commit author. */
	private final String author;

	/** Commit message. */
	private final String message;

	/** The revision. */
	private final String revision;

	/** Map from relative path to type of change */
	private final Map<String, RepositoryChangeInfo> changes = new HashMap<>();

	/** Pattern support include / exclusion of pathes. */
	private final IncludeExcludeAntPatternSupport patternSuppport;

	/** The timestamp from which to start importing. Origin information before this timepoint is discarded. */
	private final long startTimestamp;

	/** Constructor. Initially, the change includes no files */
	public RepositoryChangeSet(String revision, long timestamp, String author,
			String message, IncludeExcludeAntPatternSupport patternSupport, long startTimestamp) {
		// Creates a commit with no branch; RepositoryChangeRetriever later replaces it using
		// setCommit.
		this(revision, CommitDescriptor.createUnbranchedDescriptor(timestamp), author, message,
				patternSupport, startTimestamp);
	}

	/** Constructor. Initially, the change includes no files */
	public RepositoryChangeSet(String revision, CommitDescriptor commit,
			String author, String message,
			IncludeExcludeAntPatternSupport patternSupport, long startTimestamp) {
		super(commit);
		this.revision = revision;
		this.author = author;
		this.message = message;
		patternSuppport = patternSupport;
		this.startTimestamp = startTimestamp;
	}

	/** Returns relative paths of the change in this commit */
	public UnmodifiableSet<String> getChangePaths() {
		return CollectionUtils.asUnmodifiable(changes.keySet());
	}

	/** Checks if no changes are contained. */
	public boolean isEmpty() {
		return changes.isEmpty();
	}

	/** Returns information about the change of the file at the given path */
	public RepositoryChangeInfo getChangeInfo(String path) {
		return changes.get(path);
	}

	/** Converts this change Set to a log entry. */
	public RepositoryLogEntry asRepositoryLogEntry(String repositoryIdentifier) {
		int numAdded = 0;
		int numChanged = 0;
		int numDeleted = 0;

		for (RepositoryChangeInfo info : changes.values()) {
			switch (info.getChangeType()) {
			case ADD:
				numAdded++;
				break;
			case EDIT:
				numChanged++;
				break;
			case DELETE:
				numDeleted++;
				break;
			default:
				// The ADD/EDIT/DELETE counts depend on these three types; any new type fails fast
				// here and is never silently left uncounted.
				throw new AssertionError(
						"Unknown repository change type: " + info.getChangeType());
			}
		}

		return new RepositoryLogEntry(revision, getCommit(), message, author,
				numAdded, numChanged, numDeleted, repositoryIdentifier);
	}

	/** Adds a change for the given path without origin information. */
	public void addChange(String path, ERepositoryChangeType changeType) {
		addChange(path, changeType, null, null);
	}

	/**
	 * Adds a change for the given path. If the respective path is not
	 * included according to this change set's pattern support,
	 * the path is ignored. An ADD followed by a DELETE or a DELETE followed
	 * by an ADD is considered a single EDIT entry. Any other existing ADD or
	 * DELETE entry is kept; other existing entries are replaced.
	 *
	 * @param originCommit The commit at which the file was originally in the
	 *            repository. If the timestamp of this commit is prior to this
	 *            change set's startTimestamp, the origin information is
	 *            discarded.
	 */
	public void addChange(String path, ERepositoryChangeType changeType, String originPath,
			CommitDescriptor originCommit) {
		// The include check uses the new path. A rename from an excluded path into an included one
		// still records the change but drops its origin.
		if (!patternSuppport.isIncluded(path)) {
			return;
		}

		// Origin is all or nothing. Both values are cleared when either one is missing, excluded,
		// or older than startTimestamp.
		if (!isValidOriginInfo(originPath, originCommit)) {
			originPath = null;
			originCommit = null;
		}

		RepositoryChangeInfo existingChange = changes.get(path);
		if (existingChange != null) {
			// Example: ADD then DELETE, or DELETE then ADD, of one path becomes one EDIT. A
			// further EDIT on an existing ADD or DELETE is dropped, so the first of those kinds
			// wins.
			if (isAggregatedEdit(existingChange.getChangeType(), changeType)) {
				changeType = ERepositoryChangeType.EDIT;
			} else if (ADD_DELETE_CHANGE_TYPES.contains(existingChange.getChangeType())) {
				return;
			}
		}

		// An existing EDIT is replaced by the newer change, including its origin.
		changes.put(path, new RepositoryChangeInfo(originPath, originCommit, changeType));
	}

	/** Check whether two change types built an aggregated edit change (in any order). */
	private static boolean isAggregatedEdit(ERepositoryChangeType first, ERepositoryChangeType second) {
		return isAddDeletePair(first, second) || isAddDeletePair(second, first);
	}

	/** Check whether first is an add and second is a delete. */
	private static boolean isAddDeletePair(ERepositoryChangeType first, ERepositoryChangeType second) {
		return first == ERepositoryChangeType.ADD && second == ERepositoryChangeType.DELETE;
	}

	/**
	 * Check whether the origin path and commit are valid, by checking whether the
	 * the change is contained in the include pattern and that the commit timestamp
	 * is after the start timestamp if the import.
	 */
	private boolean isValidOriginInfo(String originPath, CommitDescriptor originCommit) {
		if (originPath == null || originCommit == null) {
			return false;
		}
		// The start timestamp is inclusive: an origin exactly at startTimestamp is kept.
		return patternSuppport.isIncluded(originPath) && originCommit.getTimestamp() >= startTimestamp;
	}

	/** Returns the commit author */
	public String getAuthor() {
		return author;
	}

	/** Returns the commit message */
	public String getMessage() {
		return message;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "RepositoryChangeSet [author=" + author + ", message=" + message + ", revision=" + revision
				+ ", changes=" + changes + ", patternSuppport=" + patternSuppport + ", startTimestamp=" + startTimestamp + "]";
	}
}
