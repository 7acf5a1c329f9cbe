package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** Basic information on a project as kept in the global project index. */
public class ProjectInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The project ID. */
	private final String id;

	/** The (display) name. */
	private final String name;

	/** The alias (may be null). */
	private String alias;

	/** Creation time in milliseconds. */
	private long creationTimestamp;

	/** Whether the project is being deleted. */
	private boolean deleting;

	/** Whether the project is being reanalyzed. */
	private boolean reanalyzing;

	/** Constructor. */
	public ProjectInfo(String id, String name, String alias, long creationTimestamp) {
		// The ID and name are fixed. The alias and creation time can be changed later.
		this.id = id;
		this.name = name;
		// The alias may be null.
		this.alias = alias;
		// Both flags start as false and change only through their setters.
		this.creationTimestamp = creationTimestamp;
	}

	/** Returns the project ID. */
	public String getId() {
		return id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the alias (may be null). */
	public String getAlias() {
		return alias;
	}

	/** Sets the alias. */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Returns the creation time. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Sets the creation time. */
	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/** Returns whether the project is being deleted. */
	public boolean isDeleting() {
		return deleting;
	}

	/** Sets whether the project is being deleted. */
	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	/** Sets whether the project is being reanalyzed. */
	public void setReanalyzing(boolean reanalyzing) {
		this.reanalyzing = reanalyzing;
	}

	/** Returns whether the project is being deleted or reanalyzed. */
	public boolean isDeletingOrReanalyzing() {
		// This is true if either flag is set. It is the only read of the reanalyzing flag.
		return deleting || reanalyzing;
	}
}
