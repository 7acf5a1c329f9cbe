package com.melnevo.index.reviews.crucible.data;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/** Extends a {@link ReviewItem} by information about the actual review. */
public class DetailedReviewItem extends ReviewItem {

	/** SolmeRio serialization ID */
	private static final long serialVersionUID = 1L;

	/** The revision number assigned to the state of the repo before the review. */
	private final String fromRevision;

	/** The revision number assigned to the state of the repo after the review. */
	private final String toRevision;

	/** The expanded file revisions contained in this review. */
	private final List<ExpandedRevision> expandedRevisions;

	/**
	 * Constructor.
	 * 
	 * @param expandedRevisions
	 *            The expanded file revisions contained in this review. Can be null.
	 */
	public DetailedReviewItem(String id, String title, String description, String state, String repositoryName,
			boolean draft, boolean closed, String fromRevision, String toRevision,
			List<ExpandedRevision> expandedRevisions) {
		super(id, title, description, state, repositoryName, draft, closed);
		this.fromRevision = fromRevision;
		this.toRevision = toRevision;
		// A null list is kept as null here and only replaced by an empty list in the getter, so
		// equals and hashCode treat a null list and an empty list as different.
		this.expandedRevisions = expandedRevisions;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	/** Returns the expanded file revisions contained in this review. */
	public List<ExpandedRevision> getExpandedRevisions() {
		// Callers may iterate the result directly; a null list from the constructor comes back as
		// an immutable empty list.
		if (expandedRevisions == null) {
			return Collections.emptyList();
		}
		return expandedRevisions;
	}

	/** Returns the revision number assigned to the state of the repo before the review. */
	public String getFromRevision() {
		return fromRevision;
	}

	/** Returns the revision number assigned to the state of the repo after the review. */
	public String getToRevision() {
		return toRevision;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, plus the superclass hash, so equal items hash alike.
		return new HashCodeBuilder().appendSuper(super.hashCode()).append(fromRevision).append(toRevision)
				.append(expandedRevisions).toHashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison keeps a plain ReviewItem from ever equalling a
		// DetailedReviewItem, which keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		DetailedReviewItem other = (DetailedReviewItem) obj;
		return new EqualsBuilder().appendSuper(super.equals(obj)).append(fromRevision, other.fromRevision)
				.append(toRevision, other.toRevision).append(expandedRevisions, other.expandedRevisions).isEquals();
	}

}
