package com.melnevo.index.repository.git.gerrit.data;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/**
 * Field names use underscores so the serialized form matches the Gerrit JSON field names.
 */
public class CommentRange {
	private final int start_line;
	private final int end_line;
	private final int start_character;
	private final int end_character;

	public CommentRange(int startLine, int endLine, int startCharacter, int endCharacter) {
		this.start_line = startLine;
		this.end_line = endLine;
		this.start_character = startCharacter;
		this.end_character = endCharacter;
	}

	/**
	 * Creates a range from the line before the raw start line to the raw end line
	 * of the given melnevo location
	 */
	public CommentRange(TextRegionLocation location) {
		// The start line is shifted down by one, so raw lines 5 to 7 give the range 4 to 7, with
		// character offsets 0 to 0.
		this(location.getRawStartLine() - 1, location.getRawEndLine(), 0, 0);
	}

}
