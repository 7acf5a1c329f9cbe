package com.melnevo.index.repository.git.gerrit.data;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * A single comment
 *
 */
public class CommentInput {

	/**
	 * The path of the file
	 */
	private final String path;

	/**
	 * The message
	 */
	private final String message;

	/**
	 * The range the comment applies to
	 */
	private final CommentRange range;

	/**
	 * The unresolved flag
	 */
	@SuppressWarnings("unused")
	private final boolean unresolved;

	/**
	 * The unresolved flag is only stored for serialization; nothing in this class reads it.
	 */
	public CommentInput(String path, String message, CommentRange range, boolean unresolved) {
		this.path = path;
		this.message = message;
		this.range = range;
		this.unresolved = unresolved;
	}

	/**
	 * Always creates an unresolved comment on the finding's uniform path, with the detail link
	 * appended to the message.
	 */
	public CommentInput(TrackedFinding finding, String findingsDetailLink) {
		this(finding.getLocation().getUniformPath(), createMessage(finding, findingsDetailLink),
				createCommentRange(finding), true);
	}

	/**
	 * Creates the comment range based on the melnevo tracked finding location.
	 * Locations without a text region get a default range.
	 */
	public static CommentRange createCommentRange(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		// Only text region locations carry line numbers; any other location falls back to a fixed
		// range.
		if (location instanceof TextRegionLocation) {
			return new CommentRange((TextRegionLocation) location);
		}
		// Fallback range from line 1 to line 1 with zero character offsets.
		return new CommentRange(1, 1, 0, 0);
	}

	/**
	 * Creates a comment message from a finding and adds a link to the finding
	 */
	public static String createMessage(TrackedFinding finding, String findingsDetailLink) {
		StringBuilder sb = new StringBuilder();
		sb.append(finding.getMessage());
		sb.append("\n");
		sb.append(findingsDetailLink);

		return sb.toString();
	}

	public String getPath() {
		return this.path;
	}

}
