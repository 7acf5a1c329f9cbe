package org.solmerio.engine.index.shared;

import java.io.Serializable;

/** A single clone instance: a line range of a file that belongs to a clone class. */
public class CloneInfo implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The ID of the clone class. */
	private final String cloneClassId;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The first line of the clone (1-based). */
	private final int startLine;

	/** The last line of the clone (1-based, inclusive). */
	private final int endLine;

	/** Constructor. */
	public CloneInfo(String cloneClassId, String uniformPath, int startLine, int endLine) {
		// The ID links the clone to the clone class with the same ID.
		this.cloneClassId = cloneClassId;
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
	}

	/** Returns the ID of the clone class. */
	public String getCloneClassId() {
		return cloneClassId;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the first line of the clone (1-based). */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line of the clone (1-based, inclusive). */
	public int getEndLine() {
		return endLine;
	}
}
