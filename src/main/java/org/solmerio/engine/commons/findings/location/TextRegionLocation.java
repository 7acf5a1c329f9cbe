package org.solmerio.engine.commons.findings.location;

/**
 * Location of a text region within an element. Offsets are 0-based (end
 * inclusive), lines are 1-based (end inclusive); all refer to the raw
 * (unfiltered) content. Offsets may be -1 if only lines are known.
 */
public class TextRegionLocation extends ElementLocation {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The raw start offset. */
	private final int rawStartOffset;

	/** The raw end offset (inclusive). */
	private final int rawEndOffset;

	/** The raw start line. */
	private final int rawStartLine;

	/** The raw end line (inclusive). */
	private final int rawEndLine;

	/** Constructor. */
	public TextRegionLocation(String location, String uniformPath, int rawStartOffset, int rawEndOffset,
			int rawStartLine, int rawEndLine) {
		// Order and range are not checked; offsets of -1 are accepted.
		super(location, uniformPath);
		this.rawStartOffset = rawStartOffset;
		this.rawEndOffset = rawEndOffset;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
	}

	/** Returns the raw start offset. */
	public int getRawStartOffset() {
		return rawStartOffset;
	}

	/** Returns the raw end offset (inclusive). */
	public int getRawEndOffset() {
		return rawEndOffset;
	}

	/** Returns the raw start line. */
	public int getRawStartLine() {
		return rawStartLine;
	}

	/** Returns the raw end line (inclusive). */
	public int getRawEndLine() {
		return rawEndLine;
	}

	/** {@inheritDoc} */
	@Override
	public String toLocationString() {
		return super.toLocationString() + ":" + rawStartLine + "-" + rawEndLine + "[" + rawStartOffset + "-"
				+ rawEndOffset + "]";
	}
}
