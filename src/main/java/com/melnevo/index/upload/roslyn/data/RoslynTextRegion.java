package com.melnevo.index.upload.roslyn.data;

/**
 * A text region in a Roslyn report, mapped from JSON. Lines and columns are 1-based. The end
 * is optional in the report; if it is missing, the region ends where it starts.
 */
public class RoslynTextRegion {

	/** The first line. */
	private int startLine;

	/** The first column. */
	private int startColumn;

	/** The last line (0 if not given). */
	private int endLine;

	/** The end column (0 if not given). */
	private int endColumn;

	/** Returns the first line. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the first column. */
	public int getStartColumn() {
		return startColumn;
	}

	/** Returns the last line, defaulting to the start line. */
	public int getEndLine() {
		if (endLine <= 0) {
			return getStartLine();
		}
		return endLine;
	}

	/** Returns the end column, defaulting to the start column. */
	public int getEndColumn() {
		// Same rule as for the end line, applied to the column.
		if (endColumn <= 0) {
			return getStartColumn();
		}
		return endColumn;
	}
}
