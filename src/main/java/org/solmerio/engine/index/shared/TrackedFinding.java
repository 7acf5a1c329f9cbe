package org.solmerio.engine.index.shared;

import java.util.Comparator;

/**
 * A finding tracked over time: it has a stable ID, the commit that introduced
 * it and (once removed) the commit that removed it.
 */
public class TrackedFinding extends IndexFinding implements Comparable<TrackedFinding> {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The natural order: by path, location, type, message and finally ID. */
	private static final Comparator<TrackedFinding> ORDER = Comparator
			.comparing((TrackedFinding finding) -> finding.getLocation().getUniformPath())
			.thenComparing(TrackedFinding::getLocationString).thenComparing(TrackedFinding::getTypeId)
			.thenComparing(TrackedFinding::getMessage, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(TrackedFinding::getId);

	/** The stable ID. */
	private final String id;

	/** The commit in which the finding was introduced. */
	private final CommitDescriptor birthCommit;

	/** The commit in which the finding was removed (null while alive). */
	private CommitDescriptor deathCommit;

	/** The partition of the findings index the finding comes from. */
	private final String findingIndexPartition;

	/** Constructor. */
	public TrackedFinding(IndexFinding finding, String id, CommitDescriptor birthCommit,
			String findingIndexPartition) {
		// The base copy keeps the analysis timestamp of the given finding rather than taking a new
		// one.
		super(finding, finding.getAnalysisTimestamp());
		this.id = id;
		this.birthCommit = birthCommit;
		this.findingIndexPartition = findingIndexPartition;
	}

	/** Copy constructor. */
	public TrackedFinding(TrackedFinding other) {
		// The other finding is passed as the IndexFinding to copy. The death commit is set
		// afterwards because the main constructor has no parameter for it.
		this(other, other.id, other.birthCommit, other.findingIndexPartition);
		this.deathCommit = other.deathCommit;
	}

	/** Returns the ID. */
	public String getId() {
		return id;
	}

	/** Returns the commit in which the finding was introduced. */
	public CommitDescriptor getBirthCommit() {
		return birthCommit;
	}

	/** Returns the commit in which the finding was removed (null while alive). */
	public CommitDescriptor getDeathCommit() {
		return deathCommit;
	}

	/** Sets the commit in which the finding was removed. */
	public void setDeathCommit(CommitDescriptor deathCommit) {
		this.deathCommit = deathCommit;
	}

	/** Returns whether the finding has not been removed yet. */
	public boolean isAlive() {
		// A finding is alive exactly while no death commit is set. Setting the death commit back
		// to null makes it alive again.
		return deathCommit == null;
	}

	/** Returns the partition of the findings index the finding comes from. */
	public String getFindingIndexPartition() {
		return findingIndexPartition;
	}

	/** Returns the group name qualified with the category ("category/group"). */
	public String getQualifiedGroupName() {
		return getTypeId();
	}

	/** Orders by path, location, type, message and ID. */
	@Override
	public int compareTo(TrackedFinding other) {
		// Path, location string, type ID and ID must be non-null, or the comparison throws
		// NullPointerException. Only the message may be null, and a null message sorts before any
		// non-null one.
		return ORDER.compare(this, other);
	}

	/** Findings are equal if their IDs are. */
	@Override
	public boolean equals(Object obj) {
		// Only the ID counts, so a removed finding equals its alive copy. Two findings with equal
		// IDs but different paths are equal here, yet compareTo does not return 0 for them. The ID
		// must not be null.
		return obj instanceof TrackedFinding && id.equals(((TrackedFinding) obj).id);
	}

	@Override
	public int hashCode() {
		// Derived from the ID alone, matching equals.
		return id.hashCode();
	}
}
