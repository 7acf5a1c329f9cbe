package org.solmerio.lib.commons.region;

/** A region of lines in a text (start and end line inclusive). */
public class LineBasedRegion extends SimpleRegion {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LineBasedRegion(int startLine, int endLine) {
		super(startLine, endLine);
	}

	/** Returns whether the line lies within this region. */
	public boolean containsPosition(int line) {
		return getStart() <= line && line <= getEnd();
	}
}
