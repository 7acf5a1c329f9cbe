package org.solmerio.engine.index.shared;

import java.util.Objects;

/**
 * A log entry in a repository.
 */
public class RepositoryLogEntry extends CommitAssociatedObjectBase
{
	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The revision. */
	private final String revision;

	/** The message. */
	private String message;

	/** The author. */
	private String author;

	/** Number of added files. */
	private final int numAddedFiles;

	/** Number of changed files. */
	private final int numChangedFiles;

	/** Number of deleted files. */
	private final int numDeletedFiles;

	/** The identifier of the repository this entry belongs to. */
	private final String repositoryIdentifier;

	/** Constructor */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
			int numAddedFiles, int numChangedFiles, int numDeletedFiles, String repositoryIdentifier)
	{
		// The commit is handed to the base class, which supplies getTimestamp; toString, hashCode
		// and equals all read the timestamp through it.
		super(commit);
		this.revision = revision;
		this.message = message;
		this.author = author;
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/** Returns the revision */
	public String getRevision()
	{
		return revision;
	}

	/** Returns the commit message */
	public String getMessage()
	{
		return message;
	}

	/** Set the commit message */
	public void setMessage(String message)
	{
		// Message and author are the only mutable parts of the equality key, so changing them on
		// an entry held in a hash set or map as a key leaves it in the wrong bucket.
		this.message = message;
	}

	/** Returns the author */
	public String getAuthor()
	{
		return author;
	}

	/** Set the author */
	public void setAuthor(String author)
	{
		this.author = author;
	}

	/** Returns the number of added files */
	public int getNumAddedFiles()
	{
		return numAddedFiles;
	}

	/** Returns the number of changed files */
	public int getNumChangedFiles()
	{
		return numChangedFiles;
	}

	/** Returns the number of deleted files */
	public int getNumDeletedFiles()
	{
		return numDeletedFiles;
	}

	/** Returns the identifier of the repository */
	public String getRepositoryIdentifier()
	{
		return repositoryIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		return revision + " " + getTimestamp() + " " + author + " " + message + " " + numAddedFiles + " add "
				+ numChangedFiles + " change " + numDeletedFiles + " delete";
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode()
	{
		// Must cover exactly the fields compared in equals, including the timestamp but not the
		// commit itself, so two entries of different commits with equal timestamps and fields
		// compare equal.
		return Objects.hash(author, getTimestamp(), message, revision, numAddedFiles, numChangedFiles, numDeletedFiles,
				repositoryIdentifier);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof RepositoryLogEntry)
		{
			RepositoryLogEntry other = (RepositoryLogEntry) obj;
			// Objects.equals on the int counts boxes both sides; it gives the same result as a
			// plain == comparison.
			return Objects.equals(author, other.author)
					&& Objects.equals(getTimestamp(), other.getTimestamp())
					&& Objects.equals(message, other.message)
					&& Objects.equals(revision, other.revision)
					&& Objects.equals(numAddedFiles, other.numAddedFiles)
					&& Objects.equals(numChangedFiles, other.numChangedFiles)
					&& Objects.equals(numDeletedFiles, other.numDeletedFiles)
					&& Objects.equals(repositoryIdentifier, other.repositoryIdentifier);
		}
		return false;
	}

}
