package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Stores some information about when and how an method was changed.
 */
public class MethodHistoryEntry extends ElementHistoryEntry {

	/** Generated serial version id. */
	private static final long serialVersionUID = 1L;

	/** Path of the file the method can be found in. */
	private final String uniformPath;

	/** Author of the change to the method. */
	private final String author;

	/** Log message of change to method. */
	private final String message;

	/** Revision of the change to the method. */
	private final String revision;

	/** How the method was changed. */
	private final EMethodChangeType methodChangeType;

	/** Name of the method. */
	private final String methodName;

	/** The repository identifier of the change. */
	private final String repositoryIdentifier;

	/** Start offset of the method inside the file. */
	private final int startOffset;

	/** End offset of the method inside the file. */
	private final int endOffset;

	/** Start line of the method in the file */
	private final int startLine;

	/** Constructor. */
	public MethodHistoryEntry(String uniformPath, OffsetBasedRegion methodRegion, int startLine, String methodName,
			RepositoryLogEntry logEntry, EMethodChangeType methodChange, ElementHistoryEntry changeByChangeDataMapping) {

		// Commit, change type and origin come from the given entry, not from logEntry, so
		// getTimestamp reflects that entry. Fields added here are not part of the inherited equals
		// and hashCode.
		super(changeByChangeDataMapping);

		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.methodName = methodName;

		this.author = logEntry.getAuthor();
		this.message = logEntry.getMessage();
		this.revision = logEntry.getRevision();
		this.repositoryIdentifier = logEntry.getRepositoryIdentifier();

		this.methodChangeType = methodChange;

		// Offsets are taken exactly as the region reports them.
		this.startOffset = methodRegion.getStart();
		this.endOffset = methodRegion.getEnd();
	}

	/** Returns a short description of this entry. */
	@Override
	public String toString() {
		return getTimestamp() + " " + uniformPath + " " + getChangeType();
	}

}
