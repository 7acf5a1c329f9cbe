package org.solmerio.engine.index.shared;

/** Entry to indicate which files were modified in a specific commit. */
public class RepositoryLogFileEntry extends CommitAssociatedObjectBase
{
	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The path of the file. */
	private final String uniformPath;

	/** Whether the file was deleted in this commit. */
	private final boolean deleted;

	/** Constructor. */
	public RepositoryLogFileEntry(CommitDescriptor commit, String uniformPath, boolean deleted)
	{
		// Only the timestamp of the commit shows up in toString, the deleted flag does not; no
		// equals or hashCode is defined here, so instances compare by identity.
		super(commit);
		this.uniformPath = uniformPath;
		this.deleted = deleted;
	}

	/** Returns the file path. */
	public String getUniformPath()
	{
		return uniformPath;
	}

	/** Whether the file was deleted in this commit. */
	public boolean isDeleted()
	{
		return deleted;
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		return getTimestamp() + " " + uniformPath;
	}

}
