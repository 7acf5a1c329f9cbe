package com.melnevo.index.reviews.crucible.data;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/** A single item (file) of a Crucible review, mapped from JSON. */
public class ReviewItem implements Serializable {

	/** SolmeRio serialization ID */
	private static final long serialVersionUID = 1L;

	/** The id of the item. */
	private final String id;

	/** The title. */
	private final String title;

	/** The description. */
	private final String description;

	/** The state. */
	private final String state;

	/** The name of the Crucible repository the item belongs to. */
	private final String repositoryName;

	/** Whether the item is a draft. */
	private final boolean draft;

	/** Whether the item is closed. */
	private final boolean closed;

	/** Constructor. */
	public ReviewItem(String id, String title, String description, String state, String repositoryName,
			boolean draft, boolean closed) {
		// Fields are final and set only here. Null strings are accepted, and the builders in
		// equals and hashCode handle them.
		this.id = id;
		this.title = title;
		this.description = description;
		this.state = state;
		this.repositoryName = repositoryName;
		this.draft = draft;
		this.closed = closed;
	}

	/** Returns the name of the Crucible repository the item belongs to. */
	public String getRepositoryName() {
		return repositoryName;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Covers the same seven fields as equals, which keeps the equals and hashCode contract for
		// sets and maps.
		return new HashCodeBuilder().append(id).append(title).append(description).append(state)
				.append(repositoryName).append(draft).append(closed).toHashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The exact class check means a subclass instance is never equal to a plain ReviewItem.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ReviewItem other = (ReviewItem) obj;
		return new EqualsBuilder().append(id, other.id).append(title, other.title)
				.append(description, other.description).append(state, other.state)
				.append(repositoryName, other.repositoryName).append(draft, other.draft)
				.append(closed, other.closed).isEquals();
	}
}
